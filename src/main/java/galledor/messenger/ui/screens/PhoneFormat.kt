/*
 * Turns national digits into display text: numbers with code 7 get a fixed dash pattern, and other
 * countries are split by per-country group lengths. cursorAfterDigits maps a digit count back to a
 * caret position in the formatted text.
 */
package galledor.messenger.ui.screens

/**
 * Форматирование национальной части номера:
 *
 *  - **код +7** — `XXX XXX-XX-XX`;
 *  - остальные страны — группы цифр через пробел, длины групп зависят от страны.
 */
object PhoneFormat {
    /**
     * Group lengths for the non-7 path; RU and KZ fall into else, but national handles code 7
     * before it ever calls this.
     */
    fun groups(c: PhoneCountry): List<Int> = when (c.id) {
        "AE", "TH" -> listOf(2, 3, 4)
        "GB"       -> listOf(4, 6)
        "DE"       -> listOf(3, 7)
        "BY"       -> listOf(2, 3, 2, 2)
        "TR"       -> listOf(3, 3, 2, 2)
        "US"       -> listOf(3, 3, 4)
        else       -> listOf(3, 3, 3, 3)
    }

    /** Полная длина национального номера в цифрах. */
    fun fullDigits(c: PhoneCountry): Int = when (c.id) {
        "RU", "KZ" -> 10   // XXX XXX-XX-XX
        "TH", "AE" -> 9    // XX XXX XXXX
        "GB", "DE" -> 10
        "TR" -> 10
        "US" -> 10
        else -> 9
    }

    fun national(d: String, c: PhoneCountry): String {
        val code = c.code
        // Example: 9161234567 becomes 916 123-45-67, and digits past the tenth are dropped.
        if (code == "7") {
            val raw = d.take(10)
            val sb = StringBuilder()
            raw.forEachIndexed { i, ch ->
                when (i) {
                    3 -> sb.append(' ')
                    6 -> sb.append('-')
                    8 -> sb.append('-')
                }
                sb.append(ch)
            }
            return sb.toString()
        }
        val lens = groups(c)
        // Takes at most 12 digits; for example, US 2125550123 gives 212 555 0123, and digits left
        // over after the last group are appended as one extra group.
        val raw = d.take(12)
        val sb = StringBuilder()
        var i = 0
        for (L in lens) {
            if (i >= raw.length) break
            val end = minOf(i + L, raw.length)
            val part = raw.substring(i, end)
            if (part.isEmpty()) break
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(part)
            i = end
        }
        if (i < raw.length) {
            sb.append(' ').append(raw.substring(i))
        }
        return sb.toString()
    }

    /** Позиция курсора сразу после `n`-й цифры. */
    fun cursorAfterDigits(formatted: String, n: Int): Int {
        // Only digits are counted, so separators before the n-th digit are skipped; if there are
        // fewer than n digits, the caret goes to the end.
        if (n <= 0) return 0
        var seen = 0
        for ((i, ch) in formatted.withIndex()) {
            if (ch.isDigit()) {
                seen++
                if (seen == n) return i + 1
            }
        }
        return formatted.length
    }
}

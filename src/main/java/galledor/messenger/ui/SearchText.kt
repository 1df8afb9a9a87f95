/*
 * Normalizes strings for case-insensitive search that treats ё and е alike, tests whether a text
 * matches, and finds match positions. highlighted relies on offsets, and offsets relies on norm
 * keeping each string's length.
 */
package galledor.messenger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

object SearchText {
    /**
     * lowercase can change the length of some characters, which is why offsets compares lengths
     * before using positions.
     */
    fun norm(s: String): String = s.lowercase().replace('ё', 'е')

    /**
     * Keeps only characters for which isDigit is true, so "+7 (900) 12" gives "790012".
     */
    fun digits(s: String): String = buildString { for (c in s) if (c.isDigit()) append(c) }

    // содержит ли text подстроку query без учёта регистра и различия ё/е
    fun matches(text: String?, query: String): Boolean {
        // An empty query counts as no match rather than matching every text.
        if (text == null || query.isEmpty()) return false
        return norm(text).contains(norm(query))
    }

    // позиции (start, length) вхождений запроса в тексте для подсветки.
    //   Поиск идёт по нормализованной строке, а span накладывается на исходный текст, поэтому
    //   если длина нормализованной строки отличается от исходной, позиции не возвращаются вовсе.
    fun offsets(text: String, query: String): List<Pair<Int, Int>> {
        val hay = norm(text)
        val needle = norm(query)
        if (needle.isEmpty() || hay.length < needle.length || hay.length != text.length) return emptyList()
        val out = mutableListOf<Pair<Int, Int>>()
        var i = 0
        // Matches never overlap: after a hit the scan jumps past it, so "aa" in "aaa" yields only
        // (0, 2).
        while (i <= hay.length - needle.length) {
            if (hay.regionMatches(i, needle, 0, needle.length)) {
                out += i to needle.length
                i += needle.length
            } else i++
        }
        return out
    }

    // накладывает фон цвета color на найденные в base.text вхождения запроса.
    fun highlighted(base: AnnotatedString, query: String?, color: Color): AnnotatedString {
        // The query is trimmed here but the text is not, so spaces around the query are ignored.
        val q = query?.trim().orEmpty()
        if (q.isEmpty()) return base
        val b = AnnotatedString.Builder(base)
        for ((start, len) in offsets(base.text, q)) {
            b.addStyle(SpanStyle(background = color), start, start + len)
        }
        return b.toAnnotatedString()
    }
}

/*
 * Turns dates, byte counts, durations and phone numbers into display strings, picking Russian or
 * US wording from L.language on every call. The date helpers compare against UIClock.now() instead
 * of the system clock, so the "today" and "this year" choices follow that clock. Each call builds
 * its own SimpleDateFormat, so no formatter state is shared between calls.
 */
package galledor.messenger.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Formatters, localized for the current UI language. */
object Fmt {
    /**
     * A getter, not a stored value, so a language switch applies to the very next format call.
     */
    private val locale: Locale
        get() = if (L.language == AppLanguage.RU) Locale("ru", "RU") else Locale.US

    fun time(d: Date): String =
        SimpleDateFormat("HH:mm", locale).format(d)

    /**
     * Same calendar day gives only the time, same year gives "d MMM", otherwise the year is added;
     * day and year are both compared, so the same date last year is not treated as today.
     */
    fun listStamp(d: Date): String {
        val now = Calendar.getInstance().apply { time = UIClock.now() }
        val cal = Calendar.getInstance().apply { time = d }
        if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            return time(d)
        }
        val pattern =
            if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) "d MMM" else "d MMM yyyy"
        val out = SimpleDateFormat(pattern, locale).format(d)
        return out.replace(".", "") // strip abbreviation dots from month names
    }

    /** day and month, with the year when it is not the current one */
    fun dayLabel(d: Date): String {
        val now = Calendar.getInstance().apply { time = UIClock.now() }
        val cal = Calendar.getInstance().apply { time = d }
        val pattern =
            if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) "d MMMM" else "d MMMM yyyy"
        return SimpleDateFormat(pattern, locale).format(d)
    }

    fun bytes(b: Long): String {
        val isRU = L.language == AppLanguage.RU
        val units = if (isRU) listOf("Б", "КБ", "МБ", "ГБ") else listOf("B", "KB", "MB", "GB")
        var v = Math.max(0L, b).toDouble()
        var i = 0
        // Steps are decimal thousands, capped at GB: 1_500_000 becomes 1500 and then 1.5 with i=2,
        // shown as "1.5 MB" or "1,5 МБ".
        while (v >= 1000 && i < units.size - 1) { v /= 1000; i++ }
        // Plain bytes and values of 100 or more get no decimal, so 250_000 gives "250 KB".
        val s = if (i == 0 || v >= 100) String.format(Locale.US, "%.0f", v)
        else String.format(Locale.US, "%.1f", v)
        return (if (isRU) s.replace('.', ',') else s) + " " + units[i]
    }

    fun duration(t: Double): String {
        // Minutes are never folded into hours: 125.6 rounds to 126 and gives "2:06", while 3700
        // gives "61:40".
        val total = Math.round(t).toInt()
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60)
    }

    /** seconds below a minute, whole minutes otherwise */
    fun callDuration(t: Double): String {
        val total = Math.round(t).toInt()
        val isRU = L.language == AppLanguage.RU
        // Rounding happens before the split, so 59.6 gives "1 min", and whole minutes are cut
        // down, so 119 gives "1 min" too.
        return if (total < 60) "$total${if (isRU) " с" else " s"}"
        else "${total / 60}${if (isRU) " мин" else " min"}"
    }

    /** 11 digits of a RU number → "+7 XXX XXX-XX-XX", anything else as-is */
    fun phone(e164: String): String {
        val digits = e164.filter { it.isDigit() }
        // "+7 (912) 345-67-89" keeps digits 79123456789; substring(1, 4) skips the leading 7,
        // giving "+7 912 345-67-89".
        return if (e164.startsWith("+7") && digits.length == 11) {
            "+7 " + digits.substring(1, 4) + " " + digits.substring(4, 7) +
                "-" + digits.substring(7, 9) + "-" + digits.substring(9, 11)
        } else e164
    }
}

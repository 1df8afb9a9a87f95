package galledor.messenger.ui

import android.util.Patterns

object LinkText {
    /** Found URLs: matches of [Patterns.WEB_URL] with an http(s) scheme; "www." matches get
     *  "https://" prepended, all other matches are skipped. */
    fun urls(s: String): List<String> {
        if (!s.contains('.')) return emptyList() // cheap pre-check before the matcher
        val matcher = Patterns.WEB_URL.matcher(s)
        val out = ArrayList<String>()
        while (matcher.find()) {
            val found = matcher.group()
            val withScheme = found.lowercase().startsWith("http://") || found.lowercase().startsWith("https://")
            when {
                withScheme -> out += found
                found.lowercase().startsWith("www.") -> out += "https://$found"
            }
        }
        return out
    }
}

/*
 * Lists the pre-auth languages. Each code is the key used both for string lookup and for locale
 * matching, so it must match a FirstLangStrings table key.
 */
package galledor.messenger.ui

/**
 * Pre-auth language choice with its flag and native name. [t] looks strings up in
 * [FirstLangStrings], falling back to English and then to the key itself.
 */
enum class FirstLang(val code: String, val flag: String, val nativeName: String) {
    RU("ru", "🇷🇺", "Русский"),
    EN("en", "🇬🇧", "English"),
    FR("fr", "🇫🇷", "Français"),
    DE("de", "🇩🇪", "Deutsch"),
    ES("es", "🇪🇸", "Español"),
    IT("it", "🇮🇹", "Italiano"),
    AR("ar", "🇦🇪", "العربية"),
    ZH("zh", "🇨🇳", "中文"),
    TH("th", "🇹🇭", "ไทย"),
    PT("pt", "🇵🇹", "Português"),
    TR("tr", "🇹🇷", "Türkçe"),
    HI("hi", "🇮🇳", "हिन्दी");

    /** Uppercase language code (e.g. "RU", "EN"). */
    val badge: String get() = code.uppercase()

    /** True for right-to-left languages. */
    val isRtl: Boolean get() = this == AR

    /**
     * With FR and a key missing from the fr table, the en value is returned, and if en lacks it
     * too, the raw key is shown.
     */
    fun t(key: String): String =
        FirstLangStrings.tables[code]?.get(key) ?: FirstLangStrings.tables["en"]?.get(key) ?: key

    companion object {
        /**
         * Derive the pre-auth language from the phone's own locale.
         *
         * Returns [EN] for any unmatched tag.
         */
        fun fromPhone(languageCode: String): FirstLang {
            // Lowercasing and cutting at '-' or '_' turns "pt-BR" into "pt" and "zh_CN" into "zh",
            // so regional tags still match.
            val tag = languageCode.lowercase().substringBefore('-').substringBefore('_')
            return FirstLang.entries.find { it.code == tag } ?: EN
        }
    }
}

/*
 * Lists the interface language choices. title names each language in that language, and subtitle
 * names it in the other one.
 */
package galledor.messenger.ui

/** Два языка интерфейса. */
enum class AppLanguage {
    RU,
    EN;

    /** Название языка на самом языке. */
    val title: String get() = when (this) {
        RU -> "Русский"
        EN -> "English"
    }

    /** Название языка на другом языке. */
    val subtitle: String get() = when (this) {
        RU -> "Russian"
        EN -> "Английский"
    }
}

/*
 * Returns the developer id as the call target, or null when it is null or empty, or when the user
 * is the developer.
 */
package galledor.messenger.core

/**
 * Адресат диагностического звонка — разработчик. Для самого разработчика, как и
 * при пустом id, адресата нет.
 */
object DiagCallTarget {
    fun of(developerUserId: String?, isDeveloper: Boolean): String? =
        if (developerUserId.isNullOrEmpty() || isDeveloper) null else developerUserId
}

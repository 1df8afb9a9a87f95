/*
 * Sources of a call ending, each with the code written to the end-of-call log line.
 */
package galledor.messenger.core

/** Откуда пришёл конец звонка; [code] — значение в журнале. */
enum class CallEndSource(
    val code: String,
) {
    UI("ui"),
    SYSTEM("system"),
    OTHER_CALL("other_call"),
    PEER("peer"),
    SERVER("server"),
    LINK("link"),
    MEDIA("media"),
    MIC("mic"),
    SIGNOUT("signout"),
}

/*
 * The reasons a sign-in step fails, as the core throws them and the sign-in screens show them
 * (userText in Stores.kt). Reasons that carry a number or the channel are classes; the rest are
 * single objects.
 */
package galledor.messenger.ui

/** Причина неудачи входа: бросается ядром, показывается экраном входа. */
sealed class AuthError : Exception() {
    class CodeInvalid(val attemptsLeft: Int) : AuthError()
    class InviteInvalid(val attemptsLeft: Int) : AuthError()
    class RateLimited(val retryAfter: Int) : AuthError()
    class ChannelDisabled(val channel: CodeChannel) : AuthError()
    /** Причина, для которой нет отдельного текста: [detail] показывается как есть. */
    class Unknown(val detail: String) : AuthError()
    object WrongCode : AuthError()
    object CodeExpired : AuthError()
    object TooManyAttempts : AuthError()
    object InviteExpired : AuthError()
    object InviteUsed : AuthError()
    object InviteRequired : AuthError()
    object InvalidPhone : AuthError()
    object ProviderFailed : AuthError()
    object DeliveryFailed : AuthError()
    object NoTelegram : AuthError()
    object NotAdmitted : AuthError()
    object AuthNotFound : AuthError()
    object Network : AuthError()
    object ServiceUnavailable : AuthError()
}

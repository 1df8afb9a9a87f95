/*
 * Maps each authorization error to a message in the interface language. Variants that carry data
 * pass it as a format argument to L.f, and the rest look up a fixed key with L.t. Because this
 * when is an expression with no else branch, a new AuthError variant will not compile until it
 * gets a branch here.
 */
package galledor.messenger.ui

// текст ошибки авторизации для пользователя — на языке интерфейса.
fun AuthError.getUserText(): String = when (this) {
    is AuthError.CodeInvalid -> L.f("err.codeInvalid", attemptsLeft)
    is AuthError.InviteInvalid -> L.f("err.inviteInvalid", attemptsLeft)
    is AuthError.RateLimited -> L.f("err.rateLimited", retryAfter)
    // Each entry written without is names a single object, which maps to one fixed key with no
    // arguments.
    AuthError.WrongCode -> L.t("err.wrongCode")
    AuthError.CodeExpired -> L.t("err.codeExpired")
    AuthError.TooManyAttempts -> L.t("err.tooManyAttempts")
    AuthError.InviteExpired -> L.t("err.inviteExpired")
    AuthError.InviteUsed -> L.t("err.inviteUsed")
    AuthError.InviteRequired -> L.t("err.inviteRequired")
    AuthError.InvalidPhone -> L.t("err.invalidPhone")
    AuthError.ProviderFailed -> L.t("err.providerFailed")
    AuthError.DeliveryFailed -> L.t("err.deliveryFailed")
    AuthError.NoTelegram -> L.t("err.noTelegram")
    is AuthError.ChannelDisabled -> L.t("err.channelDisabled")
    AuthError.NotAdmitted -> L.t("err.notAdmitted")
    AuthError.AuthNotFound -> L.t("err.authNotFound")
    AuthError.Network -> L.t("err.network")
    AuthError.ServiceUnavailable -> L.t("err.serviceUnavailable")
    // неизвестная ошибка: показываем detail от сервера, а если он пуст — общий текст.
    is AuthError.Unknown -> detail.ifEmpty { L.t("err.unknown") }
}

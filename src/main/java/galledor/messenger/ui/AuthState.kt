/*
 * The step of sign-in the account core is at, as the root shows it: signed out, waiting for the
 * code, choosing a name, signed in, or ended by the server (revoked by a sign-in elsewhere, or the
 * account deleted).
 */
package galledor.messenger.ui

/** Состояние входа. */
sealed interface AuthState {
    data object SignedOut : AuthState

    /**
     * Код отправлен на [phone] через [channel]: [resendIn] секунд до повторной отправки (на
     * момент состояния), [deadline] — тот же срок в миллисекундах времени устройства.
     */
    data class WaitingCode(
        val phone: String,
        val channel: CodeChannel,
        val codeLength: Int,
        val resendIn: Int,
        val attemptsLeft: Int?,
        val deadline: Long,
    ) : AuthState

    data object NeedsName : AuthState
    data object SignedIn : AuthState
    /** Сессию закрыл вход на другом телефоне. */
    data object Revoked : AuthState
    data object AccountDeleted : AuthState
}

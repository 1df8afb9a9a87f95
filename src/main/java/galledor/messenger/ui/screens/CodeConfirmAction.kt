/*
 * Sends the typed code to the account store and turns any failure into screen state. Auth errors
 * go through applyCodeError, together with the limit, deadline and clock states it may update. Any
 * other exception shows the generic message.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.L
import galledor.messenger.ui.Stores
import kotlin.coroutines.cancellation.CancellationException

// Confirms the entered sign-in code; an invalid code is cleared so it can be typed again.
internal class CodeConfirmAction(
    private val stores: Stores,
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val tooManyState: MutableState<Boolean>,
    private val blockedState: MutableState<Boolean>,
    private val resendAfter: Int,
    private val deadlineState: MutableState<Long>,
    private val nowState: MutableState<Long>,
    private val busyState: MutableState<Boolean>,
    ) {
    suspend operator fun invoke() {
        try {
            stores.account.confirm(codeState.value)
        } catch (error: AuthError) {
            // The resend delay, deadline and current time are passed along so applyCodeError can
            // work out lockout or countdown state from them.
            errorState.applyCodeError(
                tooManyState,
                blockedState,
                resendAfter,
                deadlineState,
                nowState,
                error,
            )
            if (error is AuthError.CodeInvalid) codeState.value = ""
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            errorState.value = L.t("err.unknown")
        }
        // Runs after success and after either failure branch, so the busy flag never stays set
        // once confirm returns or throws.
        busyState.value = false
    }
}

/*
 * Runs one invite submission against the account store and maps its outcome onto screen state,
 * with every result logged under the auth.invite tags.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Stores
import galledor.messenger.ui.getUserText
import kotlin.coroutines.cancellation.CancellationException

// Submits an invite code. A wrong code updates the attempts left and clears the input, a rate or
// try limit engages the too-many state, and any other error shows its message.
internal class InviteSubmitAction(
    private val stores: Stores,
    private val onDone: () -> Unit,
    private val codeState: MutableState<String>,
    private val attemptsLeftState: MutableState<Int?>,
    private val tooManyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // The raw code is sent as typed, with no trimming.
            stores.account.submitInvite(codeState.value)
            Diagnostics.log("auth.invite", "ok")
            // onDone is reached only if submitInvite returned without throwing.
            onDone()
        } catch (error: AuthError) {
            when (error) {
                is AuthError.InviteInvalid -> {
                    // attemptsLeft is nullable, so the screen may have no count to show even for a
                    // wrong code.
                    attemptsLeftState.value = error.attemptsLeft
                    codeState.value = ""
                }
                is AuthError.RateLimited, AuthError.TooManyAttempts -> tooManyState.value = true
                else -> errorState.value = error.getUserText()
            }
            // Every auth error is logged by class name after the branch above has updated state,
            // whichever branch ran.
            Diagnostics.log("auth.invite.error", error::class.java.simpleName)
        } catch (error: CancellationException) {
            busyState.value = false
            throw error
        } catch (error: Exception) {
            Diagnostics.log("auth.invite.error", error::class.java.simpleName)
            // Non-auth failures get the generic message rather than getUserText.
            errorState.value = L.t("err.unknown")
        }
        // Cleared on every path so the submit control becomes usable again.
        busyState.value = false
    }
}

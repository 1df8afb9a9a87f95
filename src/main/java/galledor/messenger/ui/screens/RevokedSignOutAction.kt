/*
 * Signs the account out from the revoked-session screen, writing to the diagnostics log on success
 * or failure.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Stores

// "Sign in as another" from the revoked screen: signs this device out; a failure is shown and logged.
internal class RevokedSignOutAction(
    private val stores: Stores,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    ) {
    suspend operator fun invoke() {
        try {
            stores.account.signOut()
            // This log line is written only when signOut returns normally.
            Diagnostics.log("revoked.signIn", "signOut ok")
        } catch (error: CancellationException) {
            busyState.value = false
            throw error
        } catch (error: Exception) {
            // Every exception type gets the same message on screen. Only the log keeps the class
            // name.
            errorState.value = L.t("revoked.failed")
            Diagnostics.log("revoked.signIn", "signOut failed: ${error::class.java.simpleName}")
        }
        // Reset on both paths so the button is released after the attempt.
        busyState.value = false
    }
}

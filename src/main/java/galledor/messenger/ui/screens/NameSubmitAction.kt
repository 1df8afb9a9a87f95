/*
 * Sends the edited display name to the account store and shows an error message if it fails.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.L
import galledor.messenger.ui.Stores
import galledor.messenger.ui.getUserText
import kotlin.coroutines.cancellation.CancellationException

// Submits the trimmed display name.
internal class NameSubmitAction(
    private val stores: Stores,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    ) {
    suspend operator fun invoke() {
        try {
            // Trimming means "  Ann " is stored as "Ann", and an all-space name is sent as an
            // empty string.
            stores.account.setName(nameState.value.trim())
        } catch (error: AuthError) {
            // Auth errors show their own user text. Anything else falls to the generic message
            // below.
            errorState.value = error.getUserText()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            errorState.value = L.t("err.unknown")
        }
        busyState.value = false
    }
}

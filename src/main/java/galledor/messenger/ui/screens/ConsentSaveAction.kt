/*
 * A suspend action that records AI support consent through the chat store and logs the outcome.
 * Callers are expected to set consentSaving beforehand, since it is only cleared here.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Stores
import kotlin.coroutines.cancellation.CancellationException

// Сохраняет согласие на ИИ-поддержку; при ошибке выставляет флаг сбоя, в конце снимает флаг сохранения.
class ConsentSaveAction(
    private val stores: Stores,
    private val consentFailed: MutableState<Boolean>,
    private val consentSaving: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            stores.chat.setSupportAIConsent()
            Diagnostics.log("support.ai", "consent saved")
        } catch (e: CancellationException) {
            consentSaving.value = false
            throw e
        } catch (e: Exception) {
            // Because Exception is caught, a failed save only raises consentFailed and does not
            // propagate.
            consentFailed.value = true
            Diagnostics.log("support.ai.error", "consent not saved: ${e.message}")
        }
        // This is reached after both success and a caught failure. consentFailed is never reset
        // here.
        consentSaving.value = false
    }
}

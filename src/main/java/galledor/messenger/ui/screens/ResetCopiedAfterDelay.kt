/*
 * Suspends for 1.5 seconds, then sets the copied flag back to false.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    delay(1_500)
    copied.value = false
}

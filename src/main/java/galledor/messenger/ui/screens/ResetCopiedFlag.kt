/*
 * Waits 1500 ms, then clears the copied flag back to false.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetCopiedFlag(copied: MutableState<Boolean>) {
    delay(1500)
    copied.value = false
}

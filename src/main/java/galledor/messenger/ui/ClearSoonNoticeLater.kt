/*
 * Sets SoonNotice.text to null 1800 ms after it becomes non-null. A new value restarts the effect
 * and cancels the pending delay.
 */
package galledor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

@Composable
fun clearSoonNoticeLater(soon: State<String?>) {
    LaunchedEffect(soon.value) {
        if (soon.value != null) {
            delay(1800)
            SoonNotice.text.value = null
        }
    }
}

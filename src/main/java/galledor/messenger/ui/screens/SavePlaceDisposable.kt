/*
 * On disposal it calls whichever savePlace lambda the State currently holds, passing an empty
 * string.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class SavePlaceDisposable(
    private val savePlace: State<(String) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        savePlace.value("")
    }
}

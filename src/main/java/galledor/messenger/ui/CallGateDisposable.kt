/*
 * When the DisposableEffect is disposed, sets the shared CallGate.ask back to null.
 */
package galledor.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

internal class CallGateDisposable : DisposableEffectResult {
    override fun dispose() {
        CallGate.ask = null
    }
}

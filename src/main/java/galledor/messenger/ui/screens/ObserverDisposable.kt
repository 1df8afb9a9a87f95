/*
 * Removes the observer from the host lifecycle on disposal. A null host makes this a no-op, so the
 * observer must have been added to that same owner.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val hostActivity: LifecycleOwner?,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        hostActivity?.lifecycle?.removeObserver(obs)
    }
}

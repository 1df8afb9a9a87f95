/*
 * Acts as the DisposableEffect result that takes the observer off the lifecycle on dispose, so it
 * does not outlive its composition.
 */
package galledor.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class GalledorRootLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

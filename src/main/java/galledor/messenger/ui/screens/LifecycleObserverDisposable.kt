/*
 * Adapts a lifecycle observer to a Compose effect result whose disposal detaches it.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes from the owner given at construction.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}

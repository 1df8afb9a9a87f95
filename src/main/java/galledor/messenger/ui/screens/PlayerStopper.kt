/*
 * Returned from a DisposableEffect, so stop() runs when the effect's keys change or it leaves
 * composition.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** Disposer для остановки плеера при уходе composition. */
private class PlayerStopper(private val player: AudioPlayerStore) : DisposableEffectResult {
    override fun dispose() { player.stop() }
}

/*
 * Turns audio watching on for ACTIVE media and off for any other value, null included, then
 * redraws the call state.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class AudioWatchCollector(private val call: CoreCall) : FlowCollector<MediaState?> {
    // Наблюдение за звуком включено, только пока медиа в состоянии ACTIVE.
    override suspend fun emit(value: MediaState?) {
        if (value == MediaState.ACTIVE) call.startAudioWatch() else call.stopAudioWatch()
        call.refresh()
    }
}

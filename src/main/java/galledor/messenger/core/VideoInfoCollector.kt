/*
 * Ignores the emitted video info and redraws the call state on every change, null included.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector

internal class VideoInfoCollector(private val call: CoreCall) : FlowCollector<VideoInfo?> {
    // Сведения о видео изменились — перерисовываем состояние звонка.
    override suspend fun emit(value: VideoInfo?) {
        call.refresh()
    }
}

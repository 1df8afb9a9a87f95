/*
 * Cleanup returned to a DisposableEffect: when the effect leaves, it saves the current text as the
 * conversation draft, then stops both audio stores and cancels the recorder.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import galledor.messenger.ui.Stores

internal class ChatDisposable(
    private val stores: Stores,
    private val conversationId: String,
    private val player: AudioPlayerStore,
    private val preview: AudioPlayerStore,
    private val recorder: VoiceRecorder,
    private val text: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The text is read at disposal time, so the latest typed value becomes the draft.
        stores.chat.saveDraft(text.value, conversationId)
        player.stop()
        preview.stop()
        recorder.cancel()
    }
}

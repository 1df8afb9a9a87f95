/*
 * Private helpers for the peer card screen that read and write two pieces of Compose state: the
 * selected message id and the current peer tab. The same selected-message state is written by
 * openMediaItem, so opening a local attachment also selects its message. The composable helpers
 * render files, voice messages and audio tracks as rows inside a ColumnScope. File taps go through
 * attachmentTap and hand the local result to openUri.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores

private fun selectedMessageId(state: MutableState<String?>): String? = state.value

/**
 * Clearing goes through setSelectedMessageId with null, so selectedMessageId returns null
 * afterwards.
 */
private fun clearSelectedMessage(state: MutableState<String?>) {
    setSelectedMessageId(state, null)
}

private fun selectedPeerTab(state: MutableState<PeerTab>): PeerTab = state.value

private fun selectPeerTab(tab: PeerTab, state: MutableState<PeerTab>) {
    // The state is written before the log call, so the tab is set even if logging fails, and the
    // log records tab.key rather than the enum name.
    setPeerTab(state, tab)
    Diagnostics.log("peer.tab", tab.key)
}

/**
 * Opens a media item: an already-local attachment selects its message,
 * any other attachment goes through attachmentTap.
 */
private fun openMediaItem(
    message: Message,
    ref: AttachmentRef?,
    context: Context,
    s: Stores,
    state: MutableState<String?>
) {
    val kind = message.kind.name.lowercase()
    Diagnostics.log("peer.media.open", kind)
    // There is no else branch, so a null ref only logs the kind. The non-local case passes an
    // empty callback, so its result is ignored here.
    when {
        ref != null && AttachmentState.isLocal(ref) -> setSelectedMessageId(state, message.messageId)
        ref != null -> attachmentTap(context, s.chat, message, ref) { }
    }
}

/** File rows: tapping one opens the local copy with its mime type. */
@Composable
private fun ColumnScope.fileRows(
    files: List<Pair<Message, AttachmentRef>>,
    palette: Palette,
    context: Context,
    s: Stores
) {
    files.forEach { (message, ref) ->
        Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp).testTag("peer.file.item")) {
            FileRow(
                ref = ref,
                iconTint = palette.text,
                onClick = {
                    attachmentTap(context, s.chat, message, ref) { local ->
                        local.localUri?.let { uri -> openUri(context, uri, local.mime ?: mimeOf(local.fileName, "*/*")) }
                    }
                }
            )
        }
    }
}

/** Voice rows, labelled with the voice kind word. */
@Composable
private fun ColumnScope.voiceRows(voices: List<Message>, player: AudioPlayerStore) {
    voices.forEach { message ->
        AudioRow(message, L.t("kind.voice"), player)
    }
}

/** Audio rows: the first attachment's file name, else the audio kind word. */
@Composable
private fun ColumnScope.audioRows(tracks: List<Message>, player: AudioPlayerStore) {
    tracks.forEach { message ->
        val label = message.attachments.firstOrNull()?.fileName ?: L.t("kind.audio")
        AudioRow(message, label, player)
    }
}

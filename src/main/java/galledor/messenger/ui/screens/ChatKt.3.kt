/*
 * Event handlers and small UI pieces for a chat screen that read and write screen state held in
 * Compose state holders, always through helper getters and setters such as setSelectedIds or
 * setPendingFile. The caller owns each holder: selection, draft, edit and reply targets, pending
 * voice file, recording flag and viewer highlight. These functions only change those holders; they
 * never create state. Many handlers also call stores.chat, the audio player or the voice recorder,
 * and log to Diagnostics. A few wrappers cast star-projected holders to concrete types before
 * passing them to handleMenu, submitEdit and send.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.Message
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG
import galledor.messenger.ui.TypingKind

/**
 * Filtering keeps the order of list, not the order of selection, so messages are shared in the
 * order they appear. The selection is read again for each element, and selected ids with no
 * message in list are skipped.
 */
fun shareSelected(list: List<Message>, state: MutableState<Set<String>>, context: Context) {
    list.filterTo(ArrayList()) { selectedIds(state).contains(it.messageId) }.forEach { shareMessage(context, it) }
}

/**
 * The ids are read before the selection is cleared, so swapping these steps would delete nothing.
 * After that the menu flag in state1 is turned off.
 */
fun deleteSelected(stores: Stores, state: MutableState<Set<String>>, state1: MutableState<Boolean>) {
    stores.chat.delete(selectedIds(state).toList())
    setMenuVisible(state1, false)
    setSelectedIds(state, emptySet())
}

fun openDeleteConfirm(state: MutableState<Boolean>) {
    setConfirmVisible(state, true)
}

/**
 * Clearing the edit target also empties the draft, so text typed during the edit is dropped.
 */
fun cancelEdit(state: MutableState<Message?>, state1: MutableState<String>) {
    setEditTarget(state, null)
    setDraftText(state1, "")
    Diagnostics.log("chat.edit", "cancel")
}

fun cancelReply(state: MutableState<Message?>) {
    setReplyTarget(state, null)
    Diagnostics.log("chat.reply.cancel")
}

/**
 * Discards the voice preview by clearing the pending file holder and stopping the player in store.
 */
fun clearVoicePreview(store: AudioPlayerStore, state: MutableState<LocalFile?>) {
    setPendingFile(state, null)
    store.stop()
}

/**
 * Shared playback on store is paused before the preview is toggled on store1 under the fixed key
 * "preview", so both players never sound at once.
 */
fun playPreview(store: AudioPlayerStore, store1: AudioPlayerStore, context: Context, file: LocalFile) {
    store.pauseShared()
    store1.toggle(context, "preview", file.uri)
}

fun sendVoice(store: AudioPlayerStore, stores: Stores, file: LocalFile, s: String, z: Boolean, scope: CoroutineScope, state: State<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<LocalFile?>) {
    store.stop()
    // Playback has already stopped whether or not consent is given. The file is sent, and the
    // pending holder cleared, only when consentGate returns true; otherwise the preview stays.
    if (consentGate(z, scope, state, state1, state2, "voice")) {
        stores.chat.sendAttachments(listOf(file), null, s)
        setPendingFile(state3, null)
    }
}

fun cancelRecording(recorder: VoiceRecorder, state: MutableState<Boolean>) {
    recorder.cancel()
    setRecordingActive(state, false)
}

fun toggleRecordingPause(store: AudioPlayerStore, recorder: VoiceRecorder, state: State<*>) {
    // Shared playback is paused only when recording resumes; pausing the recorder leaves playback
    // alone.
    if (recorderState(state).paused) {
        store.pauseShared()
        recorder.resume()
    } else recorder.pause()
}

fun sendLocked(recorder: VoiceRecorder, stores: Stores, s: String, feedback: HapticFeedback, state: State<*>, state1: MutableState<Boolean>) {
    // state must hold a (String) -> Boolean; the unchecked cast runs each time sendRecorded calls
    // the callback and throws ClassCastException if the holder has another type.
    sendRecorded(recorder, stores, s, feedback, "locked") {
        @Suppress("UNCHECKED_CAST")
        (state.value as (String) -> Boolean)(it)
    }
    // The recording flag is reset after sendRecorded returns, whatever the callback decided.
    setRecordingActive(state1, false)
}

fun stopRecording(recorder: VoiceRecorder, state: MutableState<LocalFile?>) {
    // Whatever recorder.stop returns becomes the pending file, which then waits for sendVoice or
    // clearVoicePreview.
    setPendingFile(state, recorder.stop())
}

fun updateDraft(stores: Stores, s: String, state: MutableState<String>, text: String) {
    setDraftText(state, text)
    // An empty draft reports a null typing kind, which ends the indicator. Any non-empty text,
    // even a single space, reports TYPING for chat s.
    stores.chat.setTyping(if (text.isEmpty()) null else TypingKind.TYPING, s)
}

/**
 * The placeholder shows only while the draft is empty, and the inner field is drawn after it so
 * the field sits on top.
 */
@Composable private fun placeholderBox(palette: Palette, state: MutableState<String>, inner: @Composable () -> Unit) = Box(contentAlignment = Alignment.TopStart) {
    if (draftText(state).isEmpty()) Text(L.t("chat.placeholder"), color = TG.secondary(palette), fontSize = 17.sp)
    inner()
}

fun attachTap(manager: FocusManager, controller: SoftwareKeyboardController?, state: MutableState<Boolean>) {
    Diagnostics.log("chat.tap", "attach")
    // Focus is cleared before the sheet opens. When controller is null the keyboard is simply not
    // hidden.
    manager.clearFocus(); controller?.hide()
    setAttachSheetVisible(state, true)
}

fun closeAttachSheet(state: MutableState<Boolean>) { setAttachSheetVisible(state, false) }

/**
 * Setting the highlight pair to null is what closes the viewer; the reply and jump handlers below
 * do the same as their first step.
 */
fun closeViewer(state: MutableState<Pair<String, Int>?>) { setHighlight(state, null) }

/**
 * Deletes only the shown message; the viewer highlight is left as it is.
 */
fun deleteFromViewer(stores: Stores, vm: Message) {
    stores.chat.delete(listOf(vm.messageId))
    Diagnostics.log("chat.viewer.delete")
}

fun replyFromViewer(state: MutableState<Pair<String, Int>?>, state1: MutableState<Message?>, vm: Message) {
    setHighlight(state, null)
    setReplyTarget(state1, vm)
    Diagnostics.log("chat.reply", "viewer")
}

fun jumpFromViewer(state: MutableState<Pair<String, Int>?>, z: Boolean, map: Map<String, Any?>, context: android.content.Context, state1: MutableState<Boolean>, z1: Boolean, scope: kotlinx.coroutines.CoroutineScope, map2: HashMap<String, Float>, i: Int, state2: androidx.compose.foundation.lazy.LazyListState, state3: MutableState<String?>, vm: Message) {
    setHighlight(state, null)
    // The viewer closes first, then jumpToPinned gets the other arguments unchanged and vm's id as
    // the target.
    jumpToPinned(z, map, context, state1, z1, scope, map2, i, state2, state3, vm.messageId)
    Diagnostics.log("chat.viewer.showInChat")
}

fun clearAttachTarget(state: MutableState<String?>) { setAttachTarget(state, null) }

/**
 * Casts each holder to the type handleMenu expects and passes message after action a. The casts
 * are unchecked, so a wrong holder type fails only when handleMenu reads that holder.
 */
@Suppress("UNCHECKED_CAST")
fun menuHandler(
    message: Message,
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    manager: androidx.compose.ui.platform.ClipboardManager,
    stores: Stores,
    state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
    state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
    store: AudioPlayerStore,
    state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    scope: CoroutineScope,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>,
    a: MenuAction,
) = handleMenu(
    context, launcher, manager, stores,
    state as MutableState<Boolean>, state1 as MutableState<Message?>, state2 as MutableState<String?>, state3 as MutableState<String>,
    state4 as MutableState<LocalFile?>, state5 as MutableState<LocalFile?>, store,
    state6 as MutableState<Boolean>, state7 as MutableState<Set<String>>, state8 as MutableState<Int>, state9 as MutableState<ReactionSheet?>,
    scope, state10 as MutableState<Message?>,
    state11 as MutableState<Message?>, state12 as MutableState<Message?>, a, message,
)

@Composable private fun shareIcon(palette: Palette) = Icon(Icons.Outlined.Share, contentDescription = L.t("menu.share"), tint = palette.accent)
@Composable private fun deleteIcon(palette: Palette) = Icon(Icons.Outlined.Delete, contentDescription = L.t("menu.delete"), tint = palette.error)
/**
 * Shares the error tint with deleteIcon.
 */
@Composable private fun cancelIcon(palette: Palette) = Icon(Icons.Outlined.Delete, contentDescription = L.t("cancel"), tint = palette.error)

fun galleryLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L.t("attach.gallery") }
/**
 * The returned block calls recordingActive every time it runs: scale is 1.5 on both axes while
 * recording and 1 otherwise.
 */
fun pulseScale(state: MutableState<Boolean>): GraphicsLayerScope.() -> Unit = { val s = if (recordingActive(state)) 1.5f else 1f; scaleX = s; scaleY = s }
/**
 * The accessibility click starts recording; returning true reports the action as handled.
 */
fun voiceLabel(semantics: SemanticsPropertyReceiver, context: Context, store: AudioPlayerStore, recorder: VoiceRecorder, launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>) { semantics.contentDescription = L.t("kind.voice"); semantics.onClick { startRecording(context, store, recorder, launcher); true } }
fun doneLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L.t("edit.done") }
@Suppress("UNCHECKED_CAST")
fun submitEditAction(scope: CoroutineScope, state: MutableState<*>, state1: MutableState<String>, stores: Stores, context: Context) =
    submitEdit(scope, state as MutableState<Message?>, state1, stores, context)
/**
 * Casts state1 to a Boolean State and state2, state3 and state4 to the edit target, the pending
 * file and a () -> Boolean holder before calling send.
 */
@Suppress("UNCHECKED_CAST")
fun sendAction(stores: Stores, s: String, state: MutableState<String>, z: Boolean, scope: CoroutineScope, state1: State<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>) =
    send(stores, s, state, z, scope, state1 as State<Boolean>, state2 as MutableState<Message?>, state3 as MutableState<LocalFile?>, state4 as MutableState<()->Boolean>)
fun sendLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Send" }

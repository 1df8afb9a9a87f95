/*
 * Helper functions for a Compose chat screen: they turn permission results for location,
 * microphone and camera into actions or notices, save the feed's scroll place, jump to quoted or
 * pinned messages with a short highlight, and send the text draft. None of them keeps state of its
 * own. Every piece of screen state comes in as State or MutableState owned by the caller, and
 * these functions only read and write it. Permission flows come in pairs: a starter either acts at
 * once or launches a request, and the matching result function finishes the same work when the
 * system answers. Feed saving reads the current place through a provider lambda and falls back to
 * the last settled place kept in FeedMemory.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.Message
import galledor.messenger.ui.Stores

/**
 * Only a location outcome of EXACT quality is sent straight away through sendLocationPoint. Any
 * other outcome, such as a less exact fix or a failure, is stored in outcome for the screen to
 * handle instead of being sent.
 */
internal fun locationOutcomeCallback(
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    showSensitiveNotice: State<Boolean>,
    pendingSensitive: MutableState<Boolean>,
    consentAcked: MutableState<Boolean>,
    outcome: MutableState<LocationOutcome?>,
    o: LocationOutcome,
) {
    if (o is LocationOutcome.Got && o.quality == LocationPolicy.Quality.EXACT) {
        sendLocationPoint(
            stores, conversationId, needsConsent, scope,
            showSensitiveNotice, pendingSensitive, consentAcked, o.point, false,
        )
    } else {
        outcome.value = o
    }
}

/**
 * The upgrade flag is read and then cleared before branching, so a later, unrelated permission
 * result is never treated as an upgrade. The when branches are tested in order. For example, with
 * upgrade=true, fine=false and coarse=true, the first branch wins: settings open even though
 * coarse was granted. With upgrade=false and only coarse granted, location starts. With nothing
 * granted, the NO_PERMISSION failure is shown.
 */
internal fun locationPermissionResult(
    context: Context,
    upgradeAfterPermission: MutableState<Boolean>,
    permissionNotice: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    showSensitiveNotice: State<Boolean>,
    pendingSensitive: MutableState<Boolean>,
    consentAcked: MutableState<Boolean>,
    r: Map<String, Boolean>,
) {
    // A key missing from the result map gives null, and comparing with true turns that into false.
    val fine = r[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarse = r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    val upgrade = upgradeAfterPermission.value
    upgradeAfterPermission.value = false
    Diagnostics.log("location.permission", "fine=$fine coarse=$coarse upgrade=$upgrade")
    when {
        upgrade && !fine -> {
            openLocationSettings(context, true)
            notifyUser(context, L.t("location.allowHint"))
        }
        fine || coarse -> {
            notifyUser(context, L.t("location.wait"))
            startLocation(
                context, permissionNotice, stores, conversationId, needsConsent, scope,
                showSensitiveNotice, pendingSensitive, consentAcked,
            )
        }
        else -> permissionNotice.value = LocationOutcome.Failed(LocationFailure.NO_PERMISSION)
    }
}

/**
 * When the permission is granted, shared audio playback is paused before recording starts, the
 * same order startRecording uses when permission is already held.
 */
internal fun microphonePermissionResult(
    store: AudioPlayerStore,
    recorder: VoiceRecorder,
    permissionNotice: MutableState<PermissionKind?>,
    granted: Boolean,
) {
    if (granted) {
        store.pauseShared()
        recorder.start()
    } else {
        permissionNotice.value = PermissionKind.MICROPHONE
    }
}

/**
 * The file name uses the current time in milliseconds inside the media cache directory. The file
 * and its content Uri are stored in state before the launcher runs, so the capture result can find
 * where the photo was written. FileProvider.getUriForFile throws if no provider matches the
 * authority or the file lies outside its configured paths.
 */
internal fun cameraPermissionResult(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>,
    permissionNotice: MutableState<PermissionKind?>,
    granted: Boolean,
) {
    if (granted) {
        val file = File(MediaCache.dir(context), "cam-${System.currentTimeMillis()}.jpg")
        pendingFile.value = file
        pendingUri.value = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        launcher.launch(pendingUri.value!!)
    } else {
        permissionNotice.value = PermissionKind.CAMERA
    }
}

private fun openCamera(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launcher.launch(Manifest.permission.CAMERA)
    } else if (!Permissions.isGranted(context, PermissionKind.CAMERA)) {
        launcher.launch(Manifest.permission.CAMERA)
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * When RECORD_AUDIO is already held, recording starts at once. Otherwise only the request is
 * launched, and microphonePermissionResult finishes the work when the answer arrives.
 */
internal fun startRecording(
    context: Context,
    store: AudioPlayerStore,
    recorder: VoiceRecorder,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        store.pauseShared()
        recorder.start()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Reports true once the list has moved past the saved anchor row, either by showing a later row
 * first or by scrolling the anchor row itself beyond topEdgePx. With anchor 5: first=6 gives true;
 * first=5 with offset 30 and topEdgePx 24 gives true; first=5 with offset 10 gives false.
 */
internal fun isScrolledPastAnchor(
    savedAnchorIndex: State<Int>,
    listState: LazyListState,
    topEdgePx: Float,
): Boolean {
    val anchor = savedAnchorIndex.value
    val first = listState.firstVisibleItemIndex
    return first >= anchor + 1 ||
        (first == anchor && listState.firstVisibleItemScrollOffset > topEdgePx)
}

/**
 * The anchor value is read at call time. The predicate passed to feedPlaceNow checks a key against
 * the ids of rows currently in the feed.
 */
internal fun currentFeedPlace(
    listState: LazyListState,
    anchorIndex: State<Int>,
    topEdgePx: Float,
    rowIndexById: HashMap<String, Int>,
    capped: Boolean,
): FeedPlace? =
    feedPlaceNow(listState, anchorIndex.value, topEdgePx, capped) { rowIndexById.containsKey(it) }

/**
 * Nothing is written when the user left before the feed was revealed, so the stored anchor stays
 * as it was. Otherwise the live place is asked for with capped=false, and feedMemory.settled is
 * the fallback. When both are null, nothing is saved. Bottom stores a null anchor, and a Row
 * stores its key and offset. The why text is appended directly to log lines, so callers pass it
 * with a leading space, as in " (background)".
 */
private fun saveFeedAnchor(
    conversationId: String,
    revealed: Boolean,
    placeProvider: State<(capped: Boolean) -> FeedPlace?>,
    feedMemory: FeedMemory,
    stores: Stores,
    why: String,
) {
    val conv = conversationId.take(8)
    // Left before the reveal: keep the memory as is.
    if (!revealed) {
        Diagnostics.log("chat.feed", "save conv=$conv kept (left before reveal)$why")
        return
    }
    val current = placeProvider.value(false)
    val place = current ?: feedMemory.settled
    if (current == null) {
        Diagnostics.log(
            "chat.feed.error",
            "save conv=$conv place not determined: " +
                (if (place == null) "previous kept" else "last stop used"),
        )
    }
    when (place) {
        null -> {}
        FeedPlace.Bottom ->
            saveAnchor(stores, conversationId, conv, why, null, "bottom")
        is FeedPlace.Row ->
            saveAnchor(
                stores, conversationId, conv, why,
                place.key to place.off, "row=${place.key.take(8)} off=${place.off}",
            )
    }
}

/**
 * A false result from FeedAnchors.save is only logged as skipped. The anchor is not retried.
 */
private fun saveAnchor(
    stores: Stores,
    conversationId: String,
    conv: String,
    why: String,
    anchor: Pair<String, Int>?,
    describe: String,
) {
    if (FeedAnchors.save(stores.flagsPrefs, conversationId, anchor)) {
        Diagnostics.log("chat.feed", "save conv=$conv $describe$why")
    } else {
        Diagnostics.log("chat.feed", "save conv=$conv skipped (signed out)$why")
    }
}

/**
 * saveFeed.value is read when the stop event fires rather than when the observer is created, so
 * the latest save lambda is the one used. When owner is null, background saving is off and only an
 * error is logged. Disposal removes the same observer instance that was added.
 */
internal fun DisposableEffectScope.observeFeedOnStop(
    owner: LifecycleOwner?,
    saveFeed: State<(why: String) -> Unit>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) saveFeed.value(" (background)")
    }
    owner?.lifecycle?.addObserver(observer)
    if (owner == null) Diagnostics.log("chat.feed.error", "no activity lifecycle: background save off")
    return onDispose { owner?.lifecycle?.removeObserver(observer) }
}

/**
 * The list position is the row's index in the map plus the count of items placed before the
 * message rows. For example, beforeCount 3 and map index 7 give 10. An unknown key gives -1.
 */
private fun rowIndexOf(rowIndexById: HashMap<String, Int>, beforeCount: Int, key: String): Int {
    val i = rowIndexById[key] ?: return -1
    return beforeCount + i
}

/**
 * Returns true as soon as the coroutine is launched, before the scroll finishes. The highlight is
 * set only after the scroll completes. After 1200 ms it is cleared only if it still names this
 * message, so a newer flash started in the meantime is not cut short.
 */
private fun scrollAndFlash(
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    messageId: String,
): Boolean {
    if (!canSearch) return false
    val index = rowIndexOf(rowIndexById, beforeCount, messageId)
    if (index < 0) return false
    scope.launch {
        listState.animateScrollToItem(index)
        highlightId.value = messageId
        delay(1200)
        if (highlightId.value == messageId) highlightId.value = null
    }
    return true
}

/**
 * Does nothing for a message that is not a reply, or while jumps are locked. A quoted message that
 * is known but has no row on screen is only logged. A message that is not known at all produces a
 * notice for the user.
 */
private fun jumpToOriginal(
    messagesById: Map<String, Message>,
    context: Context,
    jumpLocked: MutableState<Boolean>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    message: Message,
) {
    val quoted = message.replyTo ?: return
    if (jumpLocked.value) return
    if (messagesById.containsKey(quoted)) {
        if (scrollAndFlash(
                canSearch, scope, rowIndexById, beforeCount, listState, highlightId, quoted,
            )
        ) {
            Diagnostics.log("chat.reply.jump", "found")
        } else {
            Diagnostics.log("chat.reply.jump.error", "found but not scrolled (feed not shown)")
        }
    } else {
        notifyUser(context, L.t("chat.quoteMissing"))
        Diagnostics.log("chat.reply.jump", "missing")
    }
}

/**
 * When messages are not loaded yet, the target id is stored in pendingPinId instead of jumping.
 */
private fun jumpToPinned(
    messagesLoaded: Boolean,
    messagesById: Map<String, Message>,
    context: Context,
    pendingPinId: MutableState<String?>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    messageId: String?,
) {
    if (messageId == null) return
    if (!messagesLoaded) {
        // Messages not loaded yet: remember the target to jump to later.
        pendingPinId.value = messageId
        Diagnostics.log("chat.pin.jump", "waiting: messages not loaded yet")
        return
    }
    if (messagesById.containsKey(messageId)) {
        if (scrollAndFlash(
                canSearch, scope, rowIndexById, beforeCount, listState, highlightId, messageId,
            )
        ) {
            Diagnostics.log("chat.pin.jump", "found")
        } else {
            Diagnostics.log("chat.pin.jump.error", "found but not scrolled (feed not shown)")
        }
    } else {
        notifyUser(context, L.t("chat.quoteMissing"))
        Diagnostics.log("chat.pin.jump", "missing")
    }
}

/**
 * Each tap jumps to one pin and moves to the next, wrapping around. coerceAtMost clamps an index
 * left over from a longer list. For example, with 3 pins and pinIndex 5, i becomes 2, list[2] is
 * shown, and pinIndex becomes 0. The early return on an empty list keeps size - 1 and the modulo
 * away from zero.
 */
private fun pinBarTap(
    pinned: State<List<Message>>,
    pinIndex: MutableState<Int>,
    messagesLoaded: Boolean,
    messagesById: Map<String, Message>,
    context: Context,
    pendingPinId: MutableState<String?>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
) {
    val list = pinned.value
    if (list.isEmpty()) return
    val i = pinIndex.value.coerceAtMost(list.size - 1)
    jumpToPinned(
        messagesLoaded, messagesById, context, pendingPinId, canSearch, scope,
        rowIndexById, beforeCount, listState, highlightId,
        messageId = list[i].messageId,
    )
    pinIndex.value = (i + 1) % list.size
}

/**
 * A draft that trims to nothing is ignored. When consentGate returns false, the function returns
 * with the draft and the reply target untouched, so the text is not lost. Only after sendText are
 * the draft and reply cleared and the typing state reset to null.
 */
internal fun sendDraft(
    stores: Stores,
    conversationId: String,
    draft: MutableState<String>,
    needsConsent: Boolean,
    scope: CoroutineScope,
    showSensitiveNotice: State<Boolean>,
    pendingSensitive: MutableState<Boolean>,
    consentAcked: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
) {
    val text = draft.value.trim()
    if (text.isEmpty()) return
    if (!consentGate(
            needsConsent, scope, showSensitiveNotice, pendingSensitive, consentAcked, "text",
        )
    ) {
        return
    }
    stores.chat.sendText(text, conversationId, replyTo.value?.messageId)
    Diagnostics.log("chat.send", "kind=text len=${text.length}")
    draft.value = ""
    replyTo.value = null
    stores.chat.setTyping(null, conversationId)
}

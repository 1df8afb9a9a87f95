/*
 * Gesture handlers and small composables for a chat screen's message feed, turning taps, swipes
 * and long presses on rows into changes of Compose state that the caller owns and passes in.
 * jumpTarget holds a message id and an attachment position. highlightedId and swipeOffset together
 * decide which bubble moves. selectMode and selected hold the selection, and searchIndex holds the
 * current search match. A reply swipe calls swipeProgress while the finger moves and dragStart
 * when the drag is armed, then ends with swipeEnd, which clears the shared drag state. Scroll
 * targets come from listIndex and are shifted by firstUnreadOffset to become list positions.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores
import galledor.messenger.ui.AttachmentRef
import kotlin.math.roundToInt

/**
 * Tap the notice body: jump to the pinned message in the thread. A tap that comes with a
 * horizontal swipe over the notice is ignored.
 */
private fun pinNoticeTap(
    zones: FeedGestureZones,
    row: ChatRow,
    consent: Boolean,
    indexById: Map<String, Int>,
    context: Context,
    jumpTarget: MutableState<Pair<String, Int>?>,
    animateJump: Boolean,
    scope: CoroutineScope,
    listIndex: HashMap<String, Int>,
    firstUnreadOffset: Int,
    listState: LazyListState,
    pendingIndex: MutableState<Int>,
) {
    // The zones' horizontal flag is checked before anything else, so a swipe that passes over the
    // notice does not also trigger a jump.
    if (zones.horizontal) {
        Diagnostics.log("chat.pin.jump.ignored", "horizontal swipe over the notice")
        return
    }
    // The cast assumes the row is a Notice; any other row kind throws ClassCastException. A notice
    // without pinNotice hands a null id to jumpToPinned.
    jumpToPinned(consent, indexById, context, jumpTarget, animateJump, scope, listIndex, firstUnreadOffset, listState, pendingIndex, (row as ChatRow.Notice).m.pinNotice?.messageId)
}

/**
 * The button on a missed call: rings the peer back with the call's media type (audio if
 * unknown). A tap that comes with a horizontal swipe over the button is ignored.
 */
private fun missedCallTap(
    zones: FeedGestureZones,
    stores: Stores,
    ref: PeerRef,
    row: ChatRow,
) {
    if (zones.horizontal) {
        Diagnostics.log("chat.callBack.ignored", "horizontal swipe over the button")
        return
    }
    // The cast throws for any row other than Missed. A missing call record or a null media type
    // falls back to AUDIO, so such a call is rung back as audio and logged as "audio".
    val mediaType = (row as ChatRow.Missed).m.call?.mediaType ?: MediaType.AUDIO
    stores.startCall(ref.userId, mediaType)
    Diagnostics.log("chat.callBack", mediaType.name.lowercase())
}

/** Tap the quoted original of a reply: jump to it. */
private fun originalTap(
    message: Message,
    indexById: Map<String, Int>,
    context: Context,
    jumpTarget: MutableState<Pair<String, Int>?>,
    consent: Boolean,
    scope: CoroutineScope,
    listIndex: HashMap<String, Int>,
    firstUnreadOffset: Int,
    listState: LazyListState,
    pendingIndex: MutableState<Int>,
) {
    jumpToOriginal(indexById, context, jumpTarget, consent, scope, listIndex, firstUnreadOffset, listState, pendingIndex, message)
}

/** Resend a failed message once the consent gate lets it through. */
private fun retryTap(stores: Stores, message: Message, consent: Boolean, scope: CoroutineScope, dontAskThisSession: State<Boolean>, showConsent: MutableState<Boolean>, consentPending: MutableState<Boolean>) {
    // The retry runs only when consentGate returns true; "retry" is the tag passed to the gate
    // along with the dialog and session states.
    if (consentGate(consent, scope, dontAskThisSession, showConsent, consentPending, "retry")) stores.chat.retry(message.messageId)
}

/** Tap a media bubble: shows its first attachment once it is available locally. */
private fun mediaAttachmentTap(message: Message, jumpTarget: MutableState<Pair<String, Int>?>) {
    // Only the first attachment is checked; if it has no local URI the tap does nothing.
    if (message.attachments.firstOrNull()?.localUri == null) return
    // Position 0 points at the first attachment, the one checked above.
    jumpTarget.value = message.messageId to 0
}

/** Tap a file bubble: opens the first attachment if it is available locally. */
private fun fileOpenTap(message: Message, context: Context) {
    message.attachments.firstOrNull()?.localUri?.let { openUri(context, it, message.attachments.first().mime ?: mimeOf(message.attachments.first().fileName, "*/*")) }
}

/** A tap on an attachment; once it is available locally it is opened by [attachmentResolved]. */
private fun attachmentTap(context: Context,
                          stores: Stores,
                          message: Message,
                          jumpTarget: MutableState<Pair<String, Int>?>,
                          a: AttachmentRef) {
    // Delegates to the overload that takes the chat store; the lambda receives the attachment that
    // overload resolves.
    attachmentTap(context, stores.chat, message, a) { attachmentResolved(message, context, jumpTarget, it) }
}

/** Opens an attachment that is available locally; without a local copy nothing happens. */
private fun attachmentResolved(message: Message, context: Context,
                               jumpTarget: MutableState<Pair<String, Int>?>, resolved: AttachmentRef) {
    val localUri = resolved.localUri ?: return
    // Photos and videos are shown in-app through jumpTarget; every other kind is handed to openUri
    // with the attachment's MIME type or one derived by mimeOf.
    if (resolved.kind == MessageKind.VIDEO || resolved.kind == MessageKind.PHOTO) {
        // Photos and videos are shown at their position among the message's attachments
        jumpTarget.value = message.messageId to
                (message.attachments.indexOfFirst { it.attachmentId == resolved.attachmentId }.coerceAtLeast(0))
    } else openUri(context, localUri, resolved.mime ?: mimeOf(resolved.fileName, if (resolved.kind == MessageKind.VIDEO) "video/*" else if (resolved.kind == MessageKind.PHOTO) "image/*" else "*/*"))
}

/** Tap the card: open the chat with the contact if they have a user id, else add them to the phone contacts */
private fun contactTap(message: Message, controller: NavHostController, stores: Stores, context: Context) {
    // With a user id, this navigates to "chat/" followed by the conversation id that
    // conversationWith returns. Without one, the name and E.164 phone are passed to
    // addToPhoneContacts. A message with no contact does nothing.
    message.contact?.let { c -> if (c.userId != null) controller.navigate("chat/${stores.chat.conversationWith(c.userId)}") else addToPhoneContacts(context, c.name, c.phoneE164) }
}

/** Tap a location bubble: open it in a map app */
private fun locationTap(message: Message, context: Context) {
    // A message without a location does nothing.
    message.location?.let { loc -> openGeo(context, loc) }
}

/** The bubble horizontal offset while it is swiped for a reply: only the swiped row follows. */
private fun messageOffset(message: Message, highlightedId: MutableState<String?>, swipeOffset: MutableState<Float>, density: Density): IntOffset {
    // Only the row whose id matches highlightedId moves. For example, a swipeOffset of 37.6 gives
    // 38 px on that row and 0 on every other row; the vertical offset is always 0.
    val offsetPx = if (highlightedId.value == message.messageId) swipeOffset.value.roundToInt() else 0
    return IntOffset(offsetPx, 0)
}

/**
 * True whenever the zones' startRight flag is false.
 */
internal fun isNotStartRight(zones: FeedGestureZones): Boolean = !zones.startRight

/** Advance the reply drag: the highlight and the bubble follow the finger. */
private fun swipeProgress(message: Message, highlightedId: MutableState<String?>, swipeOffset: MutableState<Float>, dx: Float) {
    // Setting highlightedId ties the offset to this row in messageOffset; dx is stored unchanged,
    // without clamping.
    highlightedId.value = message.messageId
    swipeOffset.value = dx
}

/** The reply drag is armed: sets the drag flag and gives a haptic tick. */
private fun dragStart(feedback: HapticFeedback, dragging: MutableState<Boolean>) {
    // Only the flag is set here; offset and highlight come from swipeProgress.
    dragging.value = true
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
/**
 * The reply drag is over: if the gesture was accepted the message becomes the reply target,
 * then the offset, the drag flag and the highlight are reset.
 */
private fun swipeEnd(message: Message, replyTo: MutableState<Message?>, swipeOffset: MutableState<Float>, dragging: MutableState<Boolean>, highlightedId: MutableState<String?>, accepted: Boolean, dx: Float) {
    // The caller decides acceptance; both branches fall through to the same reset.
    if (accepted) {
        replyTo.value = message
        Diagnostics.log("chat.reply", "swipe")
    } else {
        Diagnostics.log("chat.reply.swipeIgnored", "dx")
    }
    // The reset runs on both paths, so no row stays shifted, highlighted or marked as dragging
    // after the gesture.
    swipeOffset.value = 0f
    dragging.value = false
    highlightedId.value = null
}

/** Tap a message in select mode: pick / drop it from the selection set. */
private fun toggleSelection(message: Message, selectMode: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    // Outside select mode, taps leave the selection untouched.
    if (!selectMode.value) return
    // Set minus and plus build a new set, so the state gets a new value and observers see the
    // change. For example, tapping b in {a, b} gives {a}, and tapping it again gives {a, b}.
    selected.value = if (message.messageId in selected.value) selected.value - message.messageId else selected.value + message.messageId
}

/** The long press outside select mode: a haptic pulse and the action menu. */
private fun longPress(feedback: HapticFeedback, message: Message, selectMode: MutableState<Boolean>, menuFor: MutableState<Message?>) {
        // In select mode a long press does nothing.
        if (!selectMode.value) {
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            menuFor.value = message
        }
    }

/** The scale tied to the drag flag: 110% while it is set, 80% otherwise. */
private fun scaleBubble(pressed: MutableState<Boolean>, graphicsLayer: GraphicsLayerScope) {
    // Both axes use the same factor, so the bubble keeps its proportions.
    graphicsLayer.scaleX = if (pressed.value) 1.1f else 0.8f
    graphicsLayer.scaleY = if (pressed.value) 1.1f else 0.8f
}

/**
 * The scroll-down button: scrolls to the first unread message if it is known, not on screen
 * and not just scrolled to; otherwise scrolls to the bottom.
 */
private fun scrollDownTap(targetId: String?, listState: LazyListState, scope: CoroutineScope, listIndex: HashMap<String, Int>, firstUnreadOffset: Int, scrollPending: MutableState<Boolean>, pendingIndex: MutableState<Int>) {
    // A null target id and an id missing from listIndex both give -1.
    val idx = targetId?.let { listIndex.getOrDefault(it, -1) } ?: -1
    // Whether the first unread message is already on screen
    val atUnread = idx < 0 || listState.layoutInfo.visibleItemsInfo.any { item -> item.index == idx + firstUnreadOffset }
    // This scrolls to the first unread only when it is known, no unread jump is pending and it is
    // off screen. For example, with idx 5 and offset 1, if item 6 is not visible this scrolls to 6
    // and sets pending, so the next press takes the else branch.
    if (idx >= 0 && !scrollPending.value && !atUnread) {
        // The next press goes to the bottom
        scrollPending.value = true
        Diagnostics.log("chat.down", "first unread")
        scope.launch { listState.animateScrollToItem(idx + firstUnreadOffset) }
    } else {
        // Index 0 is treated as the bottom. Clearing scrollPending lets a later press target the
        // first unread again, and pendingIndex is reset to 0.
        scope.launch { listState.animateScrollToItem(0) }
        pendingIndex.value = 0
        scrollPending.value = false
        Diagnostics.log("chat.down", "bottom")
    }
}

/** Accessibility label for the scroll-down control button: one label for all states. */
private fun SemanticsPropertyReceiver.describeScrollDown() {
    // The label is the same whichever target the button will scroll to.
    contentDescription = L.t("chat.scrollDown")
}

/** Step one match up, to the older one. */
private fun olderTap(list: List<Message>, searchIndex: MutableState<Int>) {
    // Higher indexes are older matches. The value is clamped to size - 1, so with 5 matches, index
    // 4 stays 4; with an empty list the bound is -1.
    searchIndex.value = (searchIndex.value + 1).coerceAtMost(list.size - 1)
    Diagnostics.log("chat.search.step", "older")
}

@Composable
private fun OlderIcon(list: List<Message>, p: Palette, searchIndex: MutableState<Int>) {
    // The accent tint shows while an older match exists, using the same bound as olderTap;
    // otherwise the icon is dimmed to half alpha.
    Icon(Icons.Filled.KeyboardArrowUp, L.t("search.older"),
        tint = if (searchIndex.value < list.size - 1) p.accent else p.text2.copy(alpha = 0.5f))
}

/** Step one match down, to the newer one. */
private fun newerTap(searchIndex: MutableState<Int>) {
    // Clamped at 0: the newest match stays selected when pressed again.
    searchIndex.value = (searchIndex.value - 1).coerceAtLeast(0)
    Diagnostics.log("chat.search.step", "newer")
}

@Composable
private fun NewerIcon(p: Palette, searchIndex: MutableState<Int>) {
    // The icon is highlighted while a newer match exists, that is, while the index is above 0.
    Icon(Icons.Filled.KeyboardArrowDown, L.t("search.newer"),
        tint = if (searchIndex.value > 0) p.accent else p.text2.copy(alpha = 0.5f))
}

/** Leave select mode and drop the picked set. */
private fun clearSelection(selectMode: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    // Both are cleared together so select mode never stays on with a stale selection.
    selectMode.value = false
    selected.value = emptySet()
}

@Composable
private fun RowScope.CancelLabel(p: Palette) {
    // The label uses the accent colour, like the toolbar icons.
    Text(L.t("cancel"), color = p.accent)
}

/** Hand the picked messages over for forwarding. */
private fun exportSelection(selected: MutableState<Set<String>>, forwarding: MutableState<List<String>>) {
    // The list follows the set's iteration order, and the selection itself is left in place.
    forwarding.value = selected.value.toList()
}

@Composable
private fun ForwardIcon(p: Palette) {
    // The reply icon is drawn under the forward label.
    Icon(Icons.Outlined.Reply, L.t("menu.forward"), tint = p.accent)
}

/*
 * Builds the callbacks and small UI pieces for a peer profile screen. Each factory captures
 * MutableState holders owned by the caller and returns a lambda that changes those flags, logs
 * through Diagnostics, navigates, or calls into Stores. Items picked from the action sheet first
 * close the sheet and then open their own dialog or picker, so that path never leaves both
 * showing. A chat is found from the conversation id when a Conversation is passed, falling back to
 * stores.chat.conversationWith(key). Short-lived feedback, the copied flag and the toast text, is
 * set at once and cleared later by a coroutine in the caller's scope.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.ContactCard
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

// State accessors, click and dismiss handlers, the toast helper and the menu content
// of the peer card.
private fun isCopied(state: MutableState<Boolean>): Boolean = state.value
/**
 * These private get/set pairs only read or write .value. Every open/close flag used by the
 * handlers below goes through them.
 */
private fun setCopied(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getToastText(state: MutableState<String?>): String? = state.value
private fun isActionSheetOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setActionSheetOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isSendContactOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setSendContactOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isDeleteDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDeleteDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isBlockDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setBlockDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isReportDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setReportDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isPhotoViewerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setPhotoViewerOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
// Mobile-number tile state.
private fun isNumberMenuOpen(state: MutableState<Boolean>): Boolean = state.value
/**
 * A tap and a long press on the mobile tile both open this menu; see MobileClick and
 * MobileLongClick.
 */
private fun setNumberMenuOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getSelectedNumber(state: MutableState<String>): String = state.value
/** Show [msg] as the toast, then clear it after 1.8 s unless it has been replaced meanwhile. */
private fun flashToast(scope: CoroutineScope, state: MutableState<String?>, msg: String) {
    // The text is set before the timer starts, so the coroutine compares against this exact msg.
    setToastText(state, msg)
    // The clear depends on the text still matching. With toast "A" at 0 ms and "B" at 1000 ms, A's
    // coroutine wakes at 1800 ms, sees "B" and leaves it. B's coroutine clears it at 2800 ms.
    scope.launch { delay(1800); if (getToastText(state) == msg) setToastText(state, null) }
}

/** Open the ref's chat: if the card was opened from a chat, pop back to it; otherwise navigate into a conversation. */
private fun openChat(from: PeerFrom, nav: NavHostController, stores: Stores, key: String) {
    // The enum name is lowercased, so CHAT logs "chat from=chat".
    Diagnostics.log("peer.tap", "chat from=${from.name.lowercase()}")
    if (from == PeerFrom.CHAT) nav.popBackStack()
    else nav.navigate("chat/" + stores.chat.conversationWith(key))
}

/**
 * popBackStack returns a Boolean, which is dropped so the callback fits () -> Unit.
 */
internal fun BackClick(nav: NavHostController): () -> Unit = { nav.popBackStack() }

/**
 * Because this is a getter, each read builds a new lambda, and L.t runs only when the semantics
 * block is applied.
 */
internal inline val BackDescription: SemanticsPropertyReceiver.() -> Unit get() = { contentDescription = L.t("back") }

internal fun MoreClick(actionSheetOpen: MutableState<Boolean>): () -> Unit = { setActionSheetOpen(actionSheetOpen, true) }

internal inline val MoreDescription: SemanticsPropertyReceiver.() -> Unit get() = { contentDescription = L.t("tg.more") }

internal fun ActionSheetDismiss(actionSheetOpen: MutableState<Boolean>): () -> Unit = { setActionSheetOpen(actionSheetOpen, false) }

/**
 * The sheet is closed before the ref's display name and key are handed to editInPhoneContacts.
 */
internal fun EditClick(ctx: Context, id: PeerRef, key: String, actionSheetOpen: MutableState<Boolean>): () -> Unit = {
    setActionSheetOpen(actionSheetOpen, false)
    Diagnostics.log("peer.tap", "edit")
    editInPhoneContacts(ctx, id.displayName, key)
}

/**
 * This closes the sheet, opens the send-contact picker, then logs. ContactTargetSelected later
 * closes the picker.
 */
internal fun SendContactClick(actionSheetOpen: MutableState<Boolean>, sendContactOpen: MutableState<Boolean>): () -> Unit = {
    setActionSheetOpen(actionSheetOpen, false)
    setSendContactOpen(sendContactOpen, true)
    Diagnostics.log("peer.tap", "sendContact")
}

/**
 * Delete and Block only switch flags and log nothing, unlike Report.
 */
internal fun DeleteClick(actionSheetOpen: MutableState<Boolean>, deleteOpen: MutableState<Boolean>): () -> Unit = { setActionSheetOpen(actionSheetOpen, false); setDeleteDialogOpen(deleteOpen, true) }

internal fun BlockClick(actionSheetOpen: MutableState<Boolean>, blockOpen: MutableState<Boolean>): () -> Unit = { setActionSheetOpen(actionSheetOpen, false); setBlockDialogOpen(blockOpen, true) }

internal fun ReportClick(actionSheetOpen: MutableState<Boolean>, reportOpen: MutableState<Boolean>): () -> Unit = {
    setActionSheetOpen(actionSheetOpen, false)
    setReportDialogOpen(reportOpen, true)
    Diagnostics.log("peer.tap", "report")
}

internal fun PhotoViewerDismiss(photoOpen: MutableState<Boolean>): () -> Unit = { setPhotoViewerOpen(photoOpen, false) }

/**
 * This opens the viewer and logs "open peer" under "profile.photo". PhotoViewerDismiss closes it.
 */
internal fun AvatarClick(photoOpen: MutableState<Boolean>): () -> Unit = { setPhotoViewerOpen(photoOpen, true); Diagnostics.log("profile.photo", "open peer") }

internal inline val AvatarDescription: SemanticsPropertyReceiver.() -> Unit get() = { contentDescription = L.t("profile.photo") }

internal fun MessageClick(from: PeerFrom, nav: NavHostController, stores: Stores, key: String): () -> Unit = { openChat(from, nav, stores, key) }

/**
 * The switch value is inverted before setMuted. on = true passes false and logs "off"; on = false
 * passes true and logs "on". The conversation id comes from conv when it is non-null, otherwise
 * from conversationWith(key).
 */
internal fun MuteToggle(conv: Conversation?, stores: Stores, key: String): (Boolean) -> Unit = { on -> stores.chat.setMuted(!on, conv?.conversationId ?: stores.chat.conversationWith(key)); Diagnostics.log("peer.mute", if (on) "off" else "on") }

/**
 * Audio and video calls differ only in MediaType and log detail. Both use key as the call target.
 */
internal fun CallClick(stores: Stores, key: String): () -> Unit = { Diagnostics.log("peer.tap", "call"); stores.startCall(key, MediaType.AUDIO) }

internal fun VideoClick(stores: Stores, key: String): () -> Unit = { Diagnostics.log("peer.tap", "video"); stores.startCall(key, MediaType.VIDEO) }

/**
 * A conversation id of 42 gives the route "chat/42?search=true".
 */
internal fun SearchClick(nav: NavHostController, conv: Conversation?, stores: Stores, key: String): () -> Unit = {
    // Open this ref's chat straight into its search bar.
    Diagnostics.log("peer.tap", "search")
    nav.navigate("chat/${conv?.conversationId ?: stores.chat.conversationWith(key)}?search=true")
}

internal fun MobileClick(numberMenuOpen: MutableState<Boolean>): () -> Unit = { setNumberMenuOpen(numberMenuOpen, true) }

internal fun MobileLongClick(numberMenuOpen: MutableState<Boolean>): () -> Unit = { setNumberMenuOpen(numberMenuOpen, true) }

/**
 * The label is L.t("tg.mobile"), a space, then key, so screen readers hear the number itself.
 */
internal fun MobileDescription(key: String): SemanticsPropertyReceiver.() -> Unit = { contentDescription = L.t("tg.mobile") + " " + key }

/**
 * The copy item is always shown, and the second item depends on both block flags. Each item closes
 * the menu as its first step.
 */
internal fun MobileMenuContent(
    manager: ClipboardManager,
    number: String,
    scope: CoroutineScope,
    hasBlocked: Boolean,
    hasWeBlocked: Boolean,
    stores: Stores,
    key: String,
    numberMenuOpen: MutableState<Boolean>,
    copied: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text(L.t("peer.copyNumber")) },
        onClick = { onCopyNumber(manager, number, scope, numberMenuOpen, copied) },
        leadingIcon = { Icon(Icons.Filled.ContentCopy, null) },
    )
    if (!hasBlocked && !hasWeBlocked) {
        // Calling from the menu is offered only while neither side has blocked the other.
        DropdownMenuItem(
            text = { Text(L.t("peer.copyNumber")) },
            onClick = { onCallFromMenu(stores, key, numberMenuOpen) },
            leadingIcon = { Icon(Icons.Filled.Call, null) },
        )
    }
}

internal fun MobileMenuDismiss(numberMenuOpen: MutableState<Boolean>): () -> Unit = { setNumberMenuOpen(numberMenuOpen, false) }

internal fun onCopyNumber(
    manager: ClipboardManager,
    s: String,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
) {
    // The menu is closed before the clipboard write, so it is already dismissed when the copied
    // feedback appears.
    setNumberMenuOpen(state, false)
    manager.setText(AnnotatedString(s))
    setCopied(state1, true)
    // This reset does not check for newer copies. If copies happen at 0 and 1000 ms, the first
    // coroutine clears the flag at 1600 ms, not 2600 ms.
    scope.launch { resetCopiedFlag(state1) }
}

/**
 * This is a suspend function, so it must run inside a coroutine. If that scope is cancelled during
 * the delay, the flag stays true.
 */
internal suspend fun resetCopiedFlag(state: MutableState<Boolean>) {
    delay(1600)
    setCopied(state, false)
}

/**
 * The menu is closed first, then an audio call to s is started.
 */
internal fun onCallFromMenu(stores: Stores, s: String, state: MutableState<Boolean>) {
    setNumberMenuOpen(state, false)
    stores.startCall(s, MediaType.AUDIO)
}

internal fun SendContactDismiss(sendContactOpen: MutableState<Boolean>): () -> Unit = { setSendContactOpen(sendContactOpen, false) }

/**
 * The picker is always closed. When phoneE164 is null, nothing is sent, logged or shown.
 */
internal fun ContactTargetSelected(
    id: PeerRef,
    sendContactOpen: MutableState<Boolean>,
    stores: Stores,
    scope: CoroutineScope,
    toast: MutableState<String?>,
): (String) -> Unit = { target ->
    setSendContactOpen(sendContactOpen, false)
    // Send a contact card for this ref to the chosen chat, only if the ref has a phone number.
    id.phoneE164?.let { phone ->
        stores.chat.sendContact(ContactCard(id.displayName, phone, id.userId), target)
        // The log and the toast happen only inside let, after sendContact returns.
        Diagnostics.log("peer.sendContact", "sent")
        // flashToast shows the text for 1.8 s, so a quick second send replaces the first toast
        // rather than being cleared by it.
        flashToast(scope, toast, L.t("peer.contactSent"))
    }
}

internal fun ReportDismiss(reportOpen: MutableState<Boolean>): () -> Unit = { setReportDialogOpen(reportOpen, false) }

internal fun DeleteDismiss(deleteOpen: MutableState<Boolean>): () -> Unit = { setDeleteDialogOpen(deleteOpen, false) }

/**
 * The title is formatted by L.f with the ref's display name as its argument.
 */
@Composable
internal fun DeleteConfirmTitle(ref: PeerRef) { Text(L.f("conv.deleteTitle", ref.displayName)) }

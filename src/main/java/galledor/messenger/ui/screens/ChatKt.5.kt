/*
 * Chat screen helpers: small actions that close the menu, dialogs and sheets, and composables that
 * build the block, delete-conversation and attachment dialogs. Every piece of state is a
 * MutableState passed in by the caller, and these functions change it only through the matching
 * set helpers. Blocking runs in a coroutine on the caller's scope and reports progress through
 * flags. Deleting removes the conversation before leaving the screen. Forwarding and sharing act
 * on the message ids the user has selected.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

/**
 * Closes the menu, then passes only the message id to jumpToPinned. It then looks the id up in the
 * loaded messages. If the message is third in the list, jumpIndex becomes 2. If the message is not
 * loaded, the index is -1 and jumpIndex keeps its old value.
 */
private fun jumpToMessageAndSelect(
    menuOpen: MutableState<Boolean>, enabled: Boolean, messageIndex: Map<String, Int>, context: Context,
    loadingState: MutableState<Boolean>, showSearch: Boolean, scope: CoroutineScope,
    loadedIndex: HashMap<String, Int>, currentIndex: Int, listState: LazyListState,
    highlightId: MutableState<String?>, messages: State<List<Message>>, jumpIndex: MutableState<Int>,
    message: Message
) {
    setMenuOpen(menuOpen, false)
    jumpToPinned(
        enabled, messageIndex, context, loadingState, showSearch, scope,
        loadedIndex, currentIndex, listState, highlightId, message.messageId
    )
    // Remember the position of the message in the loaded list, if it is there
    messagesOf(messages).indexOfFirst { it.messageId == message.messageId }.takeIf { it >= 0 }
        ?.let { setJumpIndex(jumpIndex, it) }
}

private fun closeSelection(menuOpen: MutableState<Boolean>) { setMenuOpen(menuOpen, false) }

private fun clearPendingMessage(pendingMessage: MutableState<Message?>) { setPendingMessage(pendingMessage, null) }

private fun hideSheet(cancelDialogOpen: MutableState<Boolean>) { setCancelDialogOpen(cancelDialogOpen, false) }

@Composable
private fun BlockDialogTitle(ref: PeerRef) {
    Text(text = L.f("block.unTitle", ref.displayName))
}

@Composable
private fun BlockConfirmButton(
    scope: CoroutineScope,
    stores: Stores,
    ref: PeerRef,
    cancelDialogOpen: MutableState<Boolean>,
    blockInProgress: MutableState<Boolean>,
    draft: MutableState<String?>
) {
    // The click closes the dialog, sets the in-progress flag and clears draft before the coroutine
    // starts. This way an old value from an earlier attempt is gone while the new one runs.
    TextButton(
        onClick = {
            setCancelDialogOpen(cancelDialogOpen, false)
            setBlockInProgress(blockInProgress, true)
            setDraft(draft, null)
            scope.launch {
                try {
                    stores.blockPeerAndStopUploads(ref.canonicalPeer)
                } catch (e: Exception) {
                    // On failure, the exception's message, which may be null, is written into
                    // draft.
                    setDraft(draft, e.message)
                } finally {
                    // The finally block clears the flag after success, after failure and after
                    // cancellation, so the in-progress state can never stay set.
                    setBlockInProgress(blockInProgress, false)
                }
            }
        }
    ) { Text(text = L.t("block.unConfirm")) }
}

@Composable
private fun CancelButton(cancelDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { setCancelDialogOpen(cancelDialogOpen, false) }) {
        Text(text = L.t("common.cancel"))
    }
}

private fun dismissDeleteDialog(deleteDialogOpen: MutableState<Boolean>) { setDeleteDialogOpen(deleteDialogOpen, false) }

@Composable
private fun DeleteConversationTitle(ref: PeerRef) {
    Text(text = L.f("conv.deleteTitle", ref.displayName))
}

@Composable
private fun DeleteConversationButton(
    stores: Stores,
    peerId: String,
    navController: NavHostController,
    deleteDialogOpen: MutableState<Boolean>,
    palette: Palette
) {
    // The order matters here: the conversation is deleted and the dialog closed first, and only
    // then is this chat screen popped from the back stack.
    TextButton(
        onClick = {
            stores.chat.deleteConversation(peerId)
            setDeleteDialogOpen(deleteDialogOpen, false)
            navController.popBackStack()
        }
    ) { DeleteConfirmLabel(palette) }
}

/**
 * Declared on RowScope because it is called inside the content lambda of TextButton, which is a
 * RowScope.
 */
@Composable
private fun RowScope.DeleteConfirmLabel(palette: Palette) {
    Text(text = L.t("conv.deleteConfirm"), color = palette.error)
}

@Composable
private fun DismissButton(deleteDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteDialogOpen(deleteDialogOpen, false) }) {
        Text(text = L.t("common.cancel"))
    }
}

private fun clearForwardList(selectedList: MutableState<List<String>?>) { setSelectedList(selectedList, null) }

/**
 * The shared messages keep the order of messages, not the order of selection. With messages [a, b,
 * c] and selection [c, a], the result is [a, c]. Ids with no loaded message are skipped.
 */
private fun shareSelected(context: Context, messages: List<Message>, selectedIds: List<String>) {
    shareMessages(context, messages.filter { it.messageId in selectedIds })
}

private fun forwardSelected(
    stores: Stores,
    ids: List<String>,
    selectedList: MutableState<List<String>?>,
    forwardDialogOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    target: String
) {
    // After forwarding, all three selection states are reset: selectedList is set to null, the
    // dialog is closed and selectedIds is set to an empty set.
    stores.forwardAndOpen(ids, target, "chat")
    setSelectedList(selectedList, null)
    setForwardDialogOpen(forwardDialogOpen, false)
    setSelectedIds(selectedIds, setOf())
}

/**
 * Empties the pending attachments before closing the sheet.
 */
private fun resetAttachments(attachments: MutableState<List<LocalFile>>, attachSheetOpen: MutableState<Boolean>) {
    setAttachments(attachments, listOf())
    setAttachSheetOpen(attachSheetOpen, false)
}

@Composable
private fun GalleryAttachLabel(attachments: MutableState<List<LocalFile>>) {
    // Appends a middle dot and the attachment count to the label. With three files the label ends
    // in " · 3".
    Text(text = L.t("attach.gallery") + " \u00b7 " + getAttachments(attachments).size)
}

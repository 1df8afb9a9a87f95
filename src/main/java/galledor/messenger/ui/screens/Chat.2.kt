/*
 * Helpers for the chat screen that work by writing into the MutableState holders the caller passes
 * in, rather than by returning values. handleMenu closes the message menu, then dispatches the
 * chosen action. Some actions run straight away. Others only store a target message or id list for
 * the screen to read. Pinning and editing launch coroutines on the given scope and report failures
 * through pinError or notifyUser. The search helpers reset the match index whenever the query
 * changes or is cleared.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.EditError
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PinScope
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG
import galledor.messenger.ui.UIClock

/** Pins or unpins [m]; on failure shows the error message (or a generic one) in [pinError]. */
private fun runPin(
    scope: CoroutineScope,
    stores: Stores,
    pinIndex: MutableState<Int>,
    pinHiddenFor: MutableState<List<String>?>,
    pinError: MutableState<String?>,
    m: Message,
    pin: Boolean,
    forBoth: Boolean,
) {
    // The store call runs in a coroutine on scope, so runPin returns at once. The state below
    // changes only after the call finishes or throws.
    scope.launch {
        try {
            if (pin) {
                stores.chat.pin(m.messageId, forBoth)
            } else {
                stores.chat.unpin(m.messageId, forBoth)
            }
            Diagnostics.log(if (pin) "chat.pin" else "chat.unpin", if (forBoth) "both" else "mine")
            // Only a successful pin resets pinIndex to 0 and clears pinHiddenFor. An unpin leaves
            // both untouched.
            if (pin) {
                pinIndex.value = 0
                pinHiddenFor.value = null
            }
        } catch (e: Exception) {
            // The exception's own message is shown only when it is non-blank and the exception is
            // not an UnsupportedOperationException. Otherwise the pin.failed or unpin.failed text
            // is used; for example, IllegalStateException("") falls back to the generic text.
            pinError.value = e.message?.takeIf { it.isNotBlank() && e !is UnsupportedOperationException }
                ?: L.t(if (pin) "pin.failed" else "unpin.failed")
            Diagnostics.log(if (pin) "chat.pin.error" else "chat.unpin.error", e.javaClass.simpleName)
        }
    }
}

/**
 * Leaves search mode, logging how many matches the last query had, and clears the query and the
 * match index.
 */
private fun closeSearch(
    matches: List<String>,
    searching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchMatch: MutableState<Int>,
) {
    Diagnostics.log("chat.search.close", "matches=${matches.size}")
    searching.value = false
    searchQuery.value = ""
    searchMatch.value = 0
}

/** Own, non-empty text message that is not failed, not a missed call and still inside the edit window. */
private fun editable(limits: State<MessageLimits>, m: Message): Boolean =
    m.fromMe &&
        !m.text.isNullOrEmpty() &&
        m.status != MessageStatus.FAILED &&
        m.kind != MessageKind.CALL_MISSED &&
        UIClock.now().time - m.sentAt.time < limits.value.editWindowSeconds * 1000L

/**
 * Requires the message to have left SENDING, while editPending holds only during SENDING, so the
 * two never both hold. The window check in editable is strict: with editWindowSeconds = 60, a
 * message sent 59,999 ms ago passes and one sent 60,000 ms ago does not.
 */
private fun canEdit(limits: State<MessageLimits>, m: Message): Boolean =
    editable(limits, m) && m.status != MessageStatus.SENDING

private fun editPending(limits: State<MessageLimits>, m: Message): Boolean =
    editable(limits, m) && m.status == MessageStatus.SENDING

private fun submitEdit(
    scope: CoroutineScope,
    editing: MutableState<Message?>,
    text: MutableState<String>,
    stores: Stores,
    ctx: Context,
) {
    // Returns without effect when nothing is being edited or the trimmed draft is empty, so an
    // edit can never blank a message.
    val m = editing.value ?: return
    val t = text.value.trim()
    if (t.isEmpty()) return
    // Unchanged text: just leave edit mode.
    if (t == m.text) {
        editing.value = null
        text.value = ""
        return
    }
    scope.launch {
        try {
            // Edit mode and the draft are cleared only after the store accepts the edit. On any
            // failure both are kept, so the draft stays in the input.
            stores.chat.edit(m.messageId, t)
            Diagnostics.log("chat.edit", "ok len=${t.length}")
            editing.value = null
            text.value = ""
        } catch (e: EditError) {
            // EditError is caught before the general Exception so that each case gets its own
            // text. NotAllowed shares the generic edit.failed text with unexpected errors.
            Diagnostics.log("chat.edit", "error=${e.javaClass.simpleName}")
            notifyUser(
                ctx,
                L.t(
                    when (e) {
                        EditError.Expired -> "edit.expired"
                        EditError.Unsupported -> "edit.unsupported"
                        EditError.NotAllowed -> "edit.failed"
                    }
                ),
            )
        } catch (e: Exception) {
            Diagnostics.log("chat.edit", "error=${e.javaClass.simpleName}")
            notifyUser(ctx, L.t("edit.failed"))
        }
    }
}

private fun handleMenu(
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    clipboard: ClipboardManager,
    stores: Stores,
    menuTarget: MutableState<Message?>,
    replyTo: MutableState<Message?>,
    editing: MutableState<Message?>,
    text: MutableState<String>,
    forwardIds: MutableState<List<String>?>,
    pendingSave: MutableState<Message?>,
    audioPlayer: AudioPlayerStore,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    reportTarget: MutableState<Message?>,
    pinTarget: MutableState<Message?>,
    scope: CoroutineScope,
    pinIndex: MutableState<Int>,
    pinHiddenFor: MutableState<List<String>?>,
    pinError: MutableState<String?>,
    action: MenuAction,
    m: Message,
) {
    // The menu target is cleared first, whatever the action.
    menuTarget.value = null
    when (action) {
        MenuAction.REPLY -> replyTo.value = m
        MenuAction.EDIT -> {
            // Entering edit mode drops any pending reply and loads the current text into the
            // input. submitEdit later compares the trimmed draft with this text.
            editing.value = m
            replyTo.value = null
            text.value = m.text ?: ""
            Diagnostics.log("chat.edit", "start")
        }
        // Forwarding from the menu always uses a one-element id list.
        MenuAction.FORWARD -> forwardIds.value = listOf(m.messageId)
        MenuAction.SHARE -> shareMessage(context, m)
        MenuAction.SAVE -> {
            // Up to Android 9 writing to shared storage needs the runtime permission first.
            if (Build.VERSION.SDK_INT <= 28 &&
                ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The message is stored in pendingSave so that it is still known when the
                // permission result arrives.
                pendingSave.value = m
                storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE")
            } else {
                saveMessage(context, m)
            }
        }
        MenuAction.COPY -> {
            // Text is copied first. For a contact message the copy is the name and the E.164
            // number separated by a space, e.g. "N +10000000000". With neither, an empty string is
            // copied.
            val copied = m.text ?: m.contact?.let { "${it.name} ${it.phoneE164}" } ?: ""
            clipboard.setText(AnnotatedString(copied))
        }
        // The callback given to toggle pauses the shared audio player. The live call state is
        // passed along with the text.
        MenuAction.SPEAK -> stores.speech.toggle(m.messageId, m.text ?: "", stores.callLive.value) {
            audioPlayer.pauseShared()
        }
        MenuAction.SELECT -> {
            // Selection mode starts with the pressed message as the only selected id.
            selecting.value = true
            selectedIds.value = setOf(m.messageId)
        }
        MenuAction.REPORT -> reportTarget.value = m
        MenuAction.PIN -> pinTarget.value = m
        MenuAction.UNPIN -> {
            // A pin shared by both sides needs the scope dialog; a private one is removed directly.
            if (m.pinScope == PinScope.BOTH) {
                pinTarget.value = m
            } else {
                runPin(scope, stores, pinIndex, pinHiddenFor, pinError, m, pin = false, forBoth = false)
            }
        }
        // Deletion is requested directly, with no confirmation step in this path.
        MenuAction.DELETE -> stores.chat.delete(listOf(m.messageId))
    }
}

/** Search field input: a new query restarts at the first match. */
private fun updateSearchQuery(searchQuery: MutableState<String>, searchMatch: MutableState<Int>, query: String) {
    searchQuery.value = query
    searchMatch.value = 0
}

/** Search field decoration: shows the prompt while the query is empty. */
@Composable
private fun SearchFieldDecoration(
    palette: Palette,
    searchQuery: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box {
        // The prompt is drawn first, so the inner field is laid over it inside the Box.
        if (searchQuery.value.isEmpty()) {
            Text(L.t("chat.searchPrompt"), color = TG.secondary(palette), fontSize = 17.sp)
        }
        inner()
    }
}

/**
 * Same reset as a new empty query, but unlike closeSearch it leaves search mode on.
 */
private fun clearSearchQuery(searchQuery: MutableState<String>, searchMatch: MutableState<Int>) {
    searchQuery.value = ""
    searchMatch.value = 0
}

private fun navigateBack(navController: NavHostController) {
    // The tap is logged before the pop, and the result of popBackStack is ignored.
    Diagnostics.log("chat.tap", "back")
    navController.popBackStack()
}

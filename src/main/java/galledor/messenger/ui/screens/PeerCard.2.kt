/*
 * Builds the peer detail screen for one peer of one account, with dialogs for deleting the
 * conversation and toggling the block. PeerCardScreen reads a contact snapshot and derives a
 * PeerRef from it. It builds a PeerCardViewModel, collects its state, and mirrors the view model's
 * desiredState into a local state whose non-null value marks the peer as blocked. That local
 * state, the dialog flags and the stores are handed to the overflow menu and to transportSection,
 * so any of them can open the shared block dialog. The small label and text helpers at the end
 * pick strings and colours from the blocked flag.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.util.Locale
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

/**
 * Where the screen was opened from; it decides where the back stack goes after the conversation is
 * deleted.
 */
private enum class PeerFrom { CHAT, MESSAGE }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerCardScreen(accountId: String, peerId: String, from: String, controller: NavHostController) {
    val stores = LocalStores.current
    val palette = LocalPalette.current
    // Only the exact string "chat" maps to CHAT; any other value, including an empty one, is
    // treated as MESSAGE.
    val fromMode = if (from == "chat") PeerFrom.CHAT else PeerFrom.MESSAGE

    // Read once per peerId, so changes to the contact after the screen opens are not seen until
    // peerId changes.
    val contact = remember(peerId) { stores.contacts.snapshot(peerId) }
    // Alias, topic filter and realtime are copied only when the contact's dialog is "open" or
    // "secret". A null contact or any other dialog gives a bare ref with a null alias, an empty
    // topic filter and realtime false.
    val peerRef = remember(peerId, contact) {
        if (listOf("open", "secret").contains(contact?.dialog)) {
            PeerRef(peerId, contact?.alias, contact?.topicFilter, contact?.realtime ?: false)
        } else {
            PeerRef(peerId, null, "", false)
        }
    }
    // Looked up once per peerId and may be null, in which case confirming delete only closes the
    // dialog and navigates.
    val conversation = remember(peerId) { stores.chat.findActiveConversation(peerId) }
    // Rebuilt only when peerId or accountId changes, so it keeps the peerRef from the composition
    // that created it.
    val vm = remember(peerId, accountId) {
        PeerCardViewModel(
            accountId,
            peerId,
            peerRef,
            stores.keyStore,
            stores.keep,
            stores.transport,
            stores.contacts
        )
    }
    val remote by remember(vm) { vm.state }.collectAsState()
    val desired = remote.desiredState
    // The local block state starts from the first desired value and is also changed by the
    // overflow menu. Null means not blocked, as the Avatar call below shows.
    val state = remember { mutableStateOf(desired) }
    // Copies a new desiredState in only when it differs, so a local change stays until the view
    // model reports a different value.
    LaunchedEffect(desired) { if (desired != state.value) state.value = desired }
    // Runs on first composition and again each time the local state changes, sending a
    // ContactMutation for peerRef.peerAddress.
    LaunchedEffect(state.value) {
        stores.contacts.applyRemote(peerRef.peerAddress, if (state.value != null) ContactMutation.block() else ContactMutation.unblock().copy(error = remote.error))
    }

    // Looked up again for each peerId; setting it to null hides the tip row for the rest of this
    // composition.
    var tip by remember(peerId) { mutableStateOf(stores.tipStore.show(PeerCardViewModel.Companion.TIP_KEY, PeerCardViewModel.Companion.BLOCK_TIP)) }

    val deleteShown = remember(peerId) { mutableStateOf(false) }
    val blockShown = remember(peerId) { mutableStateOf(false) }
    // Not keyed on peerId, unlike the two dialog flags above; it is reset before each block
    // attempt.
    val blockError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(peerId) {
        // Only the fingerprint tail of peerId goes into the log, together with the lowercase
        // origin, for example "from=chat".
        Diagnostics.log("peer.open", "from=" + fromMode.name.lowercase(Locale.ROOT) + " tail=" + toFingerprintTail(peerId))
        vm.load()
    }

    val snack = remember { SnackbarHostState() }
    // A new error cancels any snackbar still showing and starts again. clearError runs only after
    // showSnackbar returns.
    LaunchedEffect(remote.error) {
        remote.error?.let {
            snack.showSnackbar(it)
            vm.clearError()
        }
    }
    // Both dialogs sit in the top bar's actions slot, next to the overflow menu that sets their
    // flags.
    Scaffold(snackbarHost = { SnackbarHost(snack) }, topBar = {
        TopAppBar(title = { Text(L.t("peer.title")) }, navigationIcon = { IconButton(onClick = { navBack(controller) }, content = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, L.t("common.back")) }) }, actions = {
            PeerOverflowMenu(fromMode, contact, peerRef, peerId, accountId, state.value, stores, deleteShown, state, blockShown, blockError, controller)
            if (deleteShown.value) {
                AlertDialog(
                    onDismissRequest = { deleteShown.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            if (conversation != null) {
                                // Deletion goes by the conversation's id, not the peer id.
                                stores.chat.deleteConversation(conversation.conversationId)
                            }
                            deleteShown.value = false
                            Diagnostics.log("peer.deleteConversation", "from=" + fromMode.name.lowercase(Locale.ROOT))
                            // Opened from a chat: return to the tabs instead of the deleted chat
                            if (fromMode == PeerFrom.CHAT) {
                                // The false argument keeps the "tabs" entry and pops everything
                                // above it.
                                controller.popBackStack("tabs", false)
                            } else {
                                // Opened from a message: pops only this card.
                                controller.popBackStack()
                            }
                        }, content = { deleteConfirmLabel(palette) })
                    },
                    dismissButton = {
                        TextButton(onClick = { deleteShown.value = false }, content = { Text(L.t("common.cancel")) })
                    }
                )
            }
            if (blockShown.value) {
                // Captured when the dialog is composed, so confirming toggles relative to the
                // state shown in the dialog.
                val blocked = state.value != null
                AlertDialog(
                    onDismissRequest = { blockShown.value = false },
                    title = { blockTitle(blocked, peerRef) },
                    text = { blockBody(blocked) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                blockShown.value = false
                                blockError.value = null
                                scope.launch {
                                    // Asks for the opposite of the shown state. A thrown error is
                                    // turned into blockError's message rather than crashing the
                                    // coroutine.
                                    runCatching { stores.contacts.setBlocked(peerId, !blocked) }
                                        .onFailure { blockError.value = it.message }
                                }
                            },
                            modifier = Modifier.testTag("peer.block.confirm"),
                            content = { blockConfirmLabel(blocked, palette) }
                        )
                    },
                    dismissButton = {
                        TextButton(onClick = { blockShown.value = false }, content = { Text(L.t("common.cancel")) })
                    }
                )
            }
        })
    }) { v ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(v)
        ) {
            // The whole card scrolls, so the long transport section stays reachable on small
            // screens.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                Avatar(peerId, size = 84.dp, isBlocked = state.value != null)
                Spacer(
                    Modifier
                        .height(12.dp)
                        .width(408.dp)
                )
                // The raw peer id is shown as-is in monospace, centred under the avatar.
                Text(peerId, color = palette.mono, fontFamily = FontFamily.Monospace, modifier = Modifier.align(Alignment.CenterHorizontally))
                if (tip != null) {
                    Spacer(
                        Modifier
                            .height(
                                12.dp
                            )
                            .width(408.dp)
                    )
                    // The dismiss callback clears the local tip, so the row disappears without
                    // waiting for the tip store.
                    tipRow(tip, { tip = null }, stores, PeerCardViewModel.TIP_KEY, palette)
                }
                Spacer(
                    Modifier
                        .height(
                            16.dp
                        )
                        .width(408.dp)
                )
                transportSection(state.value, peerId, stores, controller, blockShown)
            }
        }
    }
}

/**
 * Lays out the per-peer transport and settings controls. Its block button only opens the
 * confirmation dialog owned by PeerCardScreen, through the shared blockShown flag.
 */
@Composable
private fun transportSection(
    blocked: BlockReasonIn?,
    peerId: String,
    stores: Stores,
    controller: NavHostController,
    blockShown: MutableState<Boolean>
) {
    val palette = LocalPalette.current
    val cur = stores.transport.current()
    // A separate snapshot from the one in PeerCardScreen, also read once per peerId.
    val contact = remember(peerId) { stores.contacts.snapshot(peerId) }
    // Secret when the contact's dialog is "secret", or else when the transport's current
    // credential is a Secret one. An Open credential with a non-secret dialog gives false.
    val isSecret = contact?.dialog == "secret" || when (cur) {
        is Credential.Secret -> true
        is Credential.Open -> false
    }
    // Runs the action only when the flag is exactly true. For false or null it navigates to the
    // handshake connect route for this peer, marked as coming from the peer card.
    val toggle = { v: Boolean?, action: () -> Unit ->
        if (v == true) action.invoke() else controller.navigate("handshake/connect?peer=$peerId&from=peer")
    }
    abEntryRow(isSecret, peerId, contact, controller, stores)

    TextButton(onClick = { stores.peerCardTaps.tap(stores.preferences, peerId) }, modifier = Modifier.fillMaxWidth(), content = { tapToFireLabel(toggle) })

    Spacer(Modifier.height(8.dp))

    fireOnReconnectRow(stores, peerId)

    Spacer(Modifier.height(8.dp))
    // Starts from the stored value, or an empty string when none is stored. Edits only update this
    // local state.
    val clearMailboxField = remember(peerId) { mutableStateOf(stores.clearMailboxStore.peek(peerId) ?: "") }
    OutlinedTextField(value = clearMailboxField.value, onValueChange = { clearMailboxField.value = it }, singleLine = true, label = { Text(L.t("peer.secretClear.viaClear")) }, supportingText = { Text(L.t("peer.secretClear.viaClear.help")) }, modifier = Modifier.fillMaxWidth())
    // CONFIRM is the default when no strategy is stored for the peer.
    val currentStrategy = remember(peerId) { mutableStateOf(stores.sendOversizedStrategyStore.peek(peerId) ?: SendOversizedStrategy.CONFIRM) }
    sendOversizedRow(stores, currentStrategy, { strategy -> onSetSendOversizedStrategy(peerId, strategy) }, palette)

    Spacer(Modifier.height(16.dp))

    TextButton(onClick = { controller.navigate("address/detail?peer=$peerId&from=peer") }, modifier = Modifier.fillMaxWidth(), content = { addressDetailsLabel() })

    Spacer(Modifier.height(8.dp))

    exportPeerRow(stores, peerId)

    Spacer(Modifier.height(16.dp))

    walletEntryRow(peerId, contact, stores, controller)

    Spacer(Modifier.height(8.dp))

    val blocked2 = blocked != null
    // Accent colour when the peer is blocked and error colour otherwise, matching the confirm
    // label in the dialog.
    TextButton(onClick = { blockShown.value = true }, colors = ButtonDefaults.textButtonColors(contentColor = if (blocked2) palette.accent else palette.error), content = { blockUnblockLabel() })
}

@Composable
private fun RowScope.deleteConfirmLabel(palette: Palette) {
    Text(L.t("conv.deleteConfirm"), color = palette.error)
}

@Composable
private fun blockTitle(blocked: Boolean, ref: PeerRef) {
    // A blocked peer gets the unblock title; both titles are formatted with the ref's displayName.
    Text(L.f(if (blocked) "block.unTitle" else "block.title", ref.displayName))
}

@Composable
private fun blockBody(blocked: Boolean) {
    Text(L.t(when {
        blocked -> "block.unBody"
        else -> "block.body"
    }))
}

@Composable
private fun RowScope.blockConfirmLabel(blocked: Boolean, palette: Palette) {
    Text(L.t(when {
        blocked -> "peer.unblock"
        else -> "peer.block"
    }), color = if (blocked) palette.accent else palette.error)
}

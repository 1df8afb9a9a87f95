/*
 * The blocked-people screen: everyone the user blocked among contacts and chat peers, each with an
 * unblock action behind a confirmation. Unblocking goes through unblockPeer; while it runs the
 * rows are inert, and a failure opens a dialog that offers to retry. blockedPeople is also what
 * the settings row counts.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Card
import galledor.messenger.ui.HintCard
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG

/** Заблокированные среди контактов и собеседников, без повторов. */
@Composable
internal fun blockedPeople(stores: Stores): List<PeerRef> {
    // collectAsState ties the caller's recomposition to both flows, so the returned list is
    // rebuilt whenever contacts or conversations emit.
    val contacts by stores.contacts.collectAsState()
    val conversations by stores.conversations.collectAsState()
    // The blocked filter runs before distinctBy, and contacts come first, so a contact copy wins
    // over a chat-peer copy only when both are blocked; e.g. contacts [A blocked, B] and chat
    // peers [A blocked, C blocked] give [A (contact copy), C].
    return (contacts + conversations.map { it.peer }).filter { it.blocked }.distinctBy { it.userId }
}

@Composable
fun BlockedPeopleScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Recomputed from the stores on every recomposition, so a successful unblock drops the row
    // here without this screen editing any list itself.
    val blocked = blockedPeople(stores)
    // Кого разблокировать — после подтверждения; он же повторяется после сбоя.
    val target = remember { mutableStateOf<PeerRef?>(null) }
    // Only opens the confirmation dialog; closing it leaves target set, so the failure dialog and
    // its retry still know the peer.
    val confirm = remember { mutableStateOf(false) }
    // A non-null message shows the failure dialog; unblockPeer gets this state to write into.
    val unblockError = remember { mutableStateOf<String?>(null) }
    // unblockPeer gets this state too; while it is true every row's unblock button is disabled, so
    // a second request cannot start alongside the first.
    val unblockBusy = remember { mutableStateOf(false) }
    // The old error is cleared first so the failure dialog closes as soon as a retry begins, and
    // busy is set before launching so the buttons go inert right away. The coroutine lives in the
    // composition's scope and ends if the screen leaves.
    val unblock = { peer: PeerRef ->
        unblockError.value = null
        unblockBusy.value = true
        scope.launch { unblockPeer(stores, peer, unblockError, unblockBusy) }
    }

    Column(Modifier.fillMaxSize().background(p.bg)) {
        ScreenHeader(L.t("blocked.title"), onBack = { nav.popBackStack() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The hint card below is shown in both branches.
            if (blocked.isEmpty()) {
                Text(L.t("blocked.empty"), color = p.text2, fontSize = 17.sp, modifier = Modifier.testTag("blocked.empty"))
            } else Card(p) {
                blocked.forEachIndexed { i, peer ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("blocked.row.${peer.userId}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarView(peer, TG.smallAvatar)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            peer.displayName, color = p.text, fontSize = 17.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                        )
                        // A tap only records the peer and opens the confirmation; nothing is
                        // unblocked until the dialog is confirmed.
                        TextButton(
                            onClick = { target.value = peer; confirm.value = true },
                            enabled = !unblockBusy.value,
                            modifier = Modifier.testTag("blocked.unblock.${peer.userId}"),
                        ) { Text(L.t("peer.unblock"), color = p.accent) }
                    }
                    // Separators go only between rows: with 3 rows, i = 0 and 1 get one and the
                    // last gets none.
                    if (i < blocked.size - 1) TGSeparator(TG.textColumn)
                }
            }
            HintCard(p, L.t("blocked.hint"))
        }
    }

    // Read once so the confirmation and the failure dialog both act on the same peer.
    val peer = target.value
    // Confirming closes this dialog before calling unblock; dismissing only closes it and does not
    // start a request.
    if (confirm.value && peer != null) AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text(L.f("block.unTitle", peer.displayName)) },
        text = { Text(L.t("block.unBody")) },
        confirmButton = {
            TextButton(onClick = { confirm.value = false; unblock(peer) }, modifier = Modifier.testTag("blocked.confirm")) {
                Text(L.t("peer.unblock"))
            }
        },
        dismissButton = { TextButton(onClick = { confirm.value = false }, content = ComposableSingletonsBlockedPeople.cancelText) },
    )
    val error = unblockError.value
    // Retry reuses the same peer; unblock clears the error, so this dialog hides while the new
    // attempt runs and reappears only if it fails again.
    if (error != null && peer != null) AlertDialog(
        onDismissRequest = { unblockError.value = null },
        title = { Text(L.t("blocked.failed")) },
        text = { Text(error) },
        confirmButton = {
            TextButton(onClick = { unblock(peer) }, modifier = Modifier.testTag("blocked.retry"), content = ComposableSingletonsBlockedPeople.retryText)
        },
        dismissButton = { TextButton(onClick = { unblockError.value = null }, content = ComposableSingletonsBlockedPeople.cancelText) },
    )
}

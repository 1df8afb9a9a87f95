/*
 * The chats tab. A header with the connection state in place of the title while the server is not
 * reachable, "Edit" and "New chat"; a search field; then either the search results (chats by name
 * and messages by text, newest first) or the chat list. A row opens its chat on tap; a swipe to the
 * start or a long press asks to delete the chat for both sides. In the edit mode rows are chosen
 * with a circle and deleted together. Tapping the open chats tab again scrolls the list to the top.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.ComposableSingletonsRoot
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.ConnectionStatus
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.SearchHit
import galledor.messenger.ui.SearchText
import galledor.messenger.ui.TG
import galledor.messenger.ui.Tab

@Composable
fun ChatsScreen(tab: MutableState<Tab>, reselected: Int) {
    val stores = LocalStores.current
    val nav = LocalNav.current
    val p = LocalPalette.current
    val conversations by stores.conversations.collectAsState()
    // Kept as a State rather than a delegated value, so the swipe row content receives the holder
    // and reads the map itself.
    val typing = stores.typing.collectAsState()
    val conn by stores.connection.collectAsState()
    // The query survives configuration changes through rememberSaveable; edit mode, selection and
    // pending deletes do not.
    val query = rememberSaveable { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    // Holds conversationIds of the chats chosen in edit mode.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // The single chat waiting for delete confirmation; the swipe handler and the row content both
    // receive this state to set it.
    val toDelete = remember { mutableStateOf<Conversation?>(null) }
    val confirmMany = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(reselected) { if (reselected > 0) scrollToStart(listState) }
    // Every current conversationId, handed to the edit bar alongside the selection.
    val ids = conversations.map { it.conversationId }.toSet()

    Column(Modifier.fillMaxSize()) {
        // Any connection state other than ONLINE replaces the title with the status view.
        TabHeader(
            title = { if (conn == ConnectionState.ONLINE) TabTitle(L.t("tab.chats")) else ConnectionStatus(conn) },
            start = if (conversations.isEmpty() && !editing.value) null else {
                { EditToggle(editing) { selected.value = emptySet() } }
            },
            end = if (editing.value) null else {
                {
                    // No navigation happens: the shared tab switches to contacts and lastTab
                    // records it in the stores.
                    TextButton(onClick = {
                        Diagnostics.log("tabs.select", "contacts new chat")
                        tab.value = Tab.CONTACTS
                        stores.lastTab = Tab.CONTACTS.key
                    }, modifier = Modifier.testTag("chats.new")) { ComposableSingletonsRoot.newChatText() }
                }
            },
        )
        SearchField(query)
        // Trimmed, so a query of only spaces counts as empty and the chat list stays; e.g. "  "
        // becomes "".
        val q = query.value.trim()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // A non-empty query wins over the empty state, so search still works with no chats.
            when {
                q.isNotEmpty() -> SearchResults(q, nav)
                conversations.isEmpty() -> Text(
                    L.t("chats.empty"), color = TG.secondary(p), fontSize = 15.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(32.dp).testTag("chats.empty"),
                )
                else -> LazyColumn(Modifier.fillMaxSize().testTag("chats.list"), state = listState) {
                    // Keyed by conversationId, so each row keeps its own swipe state when the list
                    // reorders.
                    items(conversations, key = { it.conversationId }) { c ->
                        if (editing.value) {
                            // In edit mode a row has no swipe box, so swiping cannot delete while
                            // chats are being chosen.
                            Row(
                                Modifier.fillMaxWidth().background(TG.listBg(p))
                                    .clickable(onClick = ChatSelectionToggle(c, selected))
                                    .padding(start = 12.dp, end = 16.dp).testTag("chat.select"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TGSelectCircle(c.conversationId in selected.value)
                                TGChatRow(c, typing.value[c.conversationId], Modifier.weight(1f).padding(start = 12.dp))
                            }
                        } else {
                            // Смахнутая строка возвращается на место: удаление — только после подтверждения.
                            val swipe = rememberSwipeToDismissBoxState(confirmValueChange = DeleteOnDismiss(c, toDelete))
                            // Only the end-to-start swipe is enabled.
                            SwipeToDismissBox(
                                swipe,
                                // The parts are called inside lambdas: a class whose supertype is a composable
                                // function type has no composable invoke behind that type.
                                backgroundContent = { SwipeDeleteBackground(p)(this) },
                                enableDismissFromStartToEnd = false,
                                content = { ChatRowSwipeContent(c, p, nav, typing, toDelete)(this) },
                            )
                        }
                        // Unlike the blocked list, every row here, the last included, gets a
                        // separator.
                        TGSeparator(inset = TG.textColumn)
                    }
                }
            }
        }
        // The bar sits below the list box, which weight(1f) leaves room for.
        if (editing.value) EditBar(ids, selected) { confirmMany.value = true }
    }

    // Both confirming and dismissing clear toDelete, which closes the dialog.
    toDelete.value?.let { c ->
        DeleteDialog(
            title = L.f("conv.deleteTitle", c.peer.displayName),
            onDismiss = { toDelete.value = null },
        ) {
            Diagnostics.log("chats.delete", "one")
            stores.chat.deleteConversation(c.conversationId)
            toDelete.value = null
        }
    }
    if (confirmMany.value) {
        // Each selected id is deleted by its own call; then the selection is emptied and edit mode
        // ends. Only the count is logged.
        DeleteDialog(
            title = L.f("tg.deleteChatsTitle", selected.value.size),
            onDismiss = { confirmMany.value = false },
        ) {
            Diagnostics.log("chats.delete", "selected ${selected.value.size}")
            selected.value.forEach { stores.chat.deleteConversation(it) }
            selected.value = emptySet()
            confirmMany.value = false
            editing.value = false
        }
    }
}

/** Подтверждение удаления чатов у обоих. */
@Composable
private fun DeleteDialog(title: String, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val p = LocalPalette.current
    // The key pairs with the icon; both are drawn in the error colour on the confirm button.
    val item = DeleteItem(Icons.Outlined.Delete, "conv.deleteConfirm")
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(L.t("conv.deleteBody")) },
        confirmButton = {
            TextButton(onClick = onDelete, modifier = Modifier.testTag("chats.deleteConfirm")) {
                Icon(item.icon, null, Modifier.padding(end = 6.dp).size(18.dp), tint = p.error)
                Text(L.t(item.key), color = p.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.t("cancel")) } },
    )
}

@Composable
private fun SearchField(query: MutableState<String>) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).height(36.dp)
            .clip(RoundedCornerShape(10.dp)).background(TG.search(p)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = TG.secondary(p))
        Box(Modifier.weight(1f).padding(start = 6.dp), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits beneath the field in the same Box and is drawn only while the
            // query is empty, so the first typed character hides it.
            if (query.value.isEmpty()) Text(L.t("search"), color = TG.secondary(p), fontSize = 17.sp)
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                singleLine = true,
                textStyle = TextStyle(color = p.text, fontSize = 17.sp),
                cursorBrush = SolidColor(p.accent),
                modifier = Modifier.fillMaxWidth().testTag("chats.search"),
            )
        }
        // Clearing sets the query to "", which also brings the chat list back in place of the
        // results.
        if (query.value.isNotEmpty()) {
            Icon(
                Icons.Filled.Close, L.t("cancel"),
                Modifier.size(20.dp).clickable { query.value = "" }.testTag("chats.searchClear"),
                tint = TG.secondary(p),
            )
        }
    }
}

/** Найденное: сначала чаты (по имени), затем сообщения — новые выше. */
@Composable
private fun SearchResults(q: String, nav: NavHostController) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    // remember(q) builds a new search flow only when the query changes; initial emptyList means
    // the no-results text shows until the first emission arrives.
    val hits by remember(q) { stores.chat.search(q) }.collectAsState(initial = emptyList())
    // Hits without a messageId are chat matches and keep the order the search gives.
    val chats = hits.filter { it.messageId == null }
    // Message hits with a null sentAt are dropped, so they appear in neither section.
    val messages = hits.filter { it.messageId != null && it.sentAt != null }.sortedWith(SentAtDescendingComparator<SearchHit>())
    if (chats.isEmpty() && messages.isEmpty()) {
        Text(
            L.t("search.noResults"), color = TG.secondary(p), fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(32.dp).testTag("search.noResults"),
        )
        // Returning early skips the list entirely.
        return
    }
    LazyColumn(Modifier.fillMaxSize().testTag("search.results")) {
        if (chats.isNotEmpty()) {
            // Each section title is emitted only when its section has hits.
            item { SectionTitle(L.t("search.sectionChats")) }
            items(chats) { HitRow(it, q, nav) }
        }
        if (messages.isNotEmpty()) {
            item { SectionTitle(L.t("search.sectionMessages")) }
            items(messages) { HitRow(it, q, nav) }
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    val p = LocalPalette.current
    // The p.bg background sets the title apart from rows, which use TG.listBg.
    Text(
        text, color = TG.secondary(p), fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().background(p.bg).padding(horizontal = 16.dp, vertical = 6.dp),
    )
}

@Composable
private fun HitRow(hit: SearchHit, q: String, nav: NavHostController) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    // Falls back from the conversation's peer to stores.peer, then to a PeerRef with the
    // conversationId as id and an empty name, so the row still renders for an unknown chat.
    val peer = stores.conversation(hit.conversationId)?.peer ?: stores.peer(hit.conversationId) ?: PeerRef(hit.conversationId, "")
    // Query matches are marked with the accent colour at 25% alpha.
    val mark = p.accent.copy(alpha = 0.25f)
    val sentAt = hit.sentAt
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).background(TG.listBg(p))
            .clickable(onClick = OpenSearchHitAction(hit, nav)).padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("search.hit"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(peer, 44)
        Column(Modifier.weight(1f)) {
            // A chat hit shows only its highlighted snippet on one line; a message hit shows the
            // name and time, then up to two snippet lines.
            if (hit.messageId == null) {
                Text(SearchText.highlighted(AnnotatedString(hit.snippet), q, mark), color = p.text, fontSize = 17.sp, maxLines = 1)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        peer.displayName, color = p.text, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // Message hits reach here only with a non-null sentAt, but the local copy
                    // still needs the check for the call.
                    if (sentAt != null) Text(Fmt.listStamp(sentAt), color = TG.secondary(p), fontSize = 14.sp)
                }
                Text(
                    SearchText.highlighted(AnnotatedString(hit.snippet), q, mark), color = TG.secondary(p), fontSize = 15.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

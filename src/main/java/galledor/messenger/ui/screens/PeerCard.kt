/*
 * Renders a peer's profile card as a Compose screen that reads conversations, contacts, call
 * records and the support identity from the shared stores and rebuilds itself whenever those flows
 * emit. Everything the user can open is driven by remembered boolean or string flags: the overflow
 * menu sets one flag, and a dialog, sheet or picker is composed below the main layout while that
 * flag is set. The `from` value decides which action tiles appear and whether deleting navigates
 * back. Store writes such as block, share contact, mute and call go straight to the stores, and
 * local feedback comes from short timed coroutine flags.
 */
package galledor.messenger.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.TG
import galledor.messenger.ui.glass

/** Where the card was opened from. */
enum class PeerFrom { CHAT, CALLS, CONTACTS }

/**
 * Shows the card for `userId`; `callId` matters only when `from` is CALLS, where it selects the
 * call record to show above the phone row.
 */
@Composable
fun PeerCardScreen(userId: String, from: PeerFrom = PeerFrom.CONTACTS, callId: String? = null) {
    val p = LocalPalette.current
    val S = LocalStores.current
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Each collected list comes from a store flow, so the peer, conversation and call record below
    // are recomputed whenever any of these lists changes.
    val conversations by S.conversations.collectAsState()
    val contacts by S.contacts.collectAsState()
    val records by S.records.collectAsState()
    // The flow is remembered so the same instance is collected on every recomposition; the initial
    // null keeps `isSupport` false until it first emits.
    val supportFlow = remember { S.chat.support }
    val support by supportFlow.collectAsState(null)

    // Resolution order is contact, then the conversation's peer, then a PeerRef built from
    // `userId` for both arguments, so the screen always has a peer even for an id found in neither
    // list.
    val peer = contacts.firstOrNull { it.userId == userId }
        ?: conversations.firstOrNull { it.peer.userId == userId }?.peer
        ?: PeerRef(userId, userId)
    val conversation = conversations.firstOrNull { it.peer.userId == userId }
    val inBlock = peer.blocked
    // When true, the call and video tiles and the phone menu's call item are left out.
    val isSupport = support?.userId == userId
    // Stays null when no `callId` was passed or no record has that id, and then the call block is
    // not shown.
    val callRecord = callId?.let { id -> records.firstOrNull { it.callId == id } }

    // Each flag opens one overlay or changes one label; callbacks only flip these flags, and the
    // matching composable appears or disappears on the next recomposition.
    var copied by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var forwardOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    // Holds the message of a failed block or unblock request; it is shown under the phone row
    // until the screen leaves composition.
    var blockError by remember { mutableStateOf<String?>(null) }
    var phoneMenu by remember { mutableStateOf(false) }

    // The outer Box stacks the scrolling content and the toast, so the toast, composed second, is
    // drawn on top at the top centre.
    Box(Modifier.fillMaxSize().background(p.bg)) {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(bottom = 30.dp)
                .testTag("peer.card")
        ) {
            // Top bar with a back button on the left, which pops the back stack, and an overflow
            // button on the right, which opens MoreMenu.
            Box(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp)) {
                Box(
                    Modifier.align(Alignment.CenterStart)
                        .size(44.dp)
                        .glass(p)
                        .clickable { nav.popBackStack() }
                        .semantics { role = Role.Button }
                        .testTag("peer.back"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBackIos, null,
                        Modifier.size(20.dp).offset(x = 3.dp),
                        tint = p.text,
                    )
                }
                Box(Modifier.align(Alignment.CenterEnd)) {
                    Box(
                        Modifier.size(44.dp)
                            .glass(p)
                            .clickable { menuOpen = true }
                            .semantics { role = Role.Button }
                            .testTag("peer.more"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.MoreVert, null, Modifier.size(22.dp), tint = p.text)
                    }
                    // The dial callback is passed only when the peer has a phone number, otherwise
                    // null; every other callback closes the menu first and then raises the flag
                    // for its dialog, picker or sheet.
                    MoreMenu(
                        menuOpen,
                        { menuOpen = false },
                        peer.phoneE164 != null,
                        conversation != null,
                        inBlock,
                        peer.phoneE164?.let { phone ->
                            {
                                menuOpen = false
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // places no call; startActivity throws when no activity handles
                                // it, so the exception is caught and the tap does nothing.
                                try {
                                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                                } catch (e: Exception) {
                                    // No dialer available
                                }
                            }
                        },
                        {
                            menuOpen = false
                            forwardOpen = true
                        },
                        {
                            menuOpen = false
                            confirmDelete = true
                        },
                        {
                            menuOpen = false
                            confirmBlock = true
                        },
                        {
                            menuOpen = false
                            reportOpen = true
                        },
                    )
                }
            }

            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The viewer is composed only while this flag is set and an avatar exists; its
                // close callback clears the flag.
                var photoOpen by remember { mutableStateOf(false) }
                peer.avatar?.let { avatar ->
                    if (photoOpen) {
                        ProfilePhotoViewer(avatar.uri) { photoOpen = false }
                    }
                }

                // With a photo the name is overlaid on a 280 dp image, and without one a 100 px
                // AvatarView is shown with the name below it; the two branches place the same
                // texts differently.
                if (peer.avatar != null) {
                    Box(
                        Modifier.fillMaxWidth()
                            .height(280.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0xFFB8C4D0))
                            .clickable { photoOpen = true }
                            .semantics { role = Role.Button }
                            .testTag("peer.photo")
                    ) {
                        // The `!!` holds because this branch runs only when `peer.avatar != null`
                        // was just checked.
                        AsyncImage(peer.avatar!!.uri)
                        // The gradient starts at y = 380 px, so only the lower part is shaded
                        // toward 55 % black behind the white name and subtitle.
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
                                    startY = 380f,
                                )
                            )
                        )
                        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                            Text(
                                peer.displayName, color = Color.White,
                                fontSize = 28.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
                            )
                            peer.subtitleName?.let {
                                Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
                            }
                        }
                    }
                } else {
                    AvatarView(peer, 100)
                    Text(
                        peer.displayName,
                        Modifier.padding(top = 10.dp),
                        color = p.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                    peer.subtitleName?.let {
                        Text(it, Modifier.padding(top = 2.dp), color = TG.secondary(p), fontSize = 15.sp)
                    }
                }

                // Shown only for a blocked peer and tinted with the palette's error colour.
                if (inBlock) {
                    Row(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.PanTool, null, Modifier.size(16.dp), tint = p.error)
                        Text(
                            L.t("block.notice"), color = p.error,
                            fontSize = 15.sp, textAlign = TextAlign.Center,
                        )
                    }
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // `muted` comes only from the conversation, so with no conversation it reads
                    // false and the tile offers mute.
                    val muted = conversation?.muted ?: false
                    // The chat tile is hidden when the card was opened from a chat; otherwise it
                    // navigates to the chat route keyed by `userId`.
                    if (from != PeerFrom.CHAT) {
                        Tile(L.t("tg.chatShort"), Icons.AutoMirrored.Filled.Chat, "chat", Modifier.weight(1f), inBlock) {
                            if (from == PeerFrom.CHAT) nav.popBackStack() else nav.navigate("chat/$userId")
                        }
                    }
                    // Toggling writes the conversation mute when a conversation exists and always
                    // writes the profile mute for `userId`, both with the inverse of the current
                    // `muted`.
                    Tile(
                        L.t(if (muted) "tg.unmute" else "tg.sound"),
                        if (muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                        "sound",
                        Modifier.weight(1f),
                    ) {
                        if (conversation != null) {
                            S.setChatMuted(conversation, !muted)
                        }
                        S.profile.setMuted(userId, !muted)
                    }
                    // For the support account neither call tile is composed; otherwise both
                    // receive the block state and whether calls are unavailable as extra
                    // arguments.
                    if (!isSupport) {
                        Tile(
                            L.t("tg.callShort"), Icons.Filled.Call, "call", Modifier.weight(1f),
                            inBlock, !S.callsAvailable,
                        ) {
                            S.call(userId, video = false)
                        }
                        Tile(
                            L.t("tg.videoShort"), Icons.Filled.Videocam, "video", Modifier.weight(1f),
                            inBlock, !S.callsAvailable,
                        ) {
                            S.call(userId, video = true)
                        }
                    }
                    // Only a card opened from a chat gets a search tile; it navigates by
                    // conversation id when one exists and falls back to `userId` otherwise.
                    if (from == PeerFrom.CHAT) {
                        Tile(L.t("tg.searchShort"), Icons.Filled.Search, "search", Modifier.weight(1f)) {
                            if (conversation != null) {
                                nav.navigate("chat/${conversation.conversationId}")
                            } else {
                                nav.navigate("chat/$userId")
                            }
                        }
                    }
                }

                // The call block needs both the CALLS origin and a matching record; the phone
                // row's top padding below uses the same test, shrinking from 18 dp to 10 dp when
                // the block sits above it.
                if (from == PeerFrom.CALLS && callRecord != null) {
                    CallBlock(callRecord, Modifier.padding(top = 18.dp))
                }

                // The phone section exists only when the peer has an E.164 number; both tap and
                // long press open the same copy and call menu.
                peer.phoneE164?.let { phone ->
                    Box(Modifier.padding(top = if (from == PeerFrom.CALLS && callRecord != null) 10.dp else 18.dp)) {
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(20.dp))
                                .background(p.surface)
                                .combinedClickable(
                                    onLongClick = { phoneMenu = true },
                                    onClick = { phoneMenu = true },
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                .semantics(mergeDescendants = true) { contentDescription = phone }
                                .testTag("peer.phone")
                        ) {
                            Text(
                                L.t(if (copied) "peer.copied" else "tg.mobile"),
                                color = if (copied) p.accent else p.text,
                                fontSize = 15.sp,
                            )
                            // The number is shown through tgPhone, while copy, accessibility and
                            // dialing all use the raw stored string.
                            Text(tgPhone(phone), color = p.accent, fontSize = 17.sp)
                        }
                        DropdownMenu(phoneMenu, { phoneMenu = false }) {
                            DropdownMenuItem(
                                text = { Text(L.t("tg.copy")) },
                                onClick = {
                                    phoneMenu = false
                                    clipboard.setText(AnnotatedString(phone))
                                    scope.launch {
                                        // For 1500 ms the label switches to the copied text in the
                                        // accent colour, then reverts; the coroutine runs in the
                                        // screen's scope, so leaving the screen cancels it.
                                        copied = true
                                        delay(1500)
                                        copied = false
                                    }
                                },
                            )
                            // Calling from the phone menu is offered only when the peer is neither
                            // blocked nor the support account.
                            if (!inBlock && !isSupport) {
                                DropdownMenuItem(
                                    text = { Text(L.t("tg.callShort")) },
                                    onClick = {
                                        phoneMenu = false
                                        S.call(userId, video = false)
                                    },
                                )
                            }
                        }
                    }
                }

                blockError?.let {
                    Text(it, Modifier.padding(top = 10.dp), color = p.error, fontSize = 15.sp)
                }

                // The media tabs receive a null conversation id when no conversation with this
                // peer exists.
                PeerMediaTabs(
                    conversationId = conversation?.conversationId,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }
        }

        // The toast is set only by the forward flow, and it is cleared again 1500 ms later.
        toast?.let { t ->
            Text(
                t,
                Modifier.align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("peer.toast"),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Picking a target closes the picker at once, then shares this peer's contact to that target
    // and shows the forwarded toast for 1500 ms.
    if (forwardOpen) {
        ForwardPicker(conversation?.conversationId ?: "", { forwardOpen = false }) { targetId ->
            forwardOpen = false
            scope.launch {
                S.shareContact(peer, targetId)
                toast = L.t("tg.forwarded")
                delay(1500)
                toast = null
            }
        }
    }

    if (reportOpen) {
        ReportSheet(userId, peer.displayName, null, { reportOpen = false })
    }

    // Confirming deletes the conversation if there is one, and only when opened from a chat also
    // pops back, leaving this card in every other case.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    conversation?.let { S.deleteConversation(it) }
                    if (from == PeerFrom.CHAT) nav.popBackStack()
                }) {
                    Text(L.t("tg.delete"), color = p.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(L.t("tg.cancel"))
                }
            },
            title = { Text(peer.displayName) },
            text = { Text(L.t("peer.delete.notice")) },
        )
    }

    // Title, body and button text all flip with `inBlock`, so the same dialog serves both blocking
    // and unblocking.
    if (confirmBlock) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock = false
                    scope.launch {
                        // The request sends the inverse of `inBlock` as it was when the dialog was
                        // composed; a thrown failure is caught and its message, which may be null,
                        // goes into `blockError`.
                        runCatching { S.profile.setBlocked(userId, !inBlock) }
                            .onFailure { blockError = it.message }
                    }
                }) {
                    Text(L.t(if (inBlock) "tg.unblock" else "tg.block"), color = p.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmBlock = false }) {
                    Text(L.t("tg.cancel"))
                }
            },
            title = { Text(L.t(if (inBlock) "tg.unblock" else "tg.block") + " " + peer.displayName) },
            text = { Text(L.t(if (inBlock) "block.uncommit" else "block.commit")) },
        )
    }
}

/**
 * Formats an 11-digit number starting with 7 or 8 in the Russian pattern, always with a +7 prefix;
 * any other input is returned unchanged.
 */
fun tgPhone(phone: String): String {
    // Non-digits are dropped first, so "+7 912 345-67-89" becomes "79123456789".
    val digits = phone.filter { it.isDigit() }
    // Example: "89123456789" gives "+7 (912) 345-67-89", because the leading 8 is replaced by the
    // fixed +7.
    if (digits.length == 11 && (digits[0] == '7' || digits[0] == '8')) {
        return "+7 (${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9, 11)}"
    }
    // The original string is returned, not the filtered digits, so a 10-digit or foreign number
    // keeps its own formatting.
    return phone
}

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

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.CallText
import galledor.messenger.ui.ContactCard
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LinkText
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG
import galledor.messenger.ui.glass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the card for `userId`; `callId` matters only when `from` is CALLS, where it selects the
 * call record to show above the phone row.
 */
@Composable
fun PeerCardScreen(userId: String, from: PeerFrom = PeerFrom.CONTACTS, callId: String? = null) {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Each collected list comes from a store flow, so the peer, conversation and call record below
    // are recomputed whenever any of these lists changes.
    val conversations by stores.conversations.collectAsState()
    val contacts by stores.contacts.collectAsState()
    val records by stores.records.collectAsState()
    // The flow is remembered so the same instance is collected on every recomposition; the initial
    // null keeps `isSupport` false until it first emits.
    val supportFlow = remember { stores.chat.support }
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
                    // The edit callback (the number in the phone's contacts, as EditClick does) is
                    // passed only when the peer has a phone number, otherwise null; every other
                    // callback closes the menu first and then raises the flag for its dialog,
                    // picker or sheet.
                    MoreMenu(
                        menuOpen,
                        { menuOpen = false },
                        peer.phoneE164 != null,
                        conversation != null,
                        inBlock,
                        peer.phoneE164?.let { phone ->
                            {
                                menuOpen = false
                                Diagnostics.log("peer.tap", "edit")
                                editInPhoneContacts(context, peer.displayName, phone)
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
                    // Toggling writes the conversation mute, of the open conversation or else the
                    // one with `userId`, with the inverse of the current `muted`.
                    Tile(
                        L.t(if (muted) "tg.unmute" else "tg.sound"),
                        if (muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                        "sound",
                        Modifier.weight(1f),
                    ) {
                        MuteToggle(conversation, stores, userId)(muted)
                    }
                    // For the support account neither call tile is composed; otherwise both
                    // receive the block state and whether calls are unavailable as extra
                    // arguments.
                    if (!isSupport) {
                        Tile(
                            L.t("tg.callShort"), Icons.Filled.Call, "call", Modifier.weight(1f),
                            inBlock, !stores.callsAvailable,
                        ) {
                            CallClick(stores, userId)()
                        }
                        Tile(
                            L.t("tg.videoShort"), Icons.Filled.Videocam, "video", Modifier.weight(1f),
                            inBlock, !stores.callsAvailable,
                        ) {
                            VideoClick(stores, userId)()
                        }
                    }
                    // Only a card opened from a chat gets a search tile; it opens the chat with its
                    // search bar, by conversation id when one exists and by `userId` otherwise.
                    if (from == PeerFrom.CHAT) {
                        Tile(L.t("tg.searchShort"), Icons.Filled.Search, "search", Modifier.weight(1f)) {
                            SearchClick(nav, conversation, stores, userId)()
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
                                text = { Text(L.t("menu.copy")) },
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
                                        CallClick(stores, userId)()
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
                peer.phoneE164?.let { stores.chat.sendContact(ContactCard(peer.displayName, it, peer.userId), targetId) }
                toast = L.t("chat.forwarded")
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
                    conversation?.let { stores.chat.deleteConversation(it.conversationId) }
                    if (from == PeerFrom.CHAT) nav.popBackStack()
                }) {
                    Text(L.t("conv.delete"), color = p.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(L.t("cancel"))
                }
            },
            title = { Text(peer.displayName) },
            text = { Text(L.t("conv.deleteBody")) },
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
                        runCatching { stores.people.setBlocked(userId, !inBlock) }
                            .onFailure { blockError = it.message }
                    }
                }) {
                    Text(L.t(if (inBlock) "peer.unblock" else "peer.block"), color = p.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmBlock = false }) {
                    Text(L.t("cancel"))
                }
            },
            title = { Text(L.t(if (inBlock) "peer.unblock" else "peer.block") + " " + peer.displayName) },
            text = { Text(L.t(if (inBlock) "block.unBody" else "block.body")) },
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

/*
 * Builds the entries of a peer card's more-actions dropdown as a ColumnScope extension, so it can
 * only be called from inside a dropdown's column content. The caller owns all state and passes in
 * flags and callbacks, and each item forwards its click straight to the matching callback. The
 * order is fixed: edit, members and search, share, favourites, divider, notifications and
 * disappearing messages, delete, the block toggle, divider, report. The storeBuild checks remove
 * whole items rather than disabling them, which shortens the menu.
 */
// ─────────────────────────── MORE ACTIONS MENU ───────────────────────────

// Content of the peer card's more-actions dropdown; items not yet available
// are shown disabled outside store builds.
@Composable
private fun ColumnScope.moreMenuContent(
    isBlocked: Boolean,
    palette: Palette,
    deleteEnabled: Boolean,
    onEdit: (() -> Unit)?,
    onDeleteChat: () -> Unit,
    onBlockClick: () -> Unit,
    onFirstItemClick: () -> Unit,
    firstItemEnabled: Boolean,
    onLastItemClick: () -> Unit,
) {
    // A null onEdit removes both the edit item and its divider, so the menu then starts with the
    // next entry and never with a separator.
    if (onEdit != null) {
        DropdownMenuItem(
            text = { Text(L.t("tg.edit"), style = MaterialTheme.typography.labelMedium) },
            onClick = onEdit,
            leadingIcon = { Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(16.dp)) },
            modifier = Modifier.testTag("peer.edit"),
        )
        HorizontalDivider()
    }
    // This check and the ones like it drop their items entirely in store builds, so a store menu
    // holds only edit (if given), share, delete, block and report, plus the dividers.
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.members"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Group, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.searchMessages"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Search, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // Share is shown in every build, but the caller can grey it out through firstItemEnabled.
    DropdownMenuItem(
        text = { Text(L.t("peer.sendContact"), style = MaterialTheme.typography.labelMedium) },
        onClick = onFirstItemClick,
        leadingIcon = { Icon(Icons.Outlined.Share, null, modifier = Modifier.size(16.dp)) },
        enabled = firstItemEnabled,
    )
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("peer.addFavourites"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.StarBorder, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // This divider is always drawn, so in a store build it sits directly between share and delete.
    HorizontalDivider()
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("peer.mute"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Notifications, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    if (!UiOptions.storeBuild) {
        DropdownMenuItem(
            text = { Text(L.t("chat.disappearingMessages"), style = MaterialTheme.typography.labelMedium) },
            onClick = { },
            leadingIcon = { Icon(Icons.Outlined.Timer, null, modifier = Modifier.size(16.dp)) },
            enabled = false,
        )
    }
    // Delete and the block toggle set palette colours on their text and icons, and neither sets
    // labelMedium or a 16 dp icon size as the other items do.
    DropdownMenuItem(
        text = { Text(L.t("peer.deleteChat"), color = palette.error) },
        onClick = onDeleteChat,
        leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = palette.error) },
        enabled = deleteEnabled,
    )
    // One item serves both states: when isBlocked is true it shows the unblock key in
    // palette.text, and otherwise the block key in palette.error. Both states call onBlockClick,
    // so the caller must read its own state to know which action was chosen.
    DropdownMenuItem(
        text = {
            Text(
                L.t(if (isBlocked) "peer.unblock" else "peer.block"),
                color = if (isBlocked) palette.text else palette.error,
            )
        },
        onClick = onBlockClick,
        leadingIcon = {
            Icon(
                Icons.Outlined.PanTool, null,
                tint = if (isBlocked) palette.text else palette.error,
            )
        },
    )
    HorizontalDivider()
    // The last item is always enabled and is never hidden by storeBuild, so it always ends the
    // menu after the final divider.
    DropdownMenuItem(
        text = { Text(L.t("report.action"), style = MaterialTheme.typography.labelMedium) },
        onClick = onLastItemClick,
        leadingIcon = { Icon(Icons.Outlined.Report, null, modifier = Modifier.size(16.dp)) },
    )
}

/*
 * Renders a rounded summary card for one call record, formats phone numbers for display, and sends
 * a peer's number into the device's contact editor. The contact routine first tries to resolve the
 * number to an existing contact, and only does so when READ_CONTACTS is granted. A missing
 * permission, a failed query or no match all lead to the create-contact screen; only a resolved
 * contact URI opens the edit screen. Diagnostics entries record which path was taken.
 */
/**
 * Shows the call's day label on top, then a row with the start time and the call kind, and a
 * duration suffix when one applies.
 */
@Composable
private fun CallBlock(record: CallRecord, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(palette.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            // The whole block is announced as one accessibility node.
            .semantics(mergeDescendants = true) {}
            .testTag("peer.callBlock"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(Fmt.dayLabel(record.startedAt), color = palette.text, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text(Fmt.time(record.startedAt), color = TG.secondary(palette), fontSize = 15.sp)
            val kind = CallText.cardKind(record)
            // A duration is appended only when the call ended as COMPLETED and durationSec is
            // non-null; otherwise the kind text stands alone.
            val dur = when {
                record.reason == CallEndReason.COMPLETED ->
                    record.durationSec?.let { " (${CallText.duration(it)})" }.orEmpty()
                else -> ""
            }
            Text(
                text = kind + dur,
                color = when {
                    // Missed and declined calls are shown in the error color.
                    CallText.isMissedOrDeclined(record) -> palette.error
                    else -> palette.text
                },
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * If the number is already in the phone's contacts, opens the system "edit contact" screen
 * for that contact. Otherwise opens the "create contact" screen with the data pre-filled.
 */
fun editInPhoneContacts(ctx: Context, name: String, phone: String) {
    var contactUri: Uri? = null
    // Without the permission, contactUri stays null, so the create-contact path always runs.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        try {
            // The projection order fixes the column indexes read below: 0 is _ID and 1 is
            // LOOKUP_KEY. Only the first matching row is used. `use` closes the cursor, and a null
            // cursor leaves the result null.
            val code = ctx.contentResolver.query(
                Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phone),
                ),
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    val key = c.getString(1)
                    // The lookup URI is built from both the row id and the lookup key.
                    ContactsContract.Contacts.getLookupUri(id, key)
                } else {
                    // No contact with this number.
                    null
                }
            }
            contactUri = code
        } catch (e: Exception) {
            // A failed lookup, logged apart from "number not found".
            Diagnostics.log("peer.edit.lookup.error", e.javaClass.simpleName)
        }
    }
    val existing = contactUri
    if (existing == null) {
        Diagnostics.log("peer.edit", "new")
        addToPhoneContacts(ctx, name, phone)
        return
    }
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        ctx.startActivity(
            Intent(Intent.ACTION_EDIT)
                .setDataAndType(existing, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                // After Save, return to the app instead of staying inside the contacts.
                .putExtra("finishActivityOnSaveCompleted", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        Diagnostics.log("peer.edit", "existing")
    } catch (e: Exception) {
        // If the edit screen cannot be opened, the user sees a localized message with the
        // formatted number. There is no fallback to the create-contact screen.
        Diagnostics.log("peer.edit.error", e.javaClass.simpleName)
        notifyUser(ctx, L.f("contacts.openFailed", Fmt.phone(phone)))
    }
}

/*
 * Renders the shared-content area of a peer profile: a pill-shaped tab strip above lists of photos
 * and videos, files, voice notes, links and, when the chat has any, music tracks, all taken from
 * one conversation's messages. PeerMediaTabs collects the message flow, sorts it once in each
 * direction and splits it into one list per tab. The selected tab lives in remembered state and
 * decides which section renders. Grid taps call openMediaItem, which is given the viewer state;
 * while that state holds a message id, MediaViewer is shown over the chronological list until closeViewer
 * clears it.
 */
/**
 * Null means no viewer is open; any non-null value both opens the viewer and names its starting
 * item.
 */
private fun MutableState<String?>.mediaViewerUri(): String? = value

/**
 * Passed as the viewer's dismiss callback; setting null removes MediaViewer on the next
 * recomposition.
 */
private fun MutableState<String?>.closeViewer() { value = null }

/**
 * Registers only a dispose hook, so stop() runs when this section leaves the composition and
 * playback started from the voice or music rows ends with it.
 */
private fun AudioPlayerStore.observeAudio(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { stop() }

@Composable
fun PeerMediaTabs(conversationId: String?, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val stores = LocalStores.current
    val context = LocalContext.current
    // Returns before any flow is collected, so a missing conversation never touches the chat
    // store.
    if (conversationId == null) {
        PeerMediaEmpty(modifier)
        return
    }
    // Keyed on conversationId so the flow is rebuilt only when the chat changes. The initial empty
    // list means every tab shows its empty state until the first emission.
    val messages by remember(conversationId) { stores.chat.messages(conversationId) }.collectAsState(initial = emptyList())
    val audio = stores.audio
    // The Unit key runs this once per entry into composition, not once per conversation, so
    // switching chats does not stop audio.
    DisposableEffect(Unit) { audio.observeAudio(scope = this) }
    val conversations by stores.conversations.collectAsState()
    val mediaViewerUri = remember { mutableStateOf<String?>(null) }
    // Chronological for the media viewer; newest-first for the tab lists.
    val chrono = messages.sortedBy { it.sentAt }
    val newFirst = messages.sortedByDescending { it.sentAt }
    // Keeps only PHOTO and VIDEO messages for the grid. Other kinds feed the remaining tabs.
    val media = newFirst.filter { it.kind == MessageKind.PHOTO || it.kind == MessageKind.VIDEO }
    // Produces one entry per attachment. A FILE message with two attachments yields two (message,
    // attachment) pairs, and one with none yields nothing.
    val files = newFirst.flatMap { m ->
        if (m.kind == MessageKind.FILE) m.attachments.map { m to it } else emptyList()
    }
    // Voice notes and music tracks are split by kind, so a message lands in at most one of the two
    // lists.
    val voices = newFirst.filter { it.kind == MessageKind.VOICE }
    val musicMsgs = newFirst.filter { it.kind == MessageKind.AUDIO }
    // Scans the text of every message kind, and null text counts as empty. A message holding three
    // URLs adds three rows.
    val links = newFirst.flatMap { m -> LinkText.urls(m.text.orEmpty()).map { m to it } }

    // The viewer always pages through the chronological list, not the newest-first grid order, and
    // starts at the tapped message.
    mediaViewerUri.mediaViewerUri()?.let { sel ->
        // Peer name from the open conversation.
        val peerName = conversations.firstOrNull { it.conversationId == conversationId }?.peer?.displayName.orEmpty()
        MediaViewer(
            messages = chrono,
            startMessageId = sel,
            0,
            peerName = peerName,
            onClose = mediaViewerUri::closeViewer,
        )
    }

    // Music tab only when the chat actually contains track messages.
    val tabs = if (musicMsgs.isNotEmpty()) PeerTab.entries
    else listOf(PeerTab.MEDIA, PeerTab.FILES, PeerTab.VOICE, PeerTab.LINKS)
    // Not keyed on the tab list, so the selection survives when the Music tab appears or
    // disappears, and the when below renders whatever is stored.
    val selectedTab = remember { mutableStateOf(PeerTab.MEDIA) }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .clip(CircleShape)
                .background(TG.secondary(palette).copy(alpha = 0.16f))
                .padding(3.dp).testTag("peer.tabs"),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab's label lookup and test tag are both built from tab.key.
            tabs.forEach { tab ->
                val active = selectedTab.value == tab
                Box(
                    Modifier.height(32.dp).clip(CircleShape)
                        .background(if (active) palette.surface else Color.Transparent)
                        .clickable { selectedTab.value = tab }
                        .padding(horizontal = 13.dp).testTag("peer.tab.${tab.key}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        L.t("peer.tab.${tab.key}"),
                        color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }

        when (selectedTab.value) {
            // An empty media list falls back to the same placeholder used when there is no
            // conversation.
            PeerTab.MEDIA -> if (media.isEmpty()) PeerMediaEmpty() else {
                Column(Modifier.clip(RoundedCornerShape(12.dp)), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Three items per row.
                    media.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { m ->
                                val ref = m.attachments.firstOrNull()
                                // With seven items, chunked(3) gives rows of 3, 3 and 1, and the
                                // last row then gets two spacers.
                                Box(
                                    Modifier.weight(1f).aspectRatio(1f).background(Color.Black.copy(alpha = 0.12f))
                                        .clickable { openMediaItem(m, ref, context, stores, mediaViewerUri) }
                                        .testTag("peer.media.item"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Picks a thumbnail in order: the local file first, then a
                                    // blurred preview, then an icon chosen by message kind.
                                    if (ref != null && AttachmentState.isLocal(ref)) AsyncImage(ref.localUri!!)
                                    else if (ref?.previewUri != null) BlurredImage(ref.previewUri)
                                    else Icon(if (m.kind == MessageKind.VIDEO) Icons.Outlined.Videocam else Icons.Outlined.Image, null, tint = TG.secondary(palette))
                                }
                            }
                            // Pad the last row so cells keep square width instead of stretching edge-to-edge.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // Each list tab passes its emptiness flag to ListCard together with a section builder
            // for the same list.
            PeerTab.FILES -> ListCard(files.isEmpty()) { fileRows(files, palette, context, stores) }
            PeerTab.VOICE -> ListCard(voices.isEmpty()) { voiceRows(voices, audio) }
            PeerTab.LINKS -> ListCard(links.isEmpty()) { PeerMediaTabsItems(links, context, palette) }
            PeerTab.MUSIC -> ListCard(musicMsgs.isEmpty()) { audioRows(musicMsgs, audio) }
        }
    }
}

/*
 * Private helpers for the peer card screen that read and write two pieces of Compose state: the
 * selected message id and the current peer tab. The same selected-message state is written by
 * openMediaItem, so opening a local attachment also selects its message. The composable helpers
 * render files, voice messages and audio tracks as rows inside a ColumnScope. File taps go through
 * attachmentTap and hand the local result to openUri.
 */
private fun selectedMessageId(state: MutableState<String?>): String? = state.value
private fun setSelectedMessageId(state: MutableState<String?>, v: String?) { state.value = v }

/**
 * Clearing goes through setSelectedMessageId with null, so selectedMessageId returns null
 * afterwards.
 */
private fun clearSelectedMessage(state: MutableState<String?>) {
    setSelectedMessageId(state, null)
}

private fun selectedPeerTab(state: MutableState<PeerTab>): PeerTab = state.value
private fun setPeerTab(state: MutableState<PeerTab>, v: PeerTab) { state.value = v }

private fun selectPeerTab(tab: PeerTab, state: MutableState<PeerTab>) {
    // The state is written before the log call, so the tab is set even if logging fails, and the
    // log records tab.key rather than the enum name.
    setPeerTab(state, tab)
    Diagnostics.log("peer.tab", tab.key)
}

/**
 * Opens a media item: an already-local attachment selects its message,
 * any other attachment goes through attachmentTap.
 */
private fun openMediaItem(
    message: Message,
    ref: AttachmentRef?,
    context: Context,
    stores: Stores,
    selectedMessageId: MutableState<String?>
) {
    val kind = message.kind.name.lowercase()
    Diagnostics.log("peer.media.open", kind)
    // There is no else branch, so a null ref only logs the kind. The non-local case passes an
    // empty callback, so its result is ignored here.
    when {
        ref != null && AttachmentState.isLocal(ref) -> setSelectedMessageId(selectedMessageId, message.messageId)
        ref != null -> attachmentTap(context, stores.chat, message, ref) { }
    }
}

/** File rows: tapping one opens the local copy with its mime type. */
@Composable
private fun ColumnScope.fileRows(
    files: List<Pair<Message, AttachmentRef>>,
    palette: Palette,
    context: Context,
    stores: Stores
) {
    files.forEach { (message, ref) ->
        Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp).testTag("peer.file.item")) {
            FileRow(
                a = ref,
                textColor = palette.text,
                onTap = {
                    attachmentTap(context, stores.chat, message, ref) { local ->
                        local.localUri?.let { uri -> openUri(context, uri, local.mime ?: mimeOf(local.fileName, "*/*")) }
                    }
                }
            )
        }
    }
}

/** Voice rows, labelled with the voice kind word. */
@Composable
private fun ColumnScope.voiceRows(voices: List<Message>, player: AudioPlayerStore) {
    voices.forEach { message ->
        AudioRow(message, L.t("kind.voice"), player)
    }
}

/** Audio rows: the first attachment's file name, else the audio kind word. */
@Composable
private fun ColumnScope.audioRows(tracks: List<Message>, player: AudioPlayerStore) {
    tracks.forEach { message ->
        val label = message.attachments.firstOrNull()?.fileName ?: L.t("kind.audio")
        AudioRow(message, label, player)
    }
}

/*
 * Builds the link list of a peer's media tabs and the card that holds such lists.
 * PeerMediaTabsItems turns each url into one tappable row that opens the link in another app and
 * tells the user when none can. ListCard picks between the empty placeholder and a rounded surface
 * column that hosts rows like these, reading colours from LocalPalette.
 */
/** Rows of the link section: a link icon, the host and the full url on one line; a tap opens the url. */
@Composable
private fun PeerMediaTabsItems(
    collect: List<Pair<*, String>>,
    ctx: Context,
    p: Palette,
) {
    // Only the second element of each pair is used. The click lambda is remembered per context and
    // url, so it is rebuilt only when either changes.
    collect.forEach { (_, url) ->
        val cOpen = remember(ctx, url) {
            {
                Diagnostics.log("peer.link.open")
                // startActivity throws when no installed app can handle the url. The new-task flag
                // lets the call work even when ctx is not an Activity.
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    // The failure is logged by exception class name only, then the user sees the
                    // localized "no app" message.
                    Diagnostics.log("peer.link.error", e.javaClass.simpleName); notifyUser(ctx, L.t("file.noApp"))
                }
            }
        }
        // Merging descendants makes the icon and both texts one accessibility node, and the tag
        // lets tests find each row.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = cOpen).padding(horizontal = 14.dp, vertical = 10.dp).semantics(mergeDescendants = true) {}.testTag("peer.link.item"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Link icon on an accent tile
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(p.accent), contentAlignment = Alignment.Center) {
                // The icon is decorative, since the merged texts already describe the row.
                Icon(Icons.Filled.Link, contentDescription = null, tint = p.onAccent)
            }
            Column(Modifier.weight(1f)) {
                // A string with no scheme, such as "example.com/page", parses with a null host, so
                // the whole url is shown instead.
                val site = Uri.parse(url).host ?: url
                Text(site, color = p.text, fontSize = 17.sp, maxLines = 1)
                Text(url, color = TG.secondary(p), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Shows the empty placeholder when [empty]; otherwise the rows inside a rounded surface card. */
@Composable
private fun ListCard(
    empty: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When empty, the content lambda is never invoked.
    if (empty) {
        PeerMediaEmpty()
        return
    }
    val p = LocalPalette.current
    // Clipping before the background keeps the surface colour inside the rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(p.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/*
 * Renders two pieces of a peer's media list: a tappable audio row and a centered empty-state text,
 * both colored from the ambient palette. The audio row reads the message's first attachment for
 * its local URI, attachment id and duration. On tap it hands the URI and id to the shared player
 * store. The store's playing id decides whether the row shows Pause or PlayArrow.
 */
@Composable
/**
 * Audio message row: play/pause circle button, title with duration, and date/time.
 * Tapping toggles playback through the shared [AudioPlayerStore].
 */
private fun AudioRow(message: Message, title: String, store: AudioPlayerStore) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Only the row whose message id equals the store's playing id counts as playing; every other
    // row shows PlayArrow.
    val isPlaying = store.playingId.value == message.messageId
    // Only the first attachment is used. With no attachments, att is null, toggle receives null
    // for both localUri and attachmentId, and no duration suffix is shown.
    val att = message.attachments.firstOrNull()

    // The padding comes after clickable, so the padded area also reacts to taps. Merged semantics
    // make the icon and both texts one accessibility node, and the icon's null description leaves
    // the texts as its label.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                // isPlaying was captured at composition, so the log names the action the tap
                // requests: "stop" when this row was playing.
                Diagnostics.log("peer.audio", if (isPlaying) "stop" else "play")
                store.toggle(
                    context,
                    id = message.messageId,
                    uri = att?.localUri,
                    attachmentId = att?.attachmentId,
                )
            }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("peer.audio.item"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(palette.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = palette.onAccent,
            )
        }
        // weight(1f) gives the text column the width left after the 40dp button and the 12dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // With a durationSec, the label becomes " (" plus the formatted duration plus ")".
            // With none, orEmpty yields an empty suffix.
            val durLabel = att?.durationSec?.let { " (${Fmt.duration(it)})" }.orEmpty()
            // Middle ellipsis keeps both the title's start and the duration suffix visible on one
            // line.
            Text("$title$durLabel", color = palette.text, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
            Text(
                "${Fmt.dayLabel(message.sentAt)} · ${Fmt.time(message.sentAt)}",
                color = TG.secondary(palette), fontSize = 12.sp,
            )
        }
    }
}

@Composable
/** Placeholder text shown when a media tab has no items. */
private fun PeerMediaEmpty(modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The caller's modifier comes first, and full width plus 24dp vertical padding are then added
    // to it.
    Text(
        L.t("peer.tabs.empty"),
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        color = TG.secondary(p),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}

/*
 * Builds the callbacks and small UI pieces for a peer profile screen. Each factory captures
 * MutableState holders owned by the caller and returns a lambda that changes those flags, logs
 * through Diagnostics, navigates, or calls into Stores. Items picked from the action sheet first
 * close the sheet and then open their own dialog or picker, so that path never leaves both
 * showing. A chat is found from the conversation id when a Conversation is passed, falling back to
 * stores.chat.conversationWith(key). Short-lived feedback, the copied flag and the toast text, is
 * set at once and cleared later by a coroutine in the caller's scope.
 */
// State accessors, click and dismiss handlers, the toast helper and the menu content
// of the peer card.
private fun isCopied(state: MutableState<Boolean>): Boolean = state.value
/**
 * These private get/set pairs only read or write .value. Every open/close flag used by the
 * handlers below goes through them.
 */
private fun setCopied(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getToastText(state: MutableState<String?>): String? = state.value
private fun setToastText(state: MutableState<String?>, v: String?) { state.value = v }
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
            text = { Text(L.t("tg.callShort")) },
            onClick = { onCallFromMenu(stores, key, numberMenuOpen) },
            leadingIcon = { Icon(Icons.Filled.Call, null) },
        )
    }
}

internal fun MobileMenuDismiss(numberMenuOpen: MutableState<Boolean>): () -> Unit = { setNumberMenuOpen(numberMenuOpen, false) }

internal fun onCopyNumber(
    manager: ClipboardManager,
    number: String,
    scope: CoroutineScope,
    numberMenuOpen: MutableState<Boolean>,
    copied: MutableState<Boolean>,
) {
    // The menu is closed before the clipboard write, so it is already dismissed when the copied
    // feedback appears.
    setNumberMenuOpen(numberMenuOpen, false)
    manager.setText(AnnotatedString(number))
    setCopied(copied, true)
    // This reset does not check for newer copies. If copies happen at 0 and 1000 ms, the first
    // coroutine clears the flag at 1600 ms, not 2600 ms.
    scope.launch { resetCopiedFlag(copied) }
}

/**
 * This is a suspend function, so it must run inside a coroutine. If that scope is cancelled during
 * the delay, the flag stays true.
 */
internal suspend fun resetCopiedFlag(copied: MutableState<Boolean>) {
    delay(1600)
    setCopied(copied, false)
}

/**
 * The menu is closed first, then an audio call to s is started.
 */
internal fun onCallFromMenu(stores: Stores, userId: String, numberMenuOpen: MutableState<Boolean>) {
    setNumberMenuOpen(numberMenuOpen, false)
    stores.startCall(userId, MediaType.AUDIO)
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

/*
 * Builds two private parts of a peer card: a fixed-height action tile and an overflow dropdown
 * menu. Both read colours from the palette in LocalPalette when they compose, so they follow
 * whatever palette the caller provides. The tile passes a click to its onClick callback unless it
 * is disabled. The menu hands its flags and callbacks to moreMenuContent, which fills the
 * dropdown.
 */
/**
 * disabled blocks clicks and dims the tile, while faded only dims it and adds a state description.
 * For example, faded=true with disabled=false gives alpha 0.4 but clicks still reach onClick.
 */
@Composable
private fun Tile(
    title: String,
    icon: ImageVector,
    id: String,
    modifier: Modifier,
    disabled: Boolean = false,
    faded: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalPalette.current
    // Clip comes before background and clickable, so both the fill and the ripple keep the 14.dp
    // rounded corners.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .height(58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .clickable(enabled = !disabled) { onClick() }
            .alpha(if (disabled || faded) 0.4f else 1f)
            .semantics(mergeDescendants = true) {
                // The state description is set only for faded tiles. mergeDescendants joins the
                // icon and the title into one accessibility node.
                if (faded) stateDescription = L.t("call.soon")
            }
            .testTag("peer.btn.$id")
    ) {
        // The icon has no content description because the merged title text already serves as the
        // spoken label.
        Icon(
            imageVector = icon, contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = palette.accent
        )
        // The title stays on one line and is cut with an ellipsis when it does not fit the tile
        // width.
        Text(
            title,
            fontSize = 12.sp,
            color = palette.accent,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun MoreMenu(
    open: Boolean,
    onDismiss: () -> Unit,
    canSendContact: Boolean,
    canDelete: Boolean,
    isBlocked: Boolean,
    onEdit: (() -> Unit)?,
    onSendContact: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
    onReport: () -> Unit
) {
    val palette = LocalPalette.current
    // Visibility follows the caller's open flag. A dismiss request only calls onDismiss, so the
    // caller must set open to false.
    DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
        // Named arguments, because moreMenuContent takes its parameters in another order.
        moreMenuContent(
            onEdit = onEdit, onFirstItemClick = onSendContact, firstItemEnabled = canSendContact,
            onDeleteChat = onDelete, deleteEnabled = canDelete, onBlockClick = onBlock,
            onLastItemClick = onReport, palette = palette, isBlocked = isBlocked,
        )
    }
}

/*
 * Renders the shared-content area of a peer profile: a pill-shaped tab strip above lists of photos
 * and videos, files, voice notes, links and, when the chat has any, music tracks, all taken from
 * one conversation's messages. PeerMediaTabs collects the message flow, sorts it once in each
 * direction and splits it into one list per tab. The selected tab lives in remembered state and
 * decides which section renders. Grid taps call openMediaItem, which is given the viewer state;
 * while that state holds a URI, MediaViewer is shown over the chronological list until closeViewer
 * clears it.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.LinkText
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.TG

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
    // starts at the tapped URI.
    mediaViewerUri.mediaViewerUri()?.let { sel ->
        // Peer name from the open conversation.
        val peerName = conversations.firstOrNull { it.conversationId == conversationId }?.peer?.displayName.orEmpty()
        MediaViewer(
            items = chrono,
            initialUri = sel,
            0,
            peerName = peerName,
            dismiss = mediaViewerUri::closeViewer,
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
            PeerTab.FILES -> ListCard(files.isEmpty()) { filesSection(files, palette, context, stores) }
            PeerTab.VOICE -> ListCard(voices.isEmpty()) { voiceSection(voices, audio) }
            PeerTab.LINKS -> ListCard(links.isEmpty()) { linksSection(links, context, palette) }
            PeerTab.MUSIC -> ListCard(musicMsgs.isEmpty()) { audioSection(musicMsgs, audio) }
        }
    }
}

/*
 * Renders one conversation as a bottom-anchored lazy list of day labels, message bubbles,
 * missed-call rows and pin notices, built from this peer's messages in the shared stores. State
 * held with remember tracks the long-press target, the selection set, the swipe-to-reply drag and
 * the brief highlight after a jump. Bubble callbacks send actions outward: to the clipboard, a
 * share chooser, an info route, a media preview or opening a file. Reply headers and pin notices
 * both scroll to the original's row and tint it for 1.4 seconds. One audio player store lives as
 * long as the screen and is released when it leaves composition.
 */
package galledor.messenger.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.AttachKind
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

@Composable
private fun ChatScreen(
  peerId: String, stores: Stores, bridge: BridgeClient?, nav: NavHostController
) {
  val p = LocalPalette.current
  val context = LocalContext.current
  val feedback = LocalHapticFeedback.current
  val scope = rememberCoroutineScope()
  // Keyed on peerId, so the lookup is rebuilt when the screen switches peers, and derivedStateOf
  // re-runs it when the state it reads changes; an unknown id falls back to a bare PeerRef, so the
  // screen still renders.
  val peerState = remember(peerId) {
    derivedStateOf { stores.peers.firstOrNull { it.peerId == peerId } ?: PeerRef(peerId) }
  }
  val peer by peerState
  val chatPeer = peer // plain value for the rows; the bubble also gets the live state read
  // Remembered with no key, so a single store serves every bubble; the DisposableEffect keyed on
  // Unit calls releaseAll only once, when the screen leaves composition.
  val audioStore = remember { AudioPlayerStore(context) }
  DisposableEffect(Unit) {
    onDispose {
      audioStore.releaseAll()
    }
  }
  // A peer with no entry yields an empty list, so only the empty LazyColumn is drawn.
  val messages = stores.messagesByPeer[peerId].orEmpty()
  // Rebuilt only when a new messages list instance arrives; if two messages share an id,
  // associateBy keeps the later one.
  val messagesById = remember(messages) { messages.associateBy { it.messageId } }
  val listState = rememberLazyListState()
  val zones = remember { FeedGestureZones() }
  val displayed = messages.asReversed() // newest first -> reverseLayout puts newest at the bottom
  var actionFor by remember { mutableStateOf<Message?>(null) } // long-press action menu
  var highlightedId by remember { mutableStateOf<String?>(null) } // jump-to-original flash
  var selecting by remember { mutableStateOf(false) }
  var selectedIds by remember { mutableStateOf(emptySet<String>()) }
  val showSender by remember { mutableStateOf(false) }
  val sender = chatPeer.displayName
  // Swipe-to-reply: the dragged bubble, its horizontal offset and the arrow's opacity.
  var swipingId by remember { mutableStateOf<String?>(null) }
  var swipeDx by remember { mutableStateOf(0f) }
  var arrowAlpha by remember { mutableStateOf(0f) }
  var replyingTo by remember { mutableStateOf<Message?>(null) }
  var forwardFor by remember { mutableStateOf<Message?>(null) }
  var preview by remember { mutableStateOf<Message?>(null) }

  Column(Modifier.fillMaxSize().background(p.bg)) {
    // Called on every recomposition of the column, while the index below is rebuilt only when a
    // different rows instance comes back.
    val rows = buildChatRows(displayed)
    // Position of each message row in the list, for jumping to an original.
    val rowIndexById = remember(rows) {
      HashMap<String, Int>().also { index ->
        rows.forEachIndexed { n, r -> if (r is ChatRow.Msg) index[r.m.messageId] = n }
      }
    }
    LazyColumn(
      modifier = Modifier.weight(1f).fillMaxWidth().background(p.chatBg)
        .padding(horizontal = 8.dp)
        .testTag("chat.list"),
      state = listState,
      reverseLayout = true,
      contentPadding = PaddingValues(vertical = 8.dp),
    ) {
      // Stable keys keep scroll position and per-item state attached to the same row when new
      // messages shift every index.
      items(rows.size, key = { rows[it].key }) { row ->
        when (val item = rows[row]) {
          is ChatRow.Day -> {
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
              Text(
                Fmt.dayLabel(item.date),
                Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.2f))
                  .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
              )
            }
          }

          is ChatRow.Msg -> {
            val m = item.m
            // Null both when the message replies to nothing and when its target is not in the
            // loaded list; hasReply below tells these two apart.
            val replyTo = m.replyTo?.let { messagesById[it] }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
              MessageBubble(
                m,
                replyTo,
                chatPeer,
                peer,
                if (selecting) m.messageId in selectedIds else null,
                audioStore,
                onForward = { forwardFor = m },
                onOpen = { preview = m },
                onCopy = {
                  context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("m", m.text))
                },
                onInfo = { nav.navigate(AppRoute.BubbleInfo(m.messageId)) },
                onShare = {
                  val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, m.text)
                  context.startActivity(Intent.createChooser(intent, null))
                },
                onAttachment = { a ->
                  when (a.kind) {
                    // Visual media open the preview for the whole message, while any other
                    // attachment kind goes to FileCard.open with its url and mime type.
                    AttachKind.IMAGE, AttachKind.GALLERY, AttachKind.VIDEO -> preview = m
                    else -> FileCard.open(context, a.url, a.mime)
                  }
                },
                // A reply whose target is no longer loaded shows a dangling header instead of vanishing.
                hasReply = m.replyTo != null && replyTo == null,
                senderAnnotation = if (showSender) sender else null,
                onReplyClick = {
                  val target = m.replyTo
                  val index = target?.let { rowIndexById[it] }
                  if (target != null && index != null) {
                    // The tint is set only after animateScrollToItem returns, so it appears once
                    // the row is on screen, and clears 1400 ms later.
                    scope.launch {
                      listState.animateScrollToItem(index)
                      highlightedId = target
                      delay(1400)
                      if (highlightedId == target) highlightedId = null
                    }
                  }
                },
                tail = item.tail,
                modifier = Modifier
                  // Highlight the original when a jump lands on it.
                  .background(
                    if (highlightedId == m.messageId) p.accent.copy(alpha = 0.18f) else Color.Transparent,
                    RoundedCornerShape(12.dp),
                  )
                  // Slide with the drag while this bubble is being swiped.
                  .offset { IntOffset(if (swipingId == m.messageId) swipeDx.roundToInt() else 0, 0) }
                  .swipeToReply(
                    enabled = !selecting &&
                      m.kind != MessageKind.CALL_MISSED && // call-event / pin-notice bubbles
                      m.kind != MessageKind.PIN_NOTICE, // are not replyable, so no swipe either
                    key = m.messageId,
                    canSwipe = { zones.canSwipe() },
                    onProgress = { dx ->
                      swipingId = m.messageId
                      swipeDx = dx
                    },
                    onHapticArmed = {
                      feedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                      arrowAlpha = 1f
                    },
                    onDrag = { committed, _ ->
                      if (committed) replyingTo = m
                      arrowAlpha = 0f
                      swipingId = null
                      swipeDx = 0f
                    },
                  )
                  .combinedClickable(
                    onLongClick = {
                      if (!selecting) {
                        // Ignored while selecting, so a long press cannot open the action menu
                        // over an active selection.
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        actionFor = m
                      }
                    },
                    onClick = {
                      // While selecting, a tap toggles the bubble's selection; else no-op.
                      if (selecting) selectedIds =
                        selectedIds.let { s -> if (m.messageId in s) s - m.messageId else s + m.messageId }
                    },
                  ),
              )
              // Swipe-to-reply indicator, shown on the side the bubble is dragged away from.
              if (swipingId == m.messageId && swipeDx != 0f) {
                Box(
                  Modifier
                    .align(if (swipeDx < 0f) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(horizontal = 8.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.3f))
                    .testTag("swipe.arrow"),
                  contentAlignment = Alignment.Center,
                ) {
                  Icon(
                    Icons.Outlined.Reply, null,
                    // Opacity is read in graphicsLayer so a fade only touches the layer.
                    Modifier.size(18.dp).graphicsLayer {
                      alpha = arrowAlpha
                    },
                    tint = Color.White,
                  )
                }
              }
            }
          }

          is ChatRow.Missed -> {
            val m = item.m
            // The tap only stores this peer's id in openCallPeerId; whatever reacts to that field
            // does the rest.
            MissedCallRow(m, item.count) { stores.openCallPeerId = chatPeer.peerId }
          }

          is ChatRow.Notice -> {
            val m = item.m
            PinNoticeRow(m, chatPeer.displayName) {
              // Uses the same jump-and-tint sequence as a reply header, aimed at the pinned
              // message's refId; nothing happens when there is no ref or its row is not in the
              // index.
              val target = m.pinnedRef?.refId
              val index = target?.let { rowIndexById[it] }
              if (target != null && index != null) {
                scope.launch {
                  listState.animateScrollToItem(index)
                  highlightedId = target
                  delay(1400)
                  if (highlightedId == target) highlightedId = null
                }
              }
            }
          }
        }
      }
    }
  }
}

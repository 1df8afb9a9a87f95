/*
 * Event handlers and small composables for the chat screen's top bar, pin bar and feed, all driven
 * by Compose MutableState flags that the caller owns and passes in. Two menus are kept apart:
 * messageMenuOpen backs the call dropdown opened by long-pressing the call button, and
 * attachMenuOpen backs the "more" dropdown. Every menu action first closes its own menu, then logs
 * through Diagnostics, then acts, so the menu is already dismissed when a call starts or search
 * opens. Navigation leaves through NavHostController or the back dispatcher, and calls go to
 * Stores.startCall with the peer's userId and a MediaType.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import galledor.messenger.R
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

/**
 * Sets the accessibility description for the back control; it is an extension on the semantics
 * receiver, so it runs inside a semantics block.
 */
internal fun SemanticsPropertyReceiver.setBackDescription(): Unit {
  contentDescription = L.t("back")
}

/**
 * Logs the tap, then pushes the peer route built from the userId with a from=chat query, so userId
 * 42 gives "peer/42?from=chat".
 */
internal fun onTitleTap(controller: NavHostController, ref: PeerRef): Unit {
  Diagnostics.log("chat.tap", "title")
  controller.navigate("peer/${ref.userId}?from=chat")
}

// Call menu, opened by a long press on the call button.
private fun isMessageMenuOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setMessageMenuOpen(state: MutableState<Boolean>, open: Boolean): Unit {
  state.value = open
}

private fun isVideoHintShown(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setVideoHintShown(state: MutableState<Boolean>, shown: Boolean): Unit {
  state.value = shown
}

/**
 * Dark rounded bubble that dismisses itself when tapped. Modifier order matters: clip comes before
 * background so the fill gets the 12 dp corners, and clickable comes before padding so the padded
 * area also takes the tap.
 */
@Composable
internal fun videoCallHint(videoHintShown: MutableState<Boolean>): Unit {
  Text(text = L.t("hint.videoCall"), modifier = Modifier.width(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.78F)).clickable {
    hideVideoHint(videoHintShown)
  }.padding(horizontal = 12.dp, vertical = 8.dp).testTag("chat.videoHint"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

private fun hideVideoHint(videoHintShown: MutableState<Boolean>): Unit {
  setVideoHintShown(videoHintShown, false)
}

/**
 * A plain tap on the call button starts an audio call at once, and it hides the video hint first
 * so the hint is not left on screen once a call is placed.
 */
internal fun onCallAudioTap(stores: Stores, ref: PeerRef, videoHintShown: MutableState<Boolean>): Unit {
  setVideoHintShown(videoHintShown, false)
  Diagnostics.log("chat.tap", "call audio tap")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

/**
 * A long press gives haptic feedback and opens the call dropdown, where callDropdownMenu offers
 * the choice between audio and video.
 */
internal fun onCallLongPress(feedback: HapticFeedback, messageMenuOpen: MutableState<Boolean>): Unit {
  feedback.performHapticFeedback(HapticFeedbackType.LongPress)
  setMessageMenuOpen(messageMenuOpen, true)
}

internal fun SemanticsPropertyReceiver.setCallDescription(): Unit {
  contentDescription = L.t("peer.call")
}

private fun closeMessageMenu(messageMenuOpen: MutableState<Boolean>): Unit {
  setMessageMenuOpen(messageMenuOpen, false)
}

/**
 * Has two entries, audio and video; each goes through its own handler, which closes
 * messageMenuOpen before starting a call of the matching MediaType.
 */
@Composable
internal fun ColumnScope.callDropdownMenu(stores: Stores, ref: PeerRef, messageMenuOpen: MutableState<Boolean>): Unit {
  DropdownMenuItem(text = {
    Text(text = L.t("immersive.call"))
  }, onClick = {
    onCallAudioMenu(stores, ref, messageMenuOpen)
  }, leadingIcon = {
    Icon(painter = painterResource(id = R.drawable.ic_action_call), contentDescription = null, modifier = Modifier.size(18.dp))
  })
  DropdownMenuItem(text = {
    Text(L.t("tg.videoCall"))
  }, onClick = {
    onCallVideoMenu(stores, ref, messageMenuOpen)
  }, leadingIcon = {
    Icon(painter = painterResource(id = R.drawable.tg_ic_videocall), contentDescription = null, modifier = Modifier.size(18.dp))
  })
}

internal fun onCallAudioMenu(stores: Stores, ref: PeerRef, messageMenuOpen: MutableState<Boolean>): Unit {
  setMessageMenuOpen(messageMenuOpen, false)
  Diagnostics.log("chat.tap", "call audio menu")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

internal fun onCallVideoMenu(stores: Stores, ref: PeerRef, messageMenuOpen: MutableState<Boolean>): Unit {
  setMessageMenuOpen(messageMenuOpen, false)
  Diagnostics.log("chat.tap", "call video menu")
  stores.startCall(ref.userId, MediaType.VIDEO)
}

private fun isAttachMenuOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setAttachMenuOpen(state: MutableState<Boolean>, open: Boolean): Unit {
  state.value = open
}

internal fun openAttachMenu(attachMenuOpen: MutableState<Boolean>): Unit {
  setAttachMenuOpen(attachMenuOpen, true)
}

internal fun SemanticsPropertyReceiver.setMoreDescription(): Unit {
  contentDescription = L.t("tg.more")
}

private fun closeAttachMenu(attachMenuOpen: MutableState<Boolean>): Unit {
  setAttachMenuOpen(attachMenuOpen, false)
}

/**
 * Both call entries are disabled while hasCall is true, so a second call can't be started from
 * this menu; the search entry stays enabled. Each entry's handler closes attachMenuOpen before it
 * acts.
 */
@Composable
internal fun ColumnScope.moreDropdownMenu(hasCall: Boolean, stores: Stores, ref: PeerRef, attachMenuOpen: MutableState<Boolean>, searchActive: MutableState<Boolean>): Unit {
  DropdownMenuItem(text = {
    Text(text = L.t("immersive.call"))
  }, onClick = {
    onMoreAudio(stores, ref, attachMenuOpen)
  }, modifier = Modifier.testTag("chat.more.audio"), enabled = !hasCall)
  DropdownMenuItem(text = {
    Text(text = L.t("tg.videoCall"))
  }, onClick = {
    onMoreVideo(stores, ref, attachMenuOpen)
  }, modifier = Modifier.testTag("chat.more.video"), enabled = !hasCall)
  DropdownMenuItem(text = {
    Text(text = L.t("tg.searchMessages"))
  }, onClick = {
    onMoreSearch(attachMenuOpen, searchActive)
  }, modifier = Modifier.testTag("chat.more.search"))
}

internal fun onMoreAudio(stores: Stores, ref: PeerRef, attachMenuOpen: MutableState<Boolean>): Unit {
  setAttachMenuOpen(attachMenuOpen, false)
  Diagnostics.log("chat.tap", "call audio more")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

internal fun onMoreVideo(stores: Stores, ref: PeerRef, attachMenuOpen: MutableState<Boolean>): Unit {
  setAttachMenuOpen(attachMenuOpen, false)
  Diagnostics.log("chat.tap", "call video more")
  stores.startCall(ref.userId, MediaType.VIDEO)
}

/**
 * Closes the more menu before turning search on, so the dropdown is not left open above the search
 * field.
 */
internal fun onMoreSearch(attachMenuOpen: MutableState<Boolean>, searchActive: MutableState<Boolean>): Unit {
  setAttachMenuOpen(attachMenuOpen, false)
  setSearchActive(searchActive, true)
}

/**
 * Forwards every argument unchanged and in the same order to pinBarTap, which does all the work.
 */
internal fun onPinBarTap(pins: State<*>, pinIds: MutableState<*>, hasPins: Boolean, messagesById: Map<*, *>,
    context: Context, pinVisible: MutableState<*>, isPinBarOpen: Boolean, scope: CoroutineScope,
    idIndex: HashMap<*, *>, index: Int, listState: LazyListState, tapState: MutableState<*>): Unit {
  pinBarTap(pins, pinIds, hasPins, messagesById, context, pinVisible, isPinBarOpen, scope, idIndex, index, listState, tapState)
}

// Hides the pin bar by remembering the ids of all currently pinned messages.
internal fun onPinBarClose(pinState: State<List<Message>>, pinIdsState: MutableState<List<String>>): Unit {
  // Pinned messages with ids "a" and "b" store ["a", "b"]; an empty pinned list stores an empty id
  // list.
  val ids = getPinnedMessages(pinState).map {
    it.messageId
  }
  setPinnedIds(pinIdsState, ids)
  Diagnostics.log("chat.pin.barClose")
}

/**
 * Shows the pin list, then logs the event.
 */
internal fun onPinListOpen(pinListVisible: MutableState<Boolean>): Unit {
  setPinListVisible(pinListVisible, true)
  Diagnostics.log("chat.pin.list")
}

/**
 * Prefers the back dispatcher so that its registered back callbacks run. With no dispatcher it
 * logs an error and pops the navigation back stack directly. startX is only written to the log.
 */
internal fun onEdgeBack(dispatcher: OnBackPressedDispatcher?, controller: NavHostController, startX: Int): Unit {
  Diagnostics.log("chat.tap", "edge-swipe-back x0=$startX")
  if (dispatcher != null) {
    dispatcher.onBackPressed()
  } else {
    Diagnostics.log("chat.edgeBack.error", "no back dispatcher: popBackStack")
    controller.popBackStack()
  }
}

/**
 * Passes only the item count and the list state to FeedProbe.layout; the layout coordinates are
 * not passed on.
 */
internal fun onFeedLayout(items: List<*>, listState: LazyListState, coordinates: LayoutCoordinates): Unit {
  FeedProbe.layout(items.size, listState)
}

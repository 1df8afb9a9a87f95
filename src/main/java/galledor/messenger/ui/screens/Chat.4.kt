/*
 * Builds the chat screen's lazy list: a fixed spacer, then at most one support AI item, then one
 * item per ChatRow, each drawn by chatRowItem with the screen's shared state passed through
 * unchanged. The AI consent card's callbacks read and write the MutableState flags owned by the
 * caller, so the card, the waiting line and the rows all react to the same values. Agreeing to the
 * AI starts a coroutine that warms the model, marks a pending AI request and sends an accept
 * command to the support agent.
 */
package galledor.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

fun buildChatList(
    showAiCard: Boolean,
    showAiWaiting: Boolean,
    rows: List<ChatRow>,
    scope: CoroutineScope,
    stores: Stores,
    aiAccepted: MutableState<Boolean>,
    aiDismissed: MutableState<Boolean>,
    aiRequest: MutableState<Boolean>,
    palette: Palette,
    ref: PeerRef,
    zones: FeedGestureZones,
    groupMode: Boolean,
    selectedRows: MutableState<*>,
    rowExtras: Map<*, *>,
    supportMode: Boolean,
    rowCache: HashMap<*, *>,
    firstUnread: Int,
    listState: LazyListState,
    context: Context,
    replyTarget: MutableState<*>,
    selfAddress: String,
    feedback: HapticFeedback,
    store: AudioPlayerStore,
    peerOnline: Boolean,
    peerState: State<*>,
    controller: NavHostController,
    connectionState: State<*>,
    rowMenu: MutableState<*>,
    editTarget: MutableState<*>,
    forwardTarget: MutableState<*>,
    deleteTarget: MutableState<*>,
    previewTarget: MutableState<*>,
    searchQuery: MutableState<*>,
    highlightKey: MutableState<*>,
    pinnedRow: MutableState<*>,
    scrollRequest: MutableState<*>,
    draftState: MutableState<*>,
    lazyColumn: LazyListScope
) {
    // Служебный элемент «bottom» всегда идёт первым в списке.
    lazyColumn.item(key = "bottom") {
        Spacer(Modifier.height(8.dp))
    }
    // Карточка согласия с ИИ либо строка ожидания ответа ИИ.
    if (showAiCard) {
        // If both showAiCard and showAiWaiting are true, only the card is added. The constant keys
        // keep these items' remembered state apart from the rows' state.
        lazyColumn.item(key = "support.ai.card") {
            supportAiCardItem(scope, stores, aiAccepted, aiDismissed, aiRequest, this)
        }
    } else if (showAiWaiting) {
        lazyColumn.item(key = "support.ai.waiting") {
            supportAiWaitingItem(palette, this)
        }
    }
    // Row keys come from chatItemKey, so every ChatRow key must be unique. Compose rejects
    // duplicate keys in a lazy list. aiDismissed is also passed to each row, so rows can change
    // the same flag the card uses.
    lazyColumn.items(
        count = rows.size,
        key = { index -> chatItemKey(rows, index) }
    ) { index ->
        chatRowItem(
            rows,
            ref,
            zones,
            groupMode,
            selectedRows,
            rowExtras,
            supportMode,
            rowCache,
            firstUnread,
            scope,
            listState,
            context,
            stores,
            replyTarget,
            selfAddress,
            palette,
            feedback,
            store,
            peerOnline,
            peerState,
            controller,
            connectionState,
            rowMenu,
            editTarget,
            forwardTarget,
            deleteTarget,
            previewTarget,
            searchQuery,
            highlightKey,
            pinnedRow,
            aiDismissed,
            scrollRequest,
            draftState,
            this,
            index
        )
    }
}

@Composable
private fun supportAiCardItem(
    scope: CoroutineScope,
    stores: Stores,
    aiAccepted: MutableState<Boolean>,
    aiDismissed: MutableState<Boolean>,
    aiRequest: MutableState<Boolean>,
    item: LazyItemScope
) {
    // This value is read once per composition and only drives what the card shows. The callbacks
    // check the flag again when they are clicked, so they do not act on a stale copy.
    val accepted = isAiConsentAccepted(aiAccepted)
    // The lambda is remembered with no keys, so it keeps the aiAccepted and aiDismissed objects
    // from the first composition. Cancel does nothing once consent is accepted.
    val onCancel: () -> Unit = remember {
        {
            if (!isAiConsentAccepted(aiAccepted)) {
                setAiConsentDismissed(aiDismissed, true)
                Diagnostics.log("support.ai", "cancel")
            }
        }
    }
    // The lambda is rebuilt only when scope or stores change. The accepted flag guards the tap: it
    // is set before launch and cleared after the message is sent. A tap while the work runs does
    // nothing, but a later tap repeats the whole sequence.
    val onAgree: () -> Unit = remember(scope, stores) {
        {
            if (!isAiConsentAccepted(aiAccepted)) {
                setAiConsentAccepted(aiAccepted, true)
                Diagnostics.log("support.ai", "agree")
                scope.launch {

                    // The steps run in order inside the coroutine. If warmChatLLM or sendMessage
                    // throws, the remaining steps, including clearing aiAccepted, do not run.
                    stores.warmChatLLM()
                    aiRequest.value = true
                    Diagnostics.log("support.ai", "aliceRequest")
                    stores.sendMessage(SUPPORT_AGENT_ADDR, SUPPORT_AI_ACCEPT_COMMAND)
                    aiAccepted.value = false
                }
            }
        }
    }
    AIConsentCard(
        accepted,
        onCancel,
        onAgree
    )
}

@Composable
private fun supportAiWaitingItem(
    palette: Palette,
    item: LazyItemScope
) {
    // The waiting line reuses the localized connecting text. The test tag matches the item key so
    // UI tests can find it.
    val s = L.t("conn.connecting")
    Text(
        s,
        Modifier
            .fillMaxWidth()
            .padding(
                vertical = 6.dp
            )
            .testTag("support.ai.waiting"),
        palette.text2,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Called with indices from 0 until rows.size, so the lookup stays in range as long as rows is the
 * same list the item count was taken from.
 */
private fun chatItemKey(
    rows: List<ChatRow>,
    index: Int
): Any = rows[index].key

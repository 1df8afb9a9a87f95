/*
 * Draws one chat-list row as row-scoped content. It looks up the conversation's typing kind, then
 * renders TGChatRow. A long press stores the conversation in toDelete, and a tap navigates to
 * "chat/" plus its id.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import galledor.messenger.ui.Conversation
import galledor.messenger.ui.Palette
import galledor.messenger.ui.TG
import galledor.messenger.ui.TypingKind

internal class ChatRowSwipeContent(
    private val conversation: Conversation,
    private val palette: Palette,
    private val nav: NavHostController,
    private val typing: State<Map<String, TypingKind>>,
    private val toDelete: MutableState<Conversation?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading typing.value during composition makes the row recompose when the map changes;
        // kind is null when the conversation has no entry.
        val kind = typing.value[conversation.conversationId]
        TGChatRow(
            conversation,
            kind,
            modifier =
                Modifier
                    .background(TG.listBg(palette))
                    .combinedClickable(
                        onLongClick = { toDelete.value = conversation },
                        onClick = { nav.navigate("chat/${conversation.conversationId}") },
                    ).padding(horizontal = 16.dp)
                    .testTag("chat.row"),
        )
    }
}

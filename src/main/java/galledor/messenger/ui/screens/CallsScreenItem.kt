/*
 * Renders one row of a lazy list of call records, chosen by index from the list given at
 * construction. The constructor holds the data and shared state, and invoke reads items[index]. A
 * tap on the row goes to CallRowTapAction with the editing flag and the shared selected set. The
 * separate info box sends the record to OpenCallPeerAction with the nav controller. In editing
 * mode, a circle shows whether the call's id is in selected.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallDirection
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG

/**
 * selected is a MutableState set of call ids shared with the caller, and reading selected.value
 * during composition makes the row recompose when the set changes.
 */
class CallsScreenItem(
    private val items: List<CallRecord>,
    private val editing: Boolean,
    private val stores: Stores,
    private val selected: MutableState<Set<String>>,
    private val palette: Palette,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, and an index outside items throws
        // IndexOutOfBoundsException.
        val c = items[index]
        // Computed once per composition and used only to choose between the error and normal color
        // for the peer name.
        val missed = CallText.isMissedOrDeclined(c)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 58.dp)
                .clickable(onClick = CallRowTapAction(editing, c, stores, selected))
                .padding(end = 8.dp).testTag("call.row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (editing) Box(Modifier.padding(start = 12.dp)) {
                TGSelectCircle(c.callId in selected.value)
            }
            // Значок исходящего звонка
            Box(Modifier.size(width = 34.dp, height = 20.dp), contentAlignment = Alignment.Center) {
                // The 34×20 box is drawn even for incoming calls, so avatars line up in every row;
                // only outgoing calls put an icon in it, a camera for VIDEO and a phone otherwise.
                if (c.direction == CallDirection.OUTGOING) Icon(
                    if (c.mediaType == MediaType.VIDEO) Icons.Filled.Videocam else Icons.Filled.Call,
                    null, modifier = Modifier.size(12.dp), tint = TG.secondary(palette),
                )
            }
            AvatarView(peer = c.peer, size = TG.smallAvatar)
            // weight(1f) gives the leftover width to the text column, so the timestamp and info
            // button keep their size and a long name is cut with an ellipsis.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(c.peer.displayName, color = if (missed) palette.error else palette.text,
                    fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(CallText.kind(c), color = TG.secondary(palette), fontSize = 15.sp, maxLines = 1)
            }
            Text(Fmt.listStamp(c.startedAt), color = TG.secondary(palette),
                fontSize = 15.sp, modifier = Modifier.padding(start = 6.dp))
            // This box has its own clickable, so a tap here goes to OpenCallPeerAction instead of
            // the row action, and Role.Button marks it for accessibility.
            Box(Modifier.size(width = 40.dp, height = 44.dp).clickable(onClick = OpenCallPeerAction(nav, c))
                .semantics { role = Role.Button }, contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Info, null, modifier = Modifier.size(22.dp), tint = palette.accent)
            }
        }
        // 86 equals the 34dp icon box plus the 40dp avatar plus the 12dp column padding, so
        // outside editing mode the line starts under the name text.
        TGSeparator(inset = TG.textColumn)
    }
}

/*
 * Draws one forward-picker grid cell for an index: a clipped, clickable column with the peer's
 * avatar above the peer's name. The click handler and semantics block are
 * ForwardPickerConversationClick and ForwardPickerPeerDescription instances. When the cell is
 * tapped, the click handler finds the conversation id and hands it to onPick. Items, onPick,
 * stores and palette are fixed at construction, and each call only selects a target by index.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores

/**
 * Grid row: avatar + centered name.
 */
internal class ForwardPickerGridItem(
    private val items: List<ForwardPickerTarget>,
    private val onPick: (convId: String) -> Unit,
    private val stores: Stores,
    private val palette: Palette,
) {
    @Composable
    fun Item(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // match this list.
        val target = items[index]
        // Clip comes before clickable, so the press ripple stays inside the 10 dp rounded shape.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember(onPick, target, stores) {
                    // Remembered on onPick, target and stores, so a new handler is built only when
                    // one of them changes and recompositions otherwise reuse the same instance.
                    ForwardPickerConversationClick(onPick, target, stores)
                })
                .semantics(properties = remember(target) { ForwardPickerPeerDescription(target) })
                .testTag("forward.target"),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarView(target.peer, size = 58)
            // Long names wrap to at most two centered lines and end with an ellipsis; fillMaxWidth
            // makes the centering span the whole cell.
            Text(
                target.peer.displayName, color = palette.text, fontSize = 12.sp,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

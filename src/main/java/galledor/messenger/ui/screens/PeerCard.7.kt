/*
 * Builds the link list of a peer's media tabs and the card that holds such lists.
 * PeerMediaTabsItems turns each url into one tappable row that opens the link in another app and
 * tells the user when none can. ListCard picks between the empty placeholder and a rounded surface
 * column that hosts rows like these, reading colours from LocalPalette.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Palette
import galledor.messenger.ui.TG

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

/*
 * Draws the delete, resume, pause and send icon buttons for the locked recording row, and each one
 * passes a tap to the caller's onClick lambda. They hold no state, so the caller decides which
 * buttons appear and what each tap does.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import galledor.messenger.R
import galledor.messenger.ui.L

// Actions of the locked voice recording row; each one is clickable and announces its action.

@Composable
private fun LockedDeleteAction(onClick: () -> Unit) {
    // The icon's own description is null so the spoken label comes only from the semantics on the
    // clickable modifier, and clip comes before clickable so the press ripple stays inside the
    // shape.
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = null,
        modifier = Modifier.size(24.dp).clip(Shapes.small).clickable { onClick() }.semantics { contentDescription = L.t("voice.delete") },
        tint = Accent
    )
}

@Composable
private fun LockedResumeAction(onClick: () -> Unit) {
    // This uses the same modifier chain as the delete action and differs only in its drawable and
    // label key.
    Icon(
        painter = painterResource(R.drawable.ic_play),
        contentDescription = null,
        modifier = Modifier.size(24.dp).clip(Shapes.small).clickable { onClick() }.semantics { contentDescription = L.t("voice.resume") },
        tint = Accent
    )
}

@Composable
private fun LockedPauseAction(onClick: () -> Unit) {
    Icon(
        painter = painterResource(R.drawable.ic_pause),
        contentDescription = null,
        modifier = Modifier.size(24.dp).clip(Shapes.small).clickable { onClick() }.semantics { contentDescription = L.t("voice.pause") },
        tint = Accent
    )
}

@Composable
private fun LockedSendAction(onClick: () -> Unit) {
    // This icon is drawn at 22dp instead of 24dp, and its label is the fixed text Send instead of
    // an L.t key.
    Icon(
        painter = painterResource(R.drawable.ic_send),
        contentDescription = null,
        modifier = Modifier.size(22.dp).clip(Shapes.small).clickable { onClick() }.semantics { contentDescription = "Send" },
        tint = Accent
    )
}

private fun acceptRecorded(it: String) = true

/*
 * Renders a rounded, bordered card with a consent message and two equal-width pill buttons, cancel
 * and agree, which report taps through onCancel and onAgree. While saving is true, both buttons
 * ignore clicks, the cancel button is dimmed and the agree button shows a white spinner instead of
 * its label. The caller owns the saving flag and must clear it to enable the buttons again. Test
 * tags on the card and on each button let UI tests find them.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette

@Composable
private fun AIConsentCard(
    saving: Boolean,
    onCancel: () -> Unit,
    onAgree: () -> Unit,
) {
    // Colors come from LocalPalette.current, so the card follows whatever palette the surrounding
    // composition provides.
    val palette = LocalPalette.current
    // Modifier order matters: the first padding lies outside the clip, background and border, so
    // it acts as an outer margin, while the last padding(14.dp) insets the content inside the
    // border.
    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface)
            .border(1.dp, palette.line, RoundedCornerShape(16.dp))
            .padding(14.dp)
            .testTag("support.ai.card"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(L.t("support.ai.consent"), color = palette.text, fontSize = 15.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both boxes splits the row's width evenly between them after the 10.dp
            // gap.
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(palette.line.copy(alpha = 0.6f))
                    .alpha(if (saving) 0.5f else 1f)
                    .clickable(enabled = !saving) { onCancel() }
                    .testTag("support.ai.cancel"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    L.t("support.ai.cancel"),
                    color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(palette.accent)
                    .clickable(enabled = !saving) { onAgree() }
                    .testTag("support.ai.agree"),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes the label's place, so the button keeps its 40.dp height and
                // shape while the save runs.
                if (saving) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        L.t("support.ai.agree"),
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

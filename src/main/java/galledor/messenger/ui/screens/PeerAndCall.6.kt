/*
 * Renders one round call-control button with a one-line caption under it, with colors taken from
 * the shared palette. The on flag selects the filled look and video selects colors for drawing
 * over a video feed. Faded dims the whole control to half opacity.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.localPalette

/**
 * The button and caption share one Column, so the tag and the faded alpha apply to both, while
 * onClick sits only on the 72 dp circle and a tap on the caption does nothing. Desc defaults to
 * label, so accessibility services read the caption text unless another description is passed.
 */
@Composable
private fun CallControl(
    icon: ImageVector,
    label: String,
    on: Boolean,
    video: Boolean,
    faded: Boolean = false,
    tag: String? = null,
    desc: String = label,
    /** Максимальная ширина подписи; null — без ограничения. */
    labelMaxWidth: Dp? = null,
    onClick: () -> Unit,
) {
    val p = localPalette.current
    // When tag is null, then() appends an empty Modifier, so the chain is unchanged and no test
    // tag is set.
    Column(
        modifier = Modifier
            .alpha(if (faded) 0.5f else 1f)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Branch order matters: on and video together are checked first, so
                        // on=true, video=true gives white rather than p.text.
                        on && video -> Color.White
                        on -> p.text
                        // Only the plain off state, where neither on nor video is set, gets a
                        // visible 1 dp p.line border. Every other state uses a transparent border.
                        video -> Color.Black.copy(alpha = 0.35f)
                        else -> p.glass
                    },
                )
                .border(
                    1.dp,
                    if (!on && !video) p.line else Color.Transparent,
                    CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = desc,
                modifier = Modifier.size(28.dp),
                tint = when {
                    // The tint follows the same branch order as the background, so each state
                    // pairs an icon color with its fill. For example, on outside video draws a
                    // p.bg icon on a p.text circle.
                    on && video -> Color(0xFF1C262F)
                    on -> p.bg
                    video -> Color.White
                    else -> p.text
                },
            )
        }
        // Под кнопкой — подпись
        Spacer(Modifier.height(8.dp))
        // The caption is cut to one line with an ellipsis. Without labelMaxWidth it keeps its
        // natural width, so a long label widens the Column.
        Text(
            text = label,
            modifier = labelMaxWidth?.let { Modifier.widthIn(max = it) } ?: Modifier,
            color = if (video) Color.White else p.text,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

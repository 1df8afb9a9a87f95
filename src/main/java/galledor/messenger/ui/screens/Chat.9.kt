/*
 * Provides Compose helpers for chat bubbles: sizing a media bubble from its first attachment's
 * pixel dimensions, decoding an image from a content URI into a cropped full-size image, drawing a
 * seeded bar waveform whose played part follows progress, and turning URLs and phone numbers in
 * message text into tappable links. The functions share no state and may be called independently.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Message
import galledor.messenger.ui.Palette
import java.util.regex.Pattern

// Height of a media bubble derived from the first attachment's aspect ratio at a 230 width.
private fun aspectHeight(m: Message): Dp {
    val ref = m.attachments.firstOrNull()
    // A missing width or height falls back to 160 dp. Otherwise, for example, 1000x2000 pixels
    // gives 2000*230/1000 = 460, which is clamped to 320.
    val w = ref?.pixelWidth ?: return 160.dp
    val h = ref.pixelHeight ?: return 160.dp
    return (h * 230f / w).coerceIn(100f, 320f).dp
}
@Composable
fun AsyncImage(uri: String) {
    val context = LocalContext.current
    // The state starts as null and restarts when the uri changes, so nothing is drawn until
    // decoding finishes.
    val bmp by produceState<Bitmap?>(null, uri) {
        value = try {
            context.contentResolver.openInputStream(shareableUri(context, uri))?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
            Diagnostics.log("media.image.error", e.javaClass.simpleName)
            null
        }
    }
    bmp?.let {
        Image(
            bitmap = it.asImageBitmap(), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
    }
}
@Composable
fun Waveform(progress: Float, seed: Int, p: Palette, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val bars = 28
        for (i in 0 until bars) {
            // Pseudo-random bar height derived from the seed, between 6 and 26 dp.
            val h = 6f + (abs(seed * (i + 1) * -1640531535) % 1000) / 1000f * 20f
            // A bar counts as played when its start fraction is below progress. With progress 0.5,
            // bars 0 through 13 are highlighted.
            val played = i / bars.toFloat() < progress
            Box(
                Modifier.size(width = 3.dp, height = h.dp).clip(CircleShape)
                    .background(if (played) p.accent else p.accent.copy(alpha = .35f)),
            )
        }
    }
}
fun linkify(s: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(s)
    val urlRegex = Pattern.compile("(https?://\\S+|www\\.\\S+)")
    // A match needs at least 9 characters: a digit, seven or more digits, spaces, dashes or
    // brackets, then a closing digit.
    val phoneRegex = Pattern.compile("\\+?\\d[\\d\\s\\-()]{7,}\\d")
    fun styles(): androidx.compose.ui.text.TextLinkStyles = TextLinkStyles(
        style = SpanStyle(color = color, textDecoration = TextDecoration.Underline),
    )
    fun apply(regex: Pattern, scheme: String) {
        val m = regex.matcher(s)
        while (m.find()) {
            val url = if (scheme.isEmpty()) {
                if (m.group().startsWith("http")) m.group() else "https://${m.group()}"
            } else scheme + m.group().filter { it.isDigit() || it == '+' }
            addLink(LinkAnnotation.Url(url, styles()), m.start(), m.end())
        }
    }
    // Both passes run over the original text, so a range matched by both patterns gets two links.
    apply(urlRegex, ""); apply(phoneRegex, "tel:")
}

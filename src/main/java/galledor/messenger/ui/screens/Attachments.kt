/*
 * Turns an attachment's upload and download state into both what a tap does and what the user sees
 * in a chat message. attachmentTap checks state in a fixed order: an active upload first, then
 * whether the file is local, then the download state. DownloadBadge, FileRow and MediaTile read
 * the same fields in the same order, so the icon drawn matches the action a tap triggers, such as
 * Close for a cancel and Refresh for a retry. FileRow and MediaTile only forward taps through
 * onTap. BlurredImage decodes a preview once per uri and shows a coarse blur of it.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.ChatPort
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.DownloadState
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.UploadPhase

/**
 * The order of the checks matters. A message that is still sending is cancelled even if its file
 * is already on the device. A local file then opens whatever the server-side downloadState says.
 */
fun attachmentTap(
    ctx: Context,
    chat: ChatPort,
    m: Message,
    a: AttachmentRef,
    onOpenLocal: (AttachmentRef) -> Unit
) {
    // Cancellation goes by messageId, so the whole message's sending is cancelled, not only this
    // attachment.
    if (a.uploadPhase != null) {
        chat.cancelSending(m.messageId)
        Diagnostics.log("chat.upload", "cancel kind=${a.kind.name.lowercase()}")
        return
    }
    if (AttachmentState.isLocal(a)) {
        onOpenLocal(a)
        return
    }
    // This when covers every DownloadState without an else. A new state therefore has to be
    // handled here and in both whens of DownloadBadge.
    when (a.downloadState) {
        // A retry after FAILED makes the same call as a first download. The log records which of
        // the two states it started from.
        DownloadState.NOT_LOADED, DownloadState.FAILED -> {
            chat.download(a.attachmentId)
            Diagnostics.log("chat.file", "download kind=${a.kind.name.lowercase()} from=${a.downloadState.name.lowercase()}")
        }
        DownloadState.LOADING -> {
            chat.cancelDownload(a.attachmentId)
            Diagnostics.log("chat.file", "cancel kind=${a.kind.name.lowercase()}")
        }
        // Reached when the state says READY but isLocal is false. The user is told, and the file
        // is requested again.
        DownloadState.READY -> {
            notifyUser(ctx, L.t("file.notOnPhone"))
            chat.download(a.attachmentId)
            Diagnostics.log("chat.file", "ready-but-missing \u2192 download")
        }
        // An expired file gets only a hint. No download is started.
        DownloadState.EXPIRED -> {
            notifyUser(ctx, L.t("file.expiredHint"))
            Diagnostics.log("chat.file", "expired")
        }
    }
}

/**
 * The default size is 44dp, and MediaTile passes 48dp. The icon takes 45% of the size, so 44dp
 * gives 19.8dp and 48dp gives 21.6dp.
 */
@Composable
fun DownloadBadge(a: AttachmentRef, size: Dp = 44.dp) {
    val palette = LocalPalette.current
    val local = AttachmentState.isLocal(a)
    // The colour follows the same precedence as attachmentTap. Only FAILED uses the error colour,
    // EXPIRED is muted, and every other case uses the accent.
    val badgeColor = when {
        a.uploadPhase != null -> palette.accent
        local -> palette.accent
        else -> when (a.downloadState) {
            DownloadState.NOT_LOADED, DownloadState.READY -> palette.accent
            DownloadState.FAILED -> palette.error
            DownloadState.LOADING -> palette.accent
            DownloadState.EXPIRED -> palette.text2
        }
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(badgeColor),
        contentAlignment = Alignment.Center
    ) {
        // The 4dp inset keeps the progress ring inside the clipped circle, and the icon is drawn
        // on top of it.
        val fillModifier = Modifier
            .fillMaxSize()
            .padding(4.dp)
        // PREPARING has no fraction, so it gets an indeterminate spinner. UPLOADING gets a
        // determinate ring. The progress lambdas read the fraction at draw time.
        if (a.uploadPhase == UploadPhase.PREPARING) {
            CircularProgressIndicator(
                modifier = fillModifier,
                color = palette.onAccent,
                strokeWidth = 2.5.dp
            )
        } else if (a.uploadPhase == UploadPhase.UPLOADING) {
            CircularProgressIndicator(
                progress = { AttachmentState.uploadFraction(a) },
                modifier = fillModifier,
                color = palette.onAccent,
                strokeWidth = 2.5.dp,
                trackColor = palette.onAccent.copy(alpha = 0.3f)
            )
        } else if (!local && a.downloadState == DownloadState.LOADING) {
            CircularProgressIndicator(
                progress = { AttachmentState.downloadFraction(a) },
                modifier = fillModifier,
                color = palette.onAccent,
                strokeWidth = 2.5.dp,
                trackColor = palette.onAccent.copy(alpha = 0.3f)
            )
        }

        // Icons pair with the tap actions: Close cancels an upload or a download, ArrowDownward
        // and Refresh download, and PriorityHigh marks expiry.
        val icon = when {
            a.uploadPhase != null -> Icons.Filled.Close
            local -> Icons.Filled.Description
            else -> when (a.downloadState) {
                DownloadState.NOT_LOADED, DownloadState.READY -> Icons.Filled.ArrowDownward
                DownloadState.FAILED -> Icons.Filled.Refresh
                DownloadState.LOADING -> Icons.Filled.Close
                DownloadState.EXPIRED -> Icons.Filled.PriorityHigh
            }
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.45f),
            tint = palette.onAccent
        )
    }
}

/**
 * The subtitle is computed once and reused for its text and its colour check.
 */
@Composable
fun FileRow(
    a: AttachmentRef,
    textColor: Color,
    onTap: () -> Unit
) {
    val palette = LocalPalette.current
    val s = AttachmentState.subtitle(a)
    // semantics(true) merges the children into one node. Its stateDescription carries
    // AttachmentState.key(a), so the row's state can be read as a whole.
    Row(
        modifier = Modifier
            .clickable { onTap() }
            .semantics(true) { stateDescription = AttachmentState.key(a) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        DownloadBadge(a = a)
        Column(
            modifier = Modifier.widthIn(max = 220.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // MiddleEllipsis keeps both the start and the end of a long name, including any
            // extension, within two lines and 220dp.
            Text(
                text = a.fileName ?: L.t("kind.file"),
                color = textColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 2
            )
            // The subtitle turns to the error colour when isProblem reports the attachment.
            Text(
                text = s,
                color = if (AttachmentState.isProblem(a)) palette.error else palette.text2,
                fontSize = 13.sp,
                maxLines = 3
            )
        }
    }
}

/**
 * a may be null. The tile then shows only the kind placeholder icon, draws no overlay, and its
 * stateDescription is "none".
 */
@Composable
fun MediaTile(
    m: Message,
    a: AttachmentRef?,
    width: Dp,
    height: Dp,
    onTap: () -> Unit
) {
    val palette = LocalPalette.current
    // The null check comes first, so isLocal is only called on a real attachment.
    val local = a != null && AttachmentState.isLocal(a)
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(15.dp))
            .background(Color.Black.copy(alpha = 0.12f))
            .clickable { onTap() }
            .testTag("msg.attachment")
            .semantics(true) { stateDescription = if (a != null) AttachmentState.key(a) else "none" },
        contentAlignment = Alignment.Center
    ) {
        val previewUri = a?.previewUri
        // The base layer is chosen in this order: the full local image, then a blurred preview,
        // then a kind icon. If a preview exists but fails to decode, neither an image nor an icon
        // appears.
        if (local) {
            AsyncImage(a!!.localUri!!)
        } else if (previewUri != null) {
            BlurredImage(uri = previewUri)
        } else {
            Icon(
                imageVector = if (m.kind == MessageKind.VIDEO) Icons.Outlined.Videocam else Icons.Outlined.Image,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = palette.text2
            )
        }

        // && binds tighter than ||. The overlay shows while uploading, or when the file is not
        // local and the state is not READY. For example, a local file marked NOT_LOADED gets no
        // overlay.
        if (a != null && (a.uploadPhase != null || !local && a.downloadState != DownloadState.READY)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The 48dp badge sits in a 52dp dark circle, which leaves a 2dp ring of
                    // contrast over bright images.
                    DownloadBadge(a = a, 48.dp)
                }
                val s = AttachmentState.subtitle(a)
                // An empty subtitle draws no pill at all, rather than an empty dark capsule.
                if (s.isNotEmpty()) {
                    Text(
                        text = s,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.45f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        } else if (m.kind == MessageKind.VIDEO) {
            // The play icon appears only when no overlay does, so the centre never holds two
            // stacked controls.
            Icon(
                imageVector = Icons.Filled.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = Color.White.copy(alpha = 0.9f)
            )
        }
    }
}

@Composable
fun BlurredImage(uri: String) {
    val context = LocalContext.current
    // produceState restarts whenever uri changes and starts at null, so nothing is drawn until
    // decoding finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = uri) {
        value = try {
            // Reading and decoding run on the IO dispatcher, off the main thread. use closes the
            // stream on every path, including the early returns for a null stream or a failed
            // decode.
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(shareableUri(context, uri)).use { stream ->
                    stream ?: return@use null
                    // The height keeps the aspect ratio at a width of 12: a 4000×3000 image
                    // gives 12×9. The outer max(1, …) lifts results such as 4000×200, where
                    // 200*12/4000 is 0, up to 1.
                    val original = BitmapFactory.decodeStream(stream) ?: return@use null
                    // Shrink to 12px wide and scale back up for a cheap blur.
                    val small = Bitmap.createScaledBitmap(
                        original,
                        12,
                        max(1, original.height * 12 / max(1, original.width)),
                        true
                    )
                    // Filtered upscaling of the 12-pixel-wide copy back to the original size
                    // spreads each sample across many pixels, which is what produces the blur.
                    Bitmap.createScaledBitmap(small, original.width, original.height, true)
                }
            }
        } catch (e: Exception) {
            Diagnostics.log("media.preview.error", e.javaClass.simpleName)
            null
        }
    }
    // While the bitmap is null nothing is drawn, so the parent's translucent background shows
    // through.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/*
 * Shows a profile photo full screen on black, fitted to the screen, with a back button. The photo
 * is decoded off the main thread by decodeForViewer; back or the button calls onClose.
 */
package galledor.messenger.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galledor.messenger.ui.L

/**
 * Shows the photo at uri in a full-screen dialog. The dialog opens at once and stays black with
 * only the back button until decodeForViewer returns a bitmap. If it returns null, no image is
 * ever drawn.
 */
@Composable
fun ProfilePhotoViewer(uri: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // produceState starts at null and is keyed on uri. A new uri cancels the running decode and
    // starts another. The decode runs on Dispatchers.IO, so a large photo does not block the main
    // thread.
    val bitmap by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { decodeForViewer(context, uri) }
    }
    // usePlatformDefaultWidth = false lets the content span the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("peer.photoViewer"), contentAlignment = Alignment.Center) {
            // ContentScale.Fit scales the whole photo into the screen and keeps its aspect ratio.
            // For example, a wide photo on a tall screen leaves black bands above and below.
            bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            // The button is drawn after the image, so it sits on top of it. statusBarsPadding
            // keeps it below the status bar. The 40% black circle keeps the white arrow visible
            // over light photos.
            Box(
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp).size(44.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onClose)
                    .testTag("peer.photoViewer.close"),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("back"), tint = Color.White) }
        }
    }
}

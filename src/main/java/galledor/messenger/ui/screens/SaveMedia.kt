/*
 * Copies received media and files from the app's storage into the phone's shared collections:
 * photos to Pictures, videos to Movies, audio and voice to Music, other files to Download. From
 * Android 10 the copy goes through MediaStore and stays hidden until it is complete; before that it
 * is written into the public folder and handed to the media scanner. The result comes back as the
 * text to show the user.
 */
package galledor.messenger.ui.screens

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind

/** Copies the local file [uri] of an attachment of [kind] to the gallery; returns the notice text. */
fun saveToGallery(ctx: Context, uri: String, kind: MessageKind): String {
    val name = Uri.parse(uri).lastPathSegment?.substringAfterLast('/') ?: "file-${System.currentTimeMillis()}"
    val (dir, fallbackMime) = when (kind) {
        MessageKind.PHOTO -> Environment.DIRECTORY_PICTURES to "image/jpeg"
        MessageKind.VIDEO -> Environment.DIRECTORY_MOVIES to "video/mp4"
        MessageKind.AUDIO, MessageKind.VOICE -> Environment.DIRECTORY_MUSIC to "audio/mp4"
        else -> Environment.DIRECTORY_DOWNLOADS to "application/octet-stream"
    }
    val mime = mimeOf(name, fallbackMime)
    return try {
        val input = ctx.contentResolver.openInputStream(shareableUri(ctx, uri)) ?: error("no input")
        input.use { src ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = when (kind) {
                    MessageKind.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    MessageKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    MessageKind.AUDIO, MessageKind.VOICE -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val target = ctx.contentResolver.insert(collection, values) ?: error("insert refused")
                try {
                    ctx.contentResolver.openOutputStream(target)?.use { src.copyTo(it) } ?: error("no output")
                } catch (e: Exception) {
                    ctx.contentResolver.delete(target, null, null)
                    throw e
                }
                // The entry becomes visible to other apps only now that the copy is complete.
                ctx.contentResolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                @Suppress("DEPRECATION")
                val folder = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
                var out = File(folder, name)
                var n = 0
                while (out.exists()) out = File(folder, name.substringBeforeLast('.') + "-${++n}" + name.removePrefix(name.substringBeforeLast('.')))
                FileOutputStream(out).use { src.copyTo(it) }
                MediaScannerConnection.scanFile(ctx, arrayOf(out.path), arrayOf(mime), null)
            }
        }
        Diagnostics.log("media.save", "ok kind=${kind.name.lowercase()}")
        L.t("media.savedAndroid")
    } catch (e: Exception) {
        Diagnostics.log("media.save.error", e.javaClass.simpleName)
        L.t("media.saveFailedAndroid")
    }
}

/** Saves every attachment of [m] that is on the phone and tells the user the outcome. */
fun saveMessage(ctx: Context, m: Message) {
    val local = m.attachments.filter { AttachmentState.isLocal(it) }
    if (local.isEmpty()) {
        Diagnostics.log("media.save", "not downloaded")
        notifyUser(ctx, L.t("media.notDownloaded"))
        return
    }
    // One notice for the batch: the failure text when any copy failed.
    val results = local.map { saveToGallery(ctx, it.localUri!!, it.kind) }
    notifyUser(ctx, results.firstOrNull { it != L.t("media.savedAndroid") } ?: results.first())
}

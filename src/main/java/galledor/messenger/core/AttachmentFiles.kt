/*
 * The app's attachment files: one folder where each attachment lies as "<id>.<ext>", with an
 * optional preview "<id>.thumb.jpg". Picked files are turned into such pairs here (prepare in
 * PrepareAttachment.kt calls source, displayName, preparePhoto and prepareOther): photos are scaled
 * to MediaTuning's side and recompressed down a quality ladder, heavy videos are re-encoded through
 * the VideoCompressor, and other files are copied. profilePhoto makes the square JPEG that Avatars
 * sends. sha256 is the checksum the server is given and downloads are checked against.
 */
package galledor.messenger.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import galledor.messenger.ui.LocalFile

/** Файлы вложений на телефоне: `<id>.<расширение>` и превью `<id>.thumb.jpg` в одной папке. */
class AttachmentFiles(
    private val ctx: Context,
    private val dir: File,
) {
    private val video: VideoCompressor by lazy { Media3VideoCompressor(ctx) }

    fun file(name: String): File {
        if (!dir.isDirectory && !dir.mkdirs()) CoreLog.e("ATT", "папка вложений не создана")
        return File(dir, name)
    }

    /** Имя файла вложения на телефоне: id и расширение из имени файла или из типа. */
    fun localNameFor(att: StoredAttachment): String = "${att.id}.${extensionOf(att.fileName, att.mime)}"

    /** Удалить файл вложения и его превью. */
    fun removeById(id: String) {
        dir.listFiles { f -> f.name.startsWith("$id.") }?.forEach {
            if (!it.delete()) CoreLog.e("ATT", "файл вложения не удалён: ${it.name}")
        }
    }

    internal fun source(f: LocalFile): Uri = Uri.parse(f.uri)

    /** Имя, под которым файл показан у собеседника: заданное, иначе из системы, иначе из адреса. */
    internal fun displayName(f: LocalFile, src: Uri): String? {
        f.fileName?.let { return it }
        if (src.scheme == "content") {
            ctx.contentResolver.query(src, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) return c.getString(0)
            }
        }
        return src.lastPathSegment
    }

    /** Фото: оригинал — полный размер и высокое качество, иначе сторона и вес по [MediaTuning]. */
    internal fun preparePhoto(src: Uri, name: String?, id: String, original: Boolean): StoredAttachment {
        val bmp = decode(src, if (original) Int.MAX_VALUE else MediaTuning.PHOTO_MAX_SIDE)
        val bytes =
            if (original) jpeg(bmp, MediaTuning.PHOTO_ORIGINAL_QUALITY)
            else shrink(bmp, MediaTuning.PHOTO_TARGET_BYTES, MediaTuning.PHOTO_START_QUALITY, MediaTuning.PHOTO_MIN_QUALITY)
        val out = file("$id.jpg")
        write(out, bytes)
        val thumb = thumb(bmp, id)
        CoreLog.i("ATT", "фото ${bmp.width}×${bmp.height}: ${bytes.size} байт")
        return StoredAttachment(
            id, "photo", "image/jpeg", bytes.size.toLong(), sha256(out),
            fileName = name, pixelW = bmp.width, pixelH = bmp.height,
            localName = out.name, thumbName = thumb, hasThumb = thumb != null,
        )
    }

    /** Видео (тяжёлое пережимается в H.264 MP4), голос, аудио и файлы — копией. */
    internal suspend fun prepareOther(src: Uri, name: String?, kind: String, id: String, f: LocalFile): StoredAttachment {
        var mime = ctx.contentResolver.getType(src)
            ?: name?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.substringAfterLast('.', "").lowercase()) }
            ?: "application/octet-stream"
        var w: Int? = null
        var h: Int? = null
        var durationMs = f.durationSec?.let { (it * 1000).roundToInt().toLong() }
        var thumb: String? = null
        var reencodeTo: Int? = null
        var fps: Float? = null
        if (kind == "video") {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(ctx, src)
                fun meta(key: Int) = r.extractMetadata(key)
                val turned = (meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0) % 180 != 0
                val vw = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                val vh = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                w = if (turned) vh else vw
                h = if (turned) vw else vh
                durationMs = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: durationMs
                fps = meta(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toFloatOrNull()
                val short = if (vw != null && vh != null) min(vw, vh) else null
                val bitrate = meta(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()
                if (!f.original && needsVideoReencode(short, bitrate)) reencodeTo = videoTargetShortSide(short!!)
                r.getFrameAtTime(0)?.let { thumb = thumb(it, id) }
            } catch (e: RuntimeException) {
                throw AttachmentError.Unreadable("видео: ${e.message}")
            } finally {
                r.release()
            }
        }
        val side = reencodeTo
        val out = file("$id.${if (side != null) "mp4" else extensionOf(name, mime)}")
        if (side != null) {
            CoreLog.i("ATT", "видео ${w}×${h} — пережимаю до $side по короткой стороне")
            video.compress(src, out, side, fps)
            mime = "video/mp4"
            val (sw, sh) = w!! to h!!
            if (sw <= sh) { w = side; h = sh * side / sw } else { h = side; w = sw * side / sh }
        } else copy(src, out)
        return StoredAttachment(
            id, kind, mime, out.length(), sha256(out),
            fileName = name, durationMs = durationMs, pixelW = w, pixelH = h,
            localName = out.name, thumbName = thumb, hasThumb = thumb != null,
        )
    }

    /** Своё фото профиля: квадрат по центру, сторона и вес по [MediaTuning]. */
    fun profilePhoto(src: LocalFile): ByteArray {
        val bmp = decode(source(src), MediaTuning.PROFILE_PHOTO_SIDE * 2)
        val side = min(bmp.width, bmp.height)
        val square = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
        val target = min(side, MediaTuning.PROFILE_PHOTO_SIDE)
        return shrink(
            Bitmap.createScaledBitmap(square, target, target, true), MediaTuning.PROFILE_PHOTO_MAX_BYTES,
            MediaTuning.PROFILE_PHOTO_START_QUALITY, MediaTuning.PROFILE_PHOTO_MIN_QUALITY,
        )
    }

    // Reads the image at the largest power-of-two reduction that keeps the long side at or above
    // maxSide, then scales it down to maxSide exactly.
    private fun decode(src: Uri, maxSide: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(src).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw AttachmentError.Unreadable("фото не читается")
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bmp = open(src).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw AttachmentError.Unreadable("фото не читается")
        val long = max(bmp.width, bmp.height)
        if (long <= maxSide) return oriented(src, bmp)
        return oriented(src, Bitmap.createScaledBitmap(bmp, bmp.width * maxSide / long, bmp.height * maxSide / long, true))
    }

    private fun oriented(src: Uri, bmp: Bitmap): Bitmap {
        val o = try {
            open(src).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val m = Matrix()
        when (o) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            else -> return bmp
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    // Steps the quality down by 5 from start until the JPEG fits target or min is reached.
    private fun shrink(bmp: Bitmap, target: Int, start: Int, min: Int): ByteArray {
        var q = start
        var bytes = jpeg(bmp, q)
        while (bytes.size > target && q > min) {
            q = max(min, q - 5)
            bytes = jpeg(bmp, q)
        }
        return bytes
    }

    private fun jpeg(bmp: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    // Превью не вышло — вложение уходит без него.
    private fun thumb(bmp: Bitmap, id: String): String? = try {
        val long = max(bmp.width, bmp.height).coerceAtLeast(1)
        val scale = min(1f, MediaTuning.THUMB_SIDE.toFloat() / long)
        val small = Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).roundToInt().coerceAtLeast(1), (bmp.height * scale).roundToInt().coerceAtLeast(1), true,
        )
        val name = "$id.thumb.jpg"
        write(file(name), jpeg(small, MediaTuning.THUMB_QUALITY))
        name
    } catch (e: Exception) {
        CoreLog.e("ATT", "превью не создано: ${e.message}")
        null
    }

    private fun open(src: Uri) =
        ctx.contentResolver.openInputStream(src) ?: throw AttachmentError.Unreadable("нет доступа к файлу")

    private fun copy(src: Uri, out: File) = try {
        open(src).use { input -> out.outputStream().use { input.copyTo(it) } }
    } catch (e: IOException) {
        out.delete()
        if (isNoSpace(e)) throw e
        throw AttachmentError.LocalIo("копия: ${e.message}").also { it.initCause(e) }
    }

    private fun write(out: File, bytes: ByteArray) = try {
        out.writeBytes(bytes)
    } catch (e: IOException) {
        out.delete()
        throw AttachmentError.LocalIo("запись: ${e.message}").also { it.initCause(e) }
    }

    private fun extensionOf(name: String?, mime: String): String =
        name?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() && it.length <= 8 }
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            ?: "bin"

    companion object {
        /** SHA-256 файла строчными hex-цифрами — как у сервера. */
        fun sha256(f: File): String = UpdateManifest.sha256Of(f)
    }
}

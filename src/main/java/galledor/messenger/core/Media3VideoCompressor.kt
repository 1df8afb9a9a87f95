/*
 * Compresses a video from a URI into a file by running a Media3 Transformer export and suspending
 * until it ends. compress builds one edited item whose video effects come from shortSide and
 * srcFps, and puts it in a single-sequence composition. It wraps the default encoder factory,
 * which has the MediaTuning bitrates, in a frame-rate-capping factory. The listener's completion
 * or error callback resumes the coroutine, and cancelling the coroutine cancels the running export
 * and rethrows.
 */
package galledor.messenger.core

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Codec
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Android-реализация [VideoCompressor] на Media3 Transformer.
 *
 * На выходе H.264 + AAC, HDR сводится в SDR через OpenGL, частота кадров
 * ограничена [MediaTuning.VIDEO_MAX_FPS] через [FrameRateCappedEncoderFactory].
 */
class Media3VideoCompressor(private val ctx: Context) : VideoCompressor {

    /**
     * Returns normally only after onCompleted fires. Export failures are thrown as
     * AttachmentError.Unreadable, and cancellation propagates as CancellationException.
     */
    override suspend fun compress(src: Uri, dest: File, shortSide: Int, srcFps: Float?) {
        // Transformer требует Main thread.
        withContext(Dispatchers.Main) {
            val item = EditedMediaItem.Builder(MediaItem.fromUri(src))
                .setEffects(
                    Effects(
                        /* audioProcessors = */ emptyList(),
                        /* videoEffects = */ videoEffects(shortSide, srcFps),
                    ),
                )
                .build()
            val composition = Composition.Builder(EditedMediaItemSequence.Builder(item).build())
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build()

            // Requests 3,000,000 bps video and 128,000 bps audio from the default factory, and
            // hands the outer factory the 30 fps cap.
            val encoderFactory: Codec.EncoderFactory =
                FrameRateCappedEncoderFactory(
                    DefaultEncoderFactory.Builder(ctx)
                        .setRequestedVideoEncoderSettings(videoEncoderSettings(MediaTuning.VIDEO_BITRATE))
                        .setRequestedAudioEncoderSettings(
                            AudioEncoderSettings.Builder().setBitrate(MediaTuning.VIDEO_AUDIO_BITRATE).build(),
                        )
                        .build(),
                    MediaTuning.VIDEO_MAX_FPS,
                )

            // Declared outside the suspending block so the catch handler can reach the instance
            // built inside it. It stays null if cancellation arrives before the builder runs.
            var transformer: Transformer? = null
            try {
                // The transformer is built and started inside the block so its listener can
                // capture cont and resume it later.
                suspendCancellableCoroutine<Unit> { cont ->
                    transformer = Transformer.Builder(ctx)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(encoderFactory)
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                // The isActive check skips resuming a continuation that has
                                // already completed or been cancelled.
                                if (cont.isActive) cont.resume(Unit)
                            }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                // The message carries the Media3 error code name and the exception
                                // text, so the caller sees why the export failed.
                                if (cont.isActive) cont.resumeWithException(
                                    AttachmentError.Unreadable(
                                        "видео: сжатие не удалось " +
                                            "(${exportException.errorCodeName}: ${exportException.message})",
                                    ),
                                )
                            }
                        })
                        .build()
                    // start only launches the export, so this block returns at once. The coroutine
                    // stays suspended until a listener callback resumes it.
                    transformer?.start(composition, dest.path)
                }
            } catch (e: CancellationException) {
                // Отмена корутины должна ОСТАНАВЛИВАТЬ экспорт, иначе Transformer
                // доедает кадры и пишет файл до конца.
                transformer?.cancel()
                CoreLog.i("ATT", "сжатие видео остановлено — отправку отменили")
                // Rethrowing keeps the cancellation reaching the caller instead of turning it into
                // a normal return.
                throw e
            }
        }
    }
}

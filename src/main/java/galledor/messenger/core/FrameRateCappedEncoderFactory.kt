/*
 * Wraps an encoder factory so the video encoder is never set up above a frame-rate cap: a requested
 * format above maxFps is handed on with maxFps, any other format unchanged.
 */
package galledor.messenger.core

import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.transformer.Codec

/** Фабрика кодеров с потолком частоты кадров видео [maxFps]. */
class FrameRateCappedEncoderFactory(
    private val inner: Codec.EncoderFactory,
    private val maxFps: Float,
) : Codec.EncoderFactory {
    override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec =
        inner.createForAudioEncoding(format, logSessionId)

    override fun createForVideoEncoding(format: Format, logSessionId: LogSessionId?): Codec =
        inner.createForVideoEncoding(
            if (format.frameRate > maxFps) format.buildUpon().setFrameRate(maxFps).build() else format,
            logSessionId,
        )
}

/*
 * Holds helpers for video re-encoding and for detecting a full disk. needsVideoReencode decides
 * whether to re-encode. videoTargetShortSide, videoEncoderSettings and videoEffects give the
 * target size, H.264 encoder settings and frame effects for Media3 Transformer; for example, a
 * short side of 1081 becomes 720, and 481 becomes 480. isNoSpace classifies errors by walking
 * their causes.
 */
package galledor.messenger.core

import android.media.MediaCodecInfo
import android.system.ErrnoException
import android.system.OsConstants

import androidx.media3.common.Effect
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.EncoderUtil
import androidx.media3.transformer.VideoEncoderSettings

/** Видео тяжёлое (короткая сторона больше 720 или поток выше ~3.9 Мбит/с) → нужно пережать. */
fun needsVideoReencode(shortSide: Int?, bitrate: Long?): Boolean =
    shortSide != null && (shortSide > MediaTuning.VIDEO_MAX_SHORT_SIDE ||
        (bitrate != null && bitrate > 3.91e6))

/** Целевая короткая сторона видео: не больше 720, чётная, не меньше 2. */
fun videoTargetShortSide(srcShortSide: Int): Int =
    (minOf(srcShortSide, MediaTuning.VIDEO_MAX_SHORT_SIDE) / 2 * 2).coerceAtLeast(2)

/**
 * Настройки H.264: постоянный поток (CBR), если первый кодер его умеет, иначе VBR с тем же битрейтом.
 */
fun videoEncoderSettings(bitrate: Int): VideoEncoderSettings {
    // Only the first H.264 encoder from the default selector is checked. If there is none, info is
    // null, cbr is false, and the builder still gets VBR.
    val info = EncoderSelector.DEFAULT
        .selectEncoderInfos(MimeTypes.VIDEO_H264)
        .firstOrNull()
    val cbr = info != null && EncoderUtil.isBitrateModeSupported(
        info, MimeTypes.VIDEO_H264, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
    )
    if (info == null) {
        CoreLog.e("ATT", "кодер H.264 не найден — сжатие видео не выйдет")
    } else if (!cbr) {
        CoreLog.w(
            "ATT",
            "кодер H.264 ${info.name} не поддерживает постоянный поток (CBR) — " +
                "VBR $bitrate бит/с, поток может отличаться от заданного",
        )
    }
    return VideoEncoderSettings.Builder()
        .setBitrate(bitrate)
        .setBitrateMode(
            if (cbr) MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
        )
        .build()
}

/**
 * Эффекты: частота кадров выше 30.5 (или неизвестна) → 30, кадр по короткой стороне.
 */
fun videoEffects(shortSide: Int, srcFps: Float?): List<Effect> = buildList {
    // An unknown frame rate counts as too high, so it is capped at 30. A source at 30.3 fps keeps
    // its rate; one at 60 fps drops to 30.
    if (srcFps == null || srcFps > 30.5f) add(FrameDropEffect.createDefaultFrameDropEffect(30f))
    add(Presentation.createForShortSide(shortSide))
}

/**
 * Нехватка места на телефоне: ищем по цепочке причин (до 8 звеньев) NoSpace, ENOSPC и «ENOSPC» в тексте.
 */
fun isNoSpace(e: Throwable?): Boolean {
    var cur: Throwable? = e
    var depth = 0
    // depth is compared before it is incremented, so at most eight links are tested; this also
    // ends the loop on a cyclic cause chain.
    while (cur != null && depth++ < 8) {
        when {
            cur is AttachmentError.NoSpace -> return true
            cur is ErrnoException && cur.errno == OsConstants.ENOSPC -> return true
            // The text check catches wrappers that carry ENOSPC only in their message.
            cur.message?.contains("ENOSPC") == true -> return true
        }
        cur = cur.cause
    }
    return false
}

/*
 * Fixed limits for photo, avatar and video compression and the free-space margin, as compile-time
 * constants with no logic.
 */
package galledor.messenger.core

object MediaTuning {
    /** Фото. */
    const val PHOTO_MAX_SIDE = 2560
    const val PHOTO_TARGET_BYTES = 1_200_000
    const val PHOTO_START_QUALITY = 85
    const val PHOTO_MIN_QUALITY = 55

    /** Аватар. */
    const val PROFILE_PHOTO_SIDE = 512
    const val PROFILE_PHOTO_MAX_BYTES = 250_000
    const val PROFILE_PHOTO_START_QUALITY = 85
    const val PROFILE_PHOTO_MIN_QUALITY = 45

    const val VIDEO_MAX_SHORT_SIDE = 720
    /**
     * Bits per second for the video encoder. Adding the 128,000 bps audio bitrate gives
     * VIDEO_TARGET_TOTAL_BITRATE = 3,128,000.
     */
    const val VIDEO_BITRATE = 3_000_000
    const val VIDEO_AUDIO_BITRATE = 128_000

    const val VIDEO_FPS_TOLERANCE = 0.5f
    /**
     * Passed as the cap to FrameRateCappedEncoderFactory.
     */
    const val VIDEO_MAX_FPS = 30f
    const val VIDEO_REENCODE_FACTOR = 1.25

    /** Видео и звук вместе. */
    const val VIDEO_TARGET_TOTAL_BITRATE = VIDEO_BITRATE + VIDEO_AUDIO_BITRATE
    /** Запас свободного места. */
    const val FREE_SPACE_MARGIN_BYTES = 20L * 1024 * 1024

    const val PHOTO_ORIGINAL_QUALITY = 92
    const val THUMB_SIDE = 320
    const val THUMB_QUALITY = 70
}

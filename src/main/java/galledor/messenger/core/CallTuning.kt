/*
 * Timing, bitrate, loss and retry limits for calls, gathered in one object so call code reads them
 * by name. Units follow the suffixes: milliseconds, seconds, bits per second, percent or counts. A
 * few values are derived from others.
 */
package galledor.messenger.core

import org.webrtc.RtpParameters

object CallTuning {

    const val INVITE_TTL_MS = 45_000L
    const val CREATE_QUEUE_MS = 20_000L

    const val RELAY_CONNECT_TIMEOUT_MS = 8_000L

    const val GIVE_UP_MS = 20_000L

    const val RESTART_REPEAT_MS = 4_000L

    const val RESTART_DELAY_MS = 500L

    const val NET_CHANGE_SIGNAL_WAIT_MS = 5_000L

    const val NET_CHANGE_SIGNAL_POLL_MS = 250L

    const val NET_CHANGE_SETTLE_MS = 1_000L

    const val NET_CHANGE_MIN_GAP_MS = 4_000L

    const val SOCKET_SEEN_MS = 1_000L

    const val RELAY_CANDIDATE_WAIT_MS = 3_000L

    /**
     * Declared as Int, unlike the Long millisecond values around it.
     */
    const val UNWRITABLE_TIMEOUT_MS = 5_000
    const val RECEIVING_TIMEOUT_MS = 2_500

    /**
     * WebRTC's MAINTAIN_RESOLUTION keeps the frame size and lowers the frame rate when bandwidth
     * runs short.
     */
    val VIDEO_DEGRADATION: RtpParameters.DegradationPreference =
        RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION

    const val VIDEO_MAX_BITRATE_BPS = 1_500_000

    const val VIDEO_FPS_FULL = 30

    const val VIDEO_FPS_LOW = 15

    /**
     * The drop threshold (700 kbps) is below the raise threshold (1 Mbps), so a rate between the
     * two crosses neither.
     */
    const val VIDEO_FPS_DOWN_BPS = 700_000.0

    const val VIDEO_FPS_UP_BPS = 1_000_000.0

    const val VIDEO_FLOOR_DOWN_BPS = 250_000.0

    const val VIDEO_FLOOR_UP_BPS = 450_000.0

    const val VIDEO_LOW_RES_SCALE_DOWN_BY = 2.0

    const val VIDEO_LADDER_READS = 2

    const val LADDER_CONGESTION_LOSS_PCT = 2.0

    const val LADDER_PROBE_ABORT_LOSS_PCT = 10.0

    const val LADDER_PROBE_ABORT_RTT_MS = 600.0

    const val LADDER_UNDERUSE_RATIO = 0.35

    const val LADDER_UNDERUSE_WINDOW_S = 30

    /**
     * A getter rather than a const, evaluated on every read; it always yields 3.
     */
    val LADDER_UNDERUSE_PERIODS: Int
        get() = maxOf(1, 3)

    const val LADDER_CONGESTION_PERIODS = 2

    const val LADDER_PROBE_AFTER_MS = 60_000L

    /**
     * Eight times the base probe delay: 8 × 60 000 = 480 000 ms.
     */
    const val LADDER_PROBE_MAX_AFTER_MS = 8 * LADDER_PROBE_AFTER_MS

    const val LADDER_PROBE_WINDOW_MS = 20_000L

    const val CHECK_INTERVAL_MS = 1_000

    const val UNWRITABLE_MIN_CHECKS = 5

    const val INITIAL_STAGE = 2
    const val MAX_STAGE = 4

    const val CLOCK_OFFSET_MIN_MS = 2_000L

    const val ANSWER_CONFIRM_TIMEOUT_MS = 20_000L

    const val REMOTE_ICE_QUEUE_MAX = 100

    const val VIDEO_OFFER_TIMEOUT_MS = 30_000L

    const val VIDEO_RELAYOUT_AFTER_ROTATION_MS = 450L

    const val AUDIO_CHECK_MS = 1_000L

    const val AUDIO_REPAIR_NO_INCOMING_MS = 3_000L

    const val AUDIO_REPAIR_WAIT_MS = 5_000L

    const val AUDIO_REPAIR_MAX_ATTEMPTS = 2

    const val AUDIO_SILENCE_MS = 5_000L

    const val VPN_DIAL_HINT_SHOW_MS = 3_000L

    const val VPN_VIDEO_HINT_SHOW_MS = 3_000L

    /**
     * Reuses the VPN dial hint time, so both stay at 3 000 ms together.
     */
    const val VIDEO_DECLINED_SHOWN_MS = VPN_DIAL_HINT_SHOW_MS

    const val ENDED_SHOWN_MS = 1_800L

    const val NOTICE_MIN_MS = 1_000L

    /**
     * Four invite lifetimes: 45 000 × 4 = 180 000 ms.
     */
    const val PENDING_FINAL_TTL_MS = INVITE_TTL_MS * 4L

    const val CONNECT_TIMEOUT_MS = 6_000L

    const val CONNECT_GIVE_UP_MS = 30_000L

    /**
     * Refers to the constant above, which must stand first in the object; 30 000 × 4 = 120 000 ms.
     */
    const val RECENTLY_ENDED_MS = CONNECT_GIVE_UP_MS * 4L
}

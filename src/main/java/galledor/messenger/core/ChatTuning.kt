/*
 * Chat timing values in milliseconds; the support consent timeout is half the send timeout, 10 000
 * ms.
 */
package galledor.messenger.core

object ChatTuning {

    const val TYPING_SEND_GAP_MS = 3_000L

    const val TYPING_SHOW_MS = 6_000L

    const val PROFILE_OPEN_MIN_GAP_MS = 5 * 60_000L

    const val RETRY_EVERY_MS = 30_000L

    const val SEND_TIMEOUT_MS = 20_000L

    const val SUPPORT_AI_CONSENT_TIMEOUT_MS = SEND_TIMEOUT_MS / 2
}

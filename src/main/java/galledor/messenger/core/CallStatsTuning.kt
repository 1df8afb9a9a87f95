/*
 * Fixed timings and limits for call diagnostics; with these values one period spans five samples.
 */
package galledor.messenger.core

/** Call-diagnostics sampling periods. */
object CallStatsTuning {
    const val SAMPLE_MS = 2_000L
    const val PERIOD_MS = 10_000L
    /** Minimum talk time, ms, for a call summary. */
    const val SUMMARY_MIN_TALK_MS = 1_000L
    const val ENCODER_NAME_MAX_LENGTH = 48
}

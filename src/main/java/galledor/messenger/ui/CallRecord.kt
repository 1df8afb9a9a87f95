/*
 * Immutable call-log entry, the element type of CallHistoryPort.records.
 */
package galledor.messenger.ui

import java.util.Date

/**
 * When they are omitted, durationSec and endDetail default to null and missedCleared defaults to
 * false.
 */
data class CallRecord(
    val callId: String,
    val peer: PeerRef,
    val direction: CallDirection,
    val mediaType: MediaType,
    val reason: CallEndReason,
    val startedAt: Date,
    val durationSec: Double? = null,
    /** Пропущенный звонок отмечен просмотренным. */
    val missedCleared: Boolean = false,
    val endDetail: CallEndDetail? = null,
)

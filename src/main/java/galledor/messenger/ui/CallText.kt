/*
 * Turns a call record into the text the chat feed shows. The predicates decide which calls count
 * as missed, declined or badge-worthy. The labelling functions map direction, end reason and any
 * end detail to localized strings, and completed calls get a formatted duration appended.
 */
package galledor.messenger.ui

/** Как звонок выглядит в ленте чата. */
object CallText {

    /** Входящий, который пропущен или отклонён. */
    fun isMissedOrDeclined(r: CallRecord): Boolean =
        r.direction == CallDirection.INCOMING && r.reason != CallEndReason.COMPLETED

    /** Отклонён именно мной — в ленте это не «пропущенный», а «отклонённый». */
    fun isDeclined(r: CallRecord): Boolean =
        r.direction == CallDirection.INCOMING && r.reason == CallEndReason.REJECTED

    /** Учитывается ли запись в бейдже: пропущенный или отклонённый входящий, ещё не сброшенный. */
    fun countsInBadge(r: CallRecord): Boolean = isMissedOrDeclined(r) && !r.missedCleared

    /** Подпись для уточнённой причины завершения звонка. */
    fun detail(d: CallEndDetail): String = when (d) {
        CallEndDetail.MIC_DENIED -> L.t("call.endDetail.micDenied")
        CallEndDetail.PREVIOUS_CALL_ENDING -> L.t("call.endDetail.previousCallEnding")
    }

    /** Что это был за звонок; у состоявшегося — с длительностью. */
    fun kind(r: CallRecord): String {
        // A specific end detail overrides both direction and reason, so a call ended by a denied
        // microphone reads the same whether it was incoming or outgoing.
        r.endDetail?.let { return detail(it) }
        return if (r.direction == CallDirection.INCOMING) {
            when (r.reason) {
                CallEndReason.COMPLETED -> withDuration(L.t("tg.incoming"), r)
                CallEndReason.REJECTED -> L.t("call.declinedByMe")
                else -> L.t("tg.missedCall")
            }
        } else {
            // This when has no else branch, so a new CallEndReason value will not compile until it
            // is handled here.
            when (r.reason) {
                CallEndReason.COMPLETED -> withDuration(L.t("tg.outgoing"), r)
                CallEndReason.REJECTED -> L.t("call.declinedByPeer")
                CallEndReason.CANCELLED -> L.t("call.cancelledByMe")
                CallEndReason.BUSY -> L.t("call.busy")
                // Прочие неудачи показываем как «нет ответа».
                CallEndReason.NO_ANSWER, CallEndReason.UNAVAILABLE,
                CallEndReason.CALLEE_NO_CALLS, CallEndReason.FAILED ->
                    L.t("call.noAnswer")
            }
        }
    }

    /** Короткая подпись для карточки звонка, без длительности. */
    fun cardKind(r: CallRecord): String {
        r.endDetail?.let { return detail(it) }
        return if (r.direction == CallDirection.INCOMING) {
            when (r.reason) {
                CallEndReason.COMPLETED -> L.t("call.incomingCall")
                CallEndReason.REJECTED -> L.t("call.declinedOne")
                else -> L.t("call.missedOne")
            }
        } else {
            // Only a completed outgoing call gets its own short label. Other outgoing outcomes
            // reuse kind, which never reaches its endDetail branch here because that case was
            // already handled above.
            if (r.reason == CallEndReason.COMPLETED) L.t("call.outgoingCall") else kind(r)
        }
    }

    /**
     * Длительность в секундах → «22 сек.», «5 мин.», «1 ч 13 мин.»; единицы — на языке интерфейса.
     */
    fun duration(s: Double): String {
        // The value is rounded to whole seconds first. For example, 59.6 s becomes 60 and reads as
        // 1 min, and 4380 s gives m = 73, shown as 1 h 13 min.
        val total = Math.round(s).toInt()
        val ru = L.language == AppLanguage.RU
        if (total < 60) return if (ru) "$total сек." else "$total sec"
        val m = total / 60
        if (m < 60) return if (ru) "$m мин." else "$m min"
        return if (ru) "${m / 60} ч ${m % 60} мин." else "${m / 60} h ${m % 60} min"
    }

    /**
     * Without a known duration, the bare label is returned unchanged.
     */
    private fun withDuration(dir: String, r: CallRecord): String =
        r.durationSec?.let { "$dir (${duration(it)})" } ?: dir

    /** Подпись звонка в списке чатов; при [count] больше одного — с числом звонков. */
    fun chatLabel(m: Message, count: Int = 1): String {
        // Only the reason is checked, not the direction. A message without a call record counts as
        // missed, and a count of one or less takes the singular key.
        val rejected = m.call?.reason == CallEndReason.REJECTED
        return if (count > 1) {
            L.f(if (rejected) "call.declinedMany" else "call.missedMany", count)
        } else {
            L.t(if (rejected) "call.declinedOne" else "call.missedOne")
        }
    }
}

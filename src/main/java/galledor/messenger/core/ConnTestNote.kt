/*
 * Each subclass records one intermediate event of the connection test, and line turns any of them
 * into one log string tagged CONNTEST_NOTE through CoreLog.format. Node names and channel states
 * are written only when they belong to a known set (ConnTestSpec.KNOWN_NODES, CHANNEL_STATES), and
 * anything else becomes "?", so arbitrary input never reaches the log text. Refusals and
 * cancellations contribute only their fixed code or text.
 */
package galledor.messenger.core

import galledor.messenger.ui.ConnTestProto
import galledor.messenger.ui.ConnTestRefusal

/**
 * Промежуточная запись из машины «тест соединения».
 *
 * Слова промежуточной записи собираются в [line] одним `when`.
 */
sealed class ConnTestNote {
    /** Тест не начат; в строку пишется код причины отказа. */
    data class NotStarted(val r: ConnTestRefusal) : ConnTestNote()

    /** Тест отменён; [c] — причина отмены. */
    data class Cancelled(val c: CancelReason) : ConnTestNote()

    /** Не удалось создать соединение. */
    data class PcNotCreated(val node: String, val proto: ConnTestProto) : ConnTestNote()

    /** Не удалось применить описание соединения. */
    data class SdpFailed(val node: String, val proto: ConnTestProto) : ConnTestNote()

    /** Канал не принял [refused] из [of] пробных пакетов. */
    data class ProbesRefused(val node: String, val proto: ConnTestProto, val refused: Int, val of: Int) : ConnTestNote()

    /** Канал не принял данные для замера скорости; [state] — состояние канала. */
    data class BulkRefused(val node: String, val proto: ConnTestProto, val state: String) : ConnTestNote()

    /** Кандидат не принят. */
    data class CandidateRejected(val node: String, val proto: ConnTestProto) : ConnTestNote()

    /** Адрес на TURN не получен. */
    data class NoRelay(val node: String, val proto: ConnTestProto) : ConnTestNote()

    /** Нет ответа за [ms] миллисекунд. */
    data class Deadline(val node: String, val proto: ConnTestProto, val ms: Long) : ConnTestNote()

    /** Причина отмены теста; [text] попадает в строку [line]. */
    enum class CancelReason(val text: String) {
        /**
         * The text is written verbatim after "отмена: ", so Cancelled(CALL) yields "отмена:
         * начался звонок".
         */
        BUTTON("отменил человек"), CALL("начался звонок"), BACKGROUND("приложение ушло в фон"),
    }

    /**
     * Строка записи с тегом `CONNTEST_NOTE`; [run] — идентификатор прогона.
     * Единственное место, где появляются слова промежуточной записи.
     */
    fun line(run: String): String {
        // `узел/протокол`; неизвестный узел записывается `?`.
        fun nodeLine(node: String, proto: ConnTestProto): String =
            "${if (node in ConnTestSpec.KNOWN_NODES) node else "?"}/${proto.code}"

        // Because the when is used as an expression over a sealed class, it must be exhaustive, so
        // a new subclass without a branch here will not compile. ProbesRefused and NoRelay name
        // the node but carry no "ОШИБКА:" prefix, unlike the other node-bearing notes.
        val text = when (this) {
            is NotStarted -> "не начата: ${r.code}"
            is Cancelled -> "отмена: ${c.text}"
            is PcNotCreated -> "ОШИБКА: ${nodeLine(node, proto)} — соединение не создано"
            is SdpFailed -> "ОШИБКА: ${nodeLine(node, proto)} — описание соединения не применилось"
            is ProbesRefused -> "${nodeLine(node, proto)} — канал не принял пробных пакетов: $refused из $of"
            // Состояние — ТОЛЬКО из известного множества, иначе пишется `?`.
            is BulkRefused -> {
                // The set lookup is case-sensitive: "OPEN" is kept, while "open" or "FAILED" is
                // written as "?".
                val ok = if (state in CHANNEL_STATES) state else "?"
                "ОШИБКА: ${nodeLine(node, proto)} — канал не принял данные" +
                    " для замера скорости, состояние $ok"
            }
            is CandidateRejected -> "ОШИБКА: ${nodeLine(node, proto)} — кандидат не принят"
            is NoRelay -> "${nodeLine(node, proto)} — адрес на TURN не получен (no_relay)"
            is Deadline -> "ОШИБКА: ${nodeLine(node, proto)} — нет ответа за $ms мс"
        }
        // The run id always comes first. For example, Deadline with an unknown node and ms = 5000
        // becomes "run=R ОШИБКА: ?/… — нет ответа за 5000 мс" before CoreLog formats it.
        return CoreLog.format("CONNTEST_NOTE", "run=$run $text")
    }

    /**
     * CHANNEL_STATES is the filter that the BulkRefused branch applies to state.
     */
    companion object {

        /** Известные состояния канала. */
        val CHANNEL_STATES = setOf("CONNECTING", "OPEN", "CLOSING", "CLOSED")
    }
}

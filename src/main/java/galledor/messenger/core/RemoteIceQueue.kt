/*
 * Holds remote ICE candidates tagged with a connection generation until the connection of that
 * generation has applied its remote description. For each arriving candidate it tells the caller
 * whether to drop it, add it live or hold it. offer routes each arrival, and applied releases the
 * held candidates of one generation. newConnection and prune discard generations below the current
 * one, and clear resets all state between calls.
 */
package galledor.messenger.core

/**
 * Очередь пришедших от собеседника ICE-кандидатов с привязкой к поколению
 * подключения.
 *
 * Кандидаты поколения, старше которого уже принято соединение, отбрасываются;
 * кандидаты ещё не принятого поколения ждут в очереди ограниченного размера.
 */
class RemoteIceQueue<C>(
    private val limit: Int,
    private val log: (String) -> Unit,
    private val err: (String) -> Unit,
) {
    private val queue = ArrayDeque<Pair<C, Int>>()
    /**
     * Holds the generation whose remote description was applied, or null before that and after
     * newConnection or clear. It decides between ADD and HOLD for arrivals.
     */
    var appliedGeneration: Int? = null
        private set
    /**
     * Total of candidates evicted by overflow, summed across connections until clear.
     */
    var overflowDropped = 0
        private set

    val size: Int get() = queue.size

    /** Кандидаты в очереди в порядке прихода. */
    val items: List<C> get() = queue.map { it.first }

    /**
     * Куда положить кандидата: отбросить, добавить сразу или придержать в очереди.
     */
    fun offer(item: C, generation: Int, current: Int): Decision {
        // With current 3 and applied 3, generation 2 is dropped, 3 is added live and 4 is held.
        // With applied null, every generation of at least 3 is held. A generation below applied is
        // dropped even when it is not below current.
        val applied = appliedGeneration
        // Старше текущего поколения — отбрасываем.
        if (generation < current) return Decision.DROP
        // Ровно в наше поколение — его добавляют вживую.
        if (applied != null && generation == applied) return Decision.ADD
        // Меньше принятого — от прежнего соединения.
        if (applied != null && generation < applied) return Decision.DROP
        queue.addLast(item to generation)
        // При переполнении отбрасываются самые старые.
        if (queue.size > limit) {
            var dropped = 0
            while (queue.size > limit) { queue.removeFirst(); dropped++ }
            overflowDropped += dropped
            err("медиа: очередь кандидатов собеседника переполнена (предел $limit) — отброшено самых старых $dropped, за звонок ${overflowDropped}")
        }
        return Decision.HOLD
    }

    /**
     * Соединение с поколением [generation] приняло удалённое описание. Возвращает
     * кандидатов этого поколения в порядке прихода; более старые отбрасываются.
     */
    fun applied(generation: Int): List<C> {
        // Candidates of newer generations stay queued for a later applied call.
        appliedGeneration = generation
        val ready = ArrayList<C>()
        var obsolete = 0
        val it = queue.iterator()
        while (it.hasNext()) {
            val (c, g) = it.next()
            when {
                g == generation -> { ready += c; it.remove() }
                g < generation -> { obsolete++; it.remove() }
            }
        }
        if (obsolete > 0) log("медиа: из очереди отброшено кандидатов старшего описания (поколение < $generation): $obsolete")
        return ready
    }

    /**
     * Unlike prune, this also forgets the applied generation, so later arrivals are held until
     * applied is called again.
     */
    fun newConnection(current: Int) {
        appliedGeneration = null
        val insurance = queue.size
        // Кандидаты прежних поколений новому соединению не нужны.
        queue.removeAll { it.second < current }
        val dropped = insurance - queue.size
        if (dropped > 0) log("медиа: новое соединение — из очереди отброшено кандидатов прежнего поколения: $dropped")
    }

    fun prune(current: Int) {
        val dropped = queue.size
        queue.removeAll { it.second < current }
        val n = dropped - queue.size
        if (n > 0) log("медиа: поколение $current — из очереди убрано кандидатов старше: $n")
    }

    /**
     * Also resets the overflow counter, which ends the per-call total reported in the overflow
     * log.
     */
    fun clear() { queue.clear(); appliedGeneration = null; overflowDropped = 0 }

    /** Куда положить пришедшего кандидата. */
    enum class Decision { DROP, ADD, HOLD }

    /**
     * Returns the generations of queued items in arrival order.
     */
    internal val generationsForTests get() = queue.map { it.second }

    companion object {
        /** Тип кандидата (слово после « typ »), или «?». */
        fun type(candidate: String): String =
            candidate.substringAfter(" typ ", "?").substringBefore(" ").ifEmpty { "?" }

        /** Текст ошибки с вычищенными IPv4/IPv6-адресами. */
        fun scrub(error: String?): String =
            (error?.takeIf { it.isNotBlank() } ?: "нет текста")
                .replace(IPV4, "<адрес>").replace(IPV6, "<адрес>")

        /**
         * Matches four dot-joined groups of one to three digits without checking their values. The
         * IPv6 pattern matches three to eight colon-separated groups of up to four hex digits,
         * where groups may be empty, such as fe80::1.
         */
        private val IPV4 = Regex("""\b\d{1,3}(?:\.\d{1,3}){3}\b""")

        // Грубое совпадение IPv6: от трёх групп через двоеточие.
        private val IPV6 = Regex("""\b[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}\b""")

        /**
         * Строка лога о неудачном добавлении кандидата — с типом и ошибкой SDK БЕЗ адреса.
         */
        fun addErrorLine(generation: Int, type: String, error: String?, countInCall: Int, fromQueue: Boolean): String =
            "медиа: кандидат собеседника не добавлен" + (if (fromQueue) " (из очереди)" else "") +
                ": поколение " + generation + ", тип " + type + ", ошибка: " + scrub(error) +
                "; ice_add_err=" + countInCall + " — звонок продолжается"
    }
}

/*
 * Describes one scanned node and protocol pair with its result, a failure reason, and optional
 * timing, loss and throughput metrics.
 */
package galledor.messenger.ui

data class ConnTestVariant(
    val node: String,
    val proto: ConnTestProto,
    val result: ConnTestResult,
    /** причина, если FAIL; null если success */
    val fail: ConnTestFail? = null,
    /** метрики, если success; null если их нет. */
    val connectMs: Int? = null,
    val loopP50Ms: Int? = null,
    val loopP95Ms: Int? = null,
    val jitterMs: Int? = null,
    val lossPct: Double? = null,
    val kbpsAvg: Int? = null,
    val kbpsMax: Int? = null,
) {
    /**
     * Computed on each access as node, slash, protocol code; node "a" with code "x" gives "a/x",
     * the form ConnTestState.best holds.
     */
    val id: String get() = "$node/${proto.code}"
}

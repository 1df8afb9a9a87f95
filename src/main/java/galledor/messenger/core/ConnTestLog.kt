/*
 * Formats three kinds of conn-test telemetry lines through CoreLog.format: start metadata once per
 * run, one line per variant, and a closing summary. Callers pass the same run id, from newRun, to
 * all three. Vpn values other than on or off, and missing metrics, are normalized before
 * formatting.
 */
package galledor.messenger.core

import java.util.Locale
import java.util.UUID
import galledor.messenger.ui.ConnTestResult
import galledor.messenger.ui.ConnTestVariant

/**
 * Строки телеметрии conn-теста: `CONNTEST_START`, по одной `CONNTEST` на вариант и `CONNTEST_END`.
 * Неизвестные значения пишутся как `?`, неприменимые — как `-`.
 */
internal object ConnTestLog {
    /**
     * Null metrics become ?: a null rtt gives rtt_ms=?, while 120 gives rtt_ms=120.
     */
    private fun Int?.orUnknown(): String = this?.toString() ?: "?"

    /** `CONNTEST_START` (1 раз) — метаданные прогона. */
    fun start(run: String, variants: Int, net: String?, vpn: String, app: String): String =
        CoreLog.format(
            "CONNTEST_START",
            "run=$run variants=$variants net=${PathMarks.net(net)} vpn=${vpn.vpnField()} app=${app.ifEmpty { "?" }}",
        )

    /**
     * Only the exact strings on and off pass through; ON or an empty string becomes ?.
     */
    private fun String.vpnField(): String = when (this) {
        "on", "off" -> this
        else -> "?"
    }

    /** `CONNTEST` — одна строка на вариант. */
    fun variant(
        run: String,
        v: ConnTestVariant,
        rttMs: Int?,
        availKbps: Int?,
        net: String?,
        vpn: String,
    ): String {
        val ok = v.result == ConnTestResult.OK
        val fail = when (v.result) {
            // A FAIL result with no fail code still writes fail=?, while every non-FAIL result,
            // including OK, writes fail=-.
            ConnTestResult.FAIL -> v.fail?.code ?: "?"
            else -> "-"
        }
        // The via mark is derived from the network only for an OK variant, so failed variants pass
        // ? as via into vpnPath.
        val via = if (ok) PathMarks.via(net) else "?"
        val vpnField = vpn.vpnField()
        val fields = listOf(
            "run=$run",
            // Узел не из KNOWN_NODES пишется как "?".
            "node=${v.node.takeIf { it in ConnTestSpec.KNOWN_NODES } ?: "?"}",
            "proto=${v.proto.code}",
            "result=${v.result.code}",
            "fail=$fail",
            // Для неуспешного варианта метрики пишутся как "-".
            "connect_ms=${if (ok) v.connectMs.orUnknown() else "-"}",
            "rtt_ms=${if (ok) rttMs.orUnknown() else "-"}",
            "loop_ms=${if (ok) "${v.loopP50Ms.orUnknown()}/${v.loopP95Ms.orUnknown()}" else "-"}",
            "jitter_ms=${if (ok) v.jitterMs.orUnknown() else "-"}",
            "loss_pct=${if (ok) v.lossPct?.let { "%.1f".format(Locale.ROOT, it) } ?: "?" else "-"}",
            "kbps=${if (ok) "${v.kbpsAvg.orUnknown()}/${v.kbpsMax.orUnknown()}" else "-"}",
            "avail_kbps=${if (ok) availKbps.orUnknown() else "-"}",
            // Тип сети передаётся только для успешного варианта.
            "net=${PathMarks.net(if (ok) net else null)}",
            "vpn=$vpnField via=$via vpn_path=${PathMarks.vpnPath(vpnField, via)}",
        )
        return CoreLog.format("CONNTEST", fields.joinToString(" "))
    }

    /** `CONNTEST_END` (1 раз) — итог: число OK-вариантов и лучший вариант по loop-p50. */
    fun end(run: String, results: List<ConnTestVariant>, total: Int, durS: Long): String {
        // The total is passed in separately, so a line such as ok=2/5 is printed even when fewer
        // results than total were collected.
        val ok = results.count { it.result == ConnTestResult.OK }
        // A null from best, meaning no OK variant has a loop p50, is written as best=-.
        val best = best(results) ?: "-"
        return CoreLog.format(
            "CONNTEST_END",
            "run=$run ok=$ok/$total best=$best dur_s=$durS",
        )
    }

    /** OK-вариант с наименьшим loop-p50 (при равенстве — первый) в виде `<node>/<proto>`. */
    fun best(results: List<ConnTestVariant>): String? =
        results.filter { it.result == ConnTestResult.OK && it.loopP50Ms != null }
            .minByOrNull { it.loopP50Ms!! }?.let { "${it.node}/${it.proto.code}" }

    /** Короткий run-id — первые 8 hex-символов UUID без дефисов. */
    fun newRun(): String = UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.ROOT)
}

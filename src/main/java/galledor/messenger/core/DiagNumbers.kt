/*
 * Turns two cumulative counter snapshots into a bitrate or a loss percentage, returning null when
 * a counter is missing or goes backwards.
 */
package galledor.messenger.core

import kotlin.math.roundToInt

/** Числа из пары Stream-блоков сэмплов: скорость и доля потерь по дельтам счётчиков. */
object DiagNumbers {
    /** byte-дельта → kbps. null — счётчик отсутствует, dt<=0 или счётчик уменьшился. */
    fun kbps(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?, dtS: Double): Int? {
        val ab = a?.bytes ?: return null
        val bb = b?.bytes ?: return null
        if (dtS <= 0.0 || bb < ab) return null
        // Converts bytes to kilobits per second: 10000 bytes over 2.0 s gives 10000*8/1000/2 = 40.
        return ((bb - ab) * 8.0 / 1000.0 / dtS).roundToInt()
    }

    /**
     * loss% по дельтам: lost-дельта / (packets-дельта + lost-дельта) * 100.
     * null — счётчика нет, какая-то дельта отрицательна или сумма дельт не больше нуля.
     */
    fun lossPct(a: CallStatsSample.Stream?, b: CallStatsSample.Stream?): Double? {
        val ap = a?.packets ?: return null
        val bp = b?.packets ?: return null
        val al = a.lost ?: return null
        val bl = b.lost ?: return null
        val dp = (bp - ap).toDouble()
        val dl = (bl - al).toDouble()
        if (dp < 0.0 || dl < 0.0) return null  // счётчик уменьшился
        val dD = dp + dl
        if (dD <= 0.0) return null  // за интервал ничего не пришло и не потерялось
        // Lost packets are added to the denominator: 95 new packets and 5 new losses give
        // 5*100/100 = 5.0 percent.
        return dl * 100.0 / dD
    }
}

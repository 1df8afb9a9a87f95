/*
 * decides whether to offer a soft update again after the user picked later. later() stores the
 * snoozed version and the snooze time in SharedPreferences, and decision() reads them back. The
 * update is offered again when nothing was snoozed, when a strictly newer version appeared, or
 * when the remind interval has passed. clock can be replaced to control what now is.
 */
package galledor.messenger.ui.screens

import android.content.SharedPreferences
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.UpdateInfo

class UpdateSnooze(private val prefs: SharedPreferences) {

    /** should the update be offered now, and the reason tag. */
    fun decision(u: UpdateInfo, now: Long = clock()): Pair<Boolean, String> {
        val at = prefs.getLong(KEY_AT, 0L)
        if (at == 0L) return true to "first"
        val snoozed = prefs.getString(KEY_VERSION, "") ?: ""
        val latest = u.latestVersion
        // e.g. snoozed 1.2, latest 1.10: part 10 beats 2, so newer. A null latest skips this
        // check.
        if (latest != null && isNewer(latest, snoozed)) return true to "newer"
        val hours = u.remindHours ?: DEFAULT_HOURS
        // e.g. remindHours 6 gives 21,600,000 ms since the snooze.
        if (now - at >= hours * 3_600_000L) return true to "time"
        return false to "snoozed"
    }

    fun later(u: UpdateInfo) {
        prefs.edit().putString(KEY_VERSION, u.latestVersion ?: "")
            .putLong(KEY_AT, clock()).commit()
        Diagnostics.log("update.soft", "later hours=${u.remindHours ?: DEFAULT_HOURS}")
    }

    companion object {
        private const val KEY_VERSION = "update.snoozedVersion"
        private const val KEY_AT = "update.snoozedAt"
        private const val DEFAULT_HOURS = 24

        @Volatile var clock: () -> Long = { System.currentTimeMillis() }

        /** numeric dotted compare: is `a` strictly newer than `b`? */
        fun isNewer(a: String, b: String): Boolean {
            val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
            val n = maxOf(pa.size, pb.size)
            for (i in 0 until n) {
                // missing parts count as 0, so 1.2 vs 1.2.0 is not newer. Non-numeric parts also
                // count as 0.
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }
}

/*
 * Validates the optional vpn_video config object into a bitrate and frame-rate ceiling, then
 * decides when that ceiling applies to outgoing camera video. parse produces a VpnVideoParse, and
 * limit takes its result together with the VPN flag, the route label and any ceiling already in
 * force. The remaining functions only format log lines.
 */
package galledor.messenger.core

import org.json.JSONObject

/** Потолок исходящего видео при VPN: разбор конфига, выбор потолка и строки лога. */
object VpnVideoRule {
    const val AREA = "VIDEO"
    const val AREA_HINT = "VPNVIDEOHINT"
    const val HINT_OFF_BYPASS_POSSIBLE = "bypass_possible"

    const val SCALE_DOWN_BY = 2.0

    const val MIN_BPS = 100_000
    const val MAX_BPS = 1_500_000

    const val MIN_FPS = 5
    const val MAX_FPS = 30

    /**
     * Разбирает `vpn_video`:
     * поле отсутствует ⇒ none, без ограничения. Поле задано, но мусор или вне
     * [MIN_BPS/MAX_BPS] и [MIN_FPS/MAX_FPS] ⇒ error, ограничение не считаем валидным.
     */
    fun parse(config: JSONObject?): VpnVideoParse {
        // An explicit JSON null is treated like a missing key, so there is no limit and no error.
        if (config == null || !config.has("vpn_video") || config.isNull("vpn_video")) {
            return VpnVideoParse(null, null)
        }
        val raw = config.opt("vpn_video") as? JSONObject
            ?: return VpnVideoParse(null, "vpn_video не объект")
        // intOf rejects fractional and quoted numbers, so a max_bps given as 500000.0 or as a
        // string returns an error.
        val bps = raw.intOf("max_bps")
            ?: return VpnVideoParse(null, "vpn_video.max_bps нет или не целое")
        val fps = raw.intOf("max_fps")
            ?: return VpnVideoParse(null, "vpn_video.max_fps нет или не целое")
        // Both bounds are inclusive: a max_bps of 100000 passes, while 99999 returns an error that
        // names the allowed range.
        if (bps !in MIN_BPS..MAX_BPS)
            return VpnVideoParse(null, "vpn_video.max_bps=$bps вне $MIN_BPS…$MAX_BPS")
        if (fps !in MIN_FPS..MAX_FPS)
            return VpnVideoParse(null, "vpn_video.max_fps=$fps вне $MIN_FPS…$MAX_FPS")
        return VpnVideoParse(VpnVideoLimit(bps, fps), null)
    }

    /**
     * Only Int or Long values are accepted. A Long outside the Int range, such as 3000000000,
     * returns null instead of being truncated.
     */
    private fun JSONObject.intOf(k: String): Int? {
        val o = opt(k)
        val n = when (o) {
            is Int -> o.toLong()
            is Long -> o
            else -> return null
        }
        return if (n in Int.MIN_VALUE..Int.MAX_VALUE) n.toInt() else null
    }

    /**
     * Итоговый потолок для исходящей камеры:
     * - vpn=true: потолок из конфига, если трафик идёт не через физический интерфейс ("phys");
     * - vpn=false: потолка нет;
     * - vpn=null (неизвестно): потолок сохраняется, только если он уже действует ([current]).
     */
    fun limit(
        config: VpnVideoLimit?,
        vpn: Boolean?,
        via: String,
        current: VpnVideoLimit? = null,
    ): VpnVideoLimit? {
        if (config == null) return null
        return when (vpn) {
            // With a config limit and vpn=true, a via of phys gives null, and any other via keeps
            // the limit.
            true -> if (via == "phys") null else config
            false -> null
            // An unknown VPN state never turns a ceiling on. When one is already active it returns
            // config, not current.
            null -> if (current != null) config else null
        }
    }

    fun onLine(l: VpnVideoLimit, via: String) =
        "vpn_limit on max_bps=${l.maxBps} max_fps=${l.maxFps} via=$via"

    fun offLine(via: String) = "vpn_limit off via=$via"

    fun hintOffLine(callTag: String, why: String) =
        "vpn_hint off call=$callTag why=$why"

    fun hintLine(callTag: String, l: VpnVideoLimit) =
        CoreLog.format(AREA_HINT, "call=$callTag max_bps=${l.maxBps} max_fps=${l.maxFps}")
}

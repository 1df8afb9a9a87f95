/*
 * Runs one VPN-bypass probe per call. start records the call and its ICE servers, sets status from
 * the VPN state, launches a probe if VPN is on, and subscribes to network changes that come back
 * through vpnChanged. Each launch runs VpnProbe on a daemon thread. The worker posts the result to
 * main, then hands it through chose, and applies it only if serial and active are unchanged at
 * both hops. serial is the shared guard: stop, cancelRunning and launch all advance it, so results
 * from older generations are ignored.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.SystemClock
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Контроллер пробы VPN для одного звонка. Не зависит от android-сервисов: всё через [VpnProbeEnv].
 *
 * Живёт в потоке [main] (Handler). Фоновый скан выполняется в отдельном потоке, результат
 * возвращается через [main.post]; если за это время start/stop сменили serial — результат отбрасывается.
 */
class VpnProbeController(
    internal var env: VpnProbeEnv,
    private val main: Handler,
    private val chose: (((String) -> Unit)) -> Unit,
    internal var timeoutMs: Long = VpnProbeTuning.TIMEOUT_MS,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Holds the vpn mark, steer, bypass and probeMs. stop resets it to NONE, and vpnChanged
    // rebuilds it keeping only vpn and steer.
    private val _status = MutableStateFlow(VpnStatus.NONE)
    val status: StateFlow<VpnStatus> = _status

    /** Строки VPNPROBE, которые контроллер записал за текущий звонок. */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Поколение пробы: растёт при каждой отмене и запуске; результаты старых поколений отбрасываются. */
    private var serial = 0
    private var active = false
    private var callId: String? = null
    private var call = "?"
    private var servers: List<JSONObject> = emptyList()
    private var unwatch: (() -> Unit)? = null
    private var running: VpnProbe? = null
    /** Физсеть, на которой делалась проба. */
    private var probedId: Long? = null
    /** Исход последней пробы. */
    var last: ProbeOutcome? = null
        private set
    var probes = 0
        private set
    val callIdNow: String? get() = callId
    /** null — проба сейчас не идёт. */
    val runningId: Int? get() = if (running != null) serial else null

    /** Вызывается ПОСЛЕ того как результат пробы отразился в [status] и [last]. */
    var onOutcome: (ProbeOutcome) -> Unit = {}

    fun start(callId: String, iceServers: List<JSONObject>) {
        // Тот же звонок, что и сейчас, — ничего не перезапускаем.
        if (active && this.callId == callId) return
        // Stopping first advances serial and unsubscribes the previous call's watcher, so a probe
        // still in flight for the old call is discarded.
        stop()
        active = true
        this.callId = callId
        call = VpnProbeRule.callTag(callId)
        servers = iceServers
        probes = 0
        lines.clear()
        last = null
        // Only the "on" mark launches a probe. An unknown state (null) just sets status.
        val vpn = PathMarks.vpn(env.vpnOn())
        _status.value = VpnStatus(vpn)
        if (vpn == "on") launch()
        // The watcher is subscribed after the initial launch. If it throws, unwatch stays null and
        // stop has nothing to invoke.
        unwatch = try {
            env.watch(main) { vpnChanged() }
        } catch (e: RuntimeException) {
            // Без слежения проба работает, но при смене сети не повторяется.
            CoreLog.e("CALL", "проба VPN: слежение за сетью не включено (${e.javaClass.simpleName})"
                + " — повтора при включении VPN не будет")
            null
        }
    }

    /** Меняет только направление в [status]; пробу не перезапускает. */
    fun setSteer(s: Steer) {
        // Leaves vpn and bypass untouched.
        if (_status.value.steer != s) _status.value = _status.value.copy(steer = s)
    }

    // lines and probes are not cleared here, so the finished call's log lines stay readable until
    // the next start.
    fun stop() {
        active = false
        cancelRunning()
        callId = null
        last = null
        probedId = null
        unwatch?.invoke()
        unwatch = null
        _status.value = VpnStatus.NONE
    }

    private fun cancelRunning() {
        // serial advances before cancel, so a result already posted by the worker no longer
        // matches even if cancel does not stop it.
        serial++
        running?.cancel()
        running = null
    }

    private fun launch() {
        cancelRunning()
        // cancelRunning already added one, so each launch raises serial by two. For example,
        // serial 4 becomes 5, then mine is 6.
        val mine = ++serial
        val probe = VpnProbe(env, timeoutMs, clock)
        running = probe
        val started = clock()
        // The network and its id are captured at launch. vpnChanged compares probedId with the
        // current physical id to detect an uplink change.
        val net = env.physicalNet()
        probedId = env.physicalId()
        probes++
        _status.value = _status.value.copy(bypass = Bypass.UNKNOWN, probeStartedAt = started)
        val t = VpnProbeRule.target(servers)
        val worker = Thread({
            val r = probe.run(t)
            main.post {
                // First guard, checked on main before logging and calling chose.
                if (mine != serial || !active) return@post    // звонок сменили за время пробы
                if (probe.physBindRefused)
                    CoreLog.i("CALL", "проба VPN: физическая сеть приложению недоступна (VPN без обхода)" +
                        " — спрашивал через адрес физической сети")
                if (probe.errors.isNotEmpty())
                    CoreLog.e("CALL", "проба VPN: " + probe.errors.toList().distinct().joinToString("; "))
                // Second guard inside the callback. via becomes the chose= label, and probeLine
                // turns anything but "tun" or "phys" into "?".
                chose { via ->
                    // Ответ chose может прийти уже после стопа или смены звонка.
                    if (mine == serial && active) {
                        // running is cleared only when a result is accepted. Until chose calls
                        // back, runningId stays non-null.
                        running = null
                        val line = VpnProbeRule.probeLine(call, r, via)
                        lines.add(line)
                        CoreLog.line(line)
                        _status.value = _status.value.copy(bypass = r.bypass)
                        // The outcome carries the generation, the bypass and the network captured
                        // at launch, not the current one.
                        val out = ProbeOutcome(mine, r.bypass, net)
                        last = out
                        onOutcome(out)
                    }
                }
            }
        }, "vpn-probe-run")
        // As a daemon, the worker does not keep the process alive.
        worker.isDaemon = true
        worker.start()
    }

    /** Смена сети: при включённом VPN и новой физсети, либо при включении VPN — проба заново;
     *  при выключении VPN текущая проба отменяется. */
    fun vpnChanged() {
        if (!active) return
        val vpn = PathMarks.vpn(env.vpnOn())
        val old = _status.value.vpn
        val steer = _status.value.steer
        if (vpn == old) {
            // Физсеть под включённым VPN сменилась — результат старой пробы уже не про неё.
            val cur = if (vpn == "on") env.physicalId() else null
            if (cur != null && cur != probedId) {
                CoreLog.i("CALL", "проба VPN: сменилась физическая сеть — проба заново")
                launch()
            }
            return
        }
        if (vpn == "on") {
            CoreLog.i("CALL", "проба VPN: VPN включился во время звонка — проба заново")
            // Rebuilding status drops the old bypass and probeMs before launch sets fresh ones.
            _status.value = VpnStatus(vpn, steer = steer)
            launch()
            return
        }
        // VPN off or unknown: the probe is cancelled and steer is kept, while last and probedId
        // stay as they were.
        cancelRunning()
        _status.value = VpnStatus(vpn, steer = steer)
        if (old == "on") {
            CoreLog.i("CALL", "проба VPN: VPN выключен или неизвестен (vpn=$vpn) — bypass=-, направление не снимается")
        }
    }
}

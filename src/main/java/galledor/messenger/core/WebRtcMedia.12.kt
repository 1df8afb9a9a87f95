/*
 * Reads WebRTC connection statistics and drives a deferred soft ICE restart for a call, turning
 * each statistics report into log lines, route records and inputs for the call's stats collector
 * and video logic. Every getStats result is parsed inside its callback and then handed to
 * main.post, so the shared lists, counters and serials are read and changed on the main looper.
 * Serials and generations are captured when a request starts and compared when its result arrives,
 * so a report that belongs to a replaced collector, route or connection is dropped or only
 * triggers a recheck. A soft restart bumps generation before sending the offer, and pair
 * diagnostics are keyed by that generation.
 */
package galledor.messenger.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class WebRtcMedia(private val ctx: Context) : CallMedia {

    /**
     * Every deferred retry and every statistics result is posted through this main-looper handler,
     * so the state below has a single writer thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private companion object {
        /** Сколько ждём готовности сигналинга перед soft ICE restart. */
        const val NET_RESTART_WAIT_MS = 5_000L
    }

    /** Текущее поколение соединения. */
    private var generation = 0

    /** Сколько раз послан мягкий ICE restart (для тестов). */
    private var softRestartsForTests = 0

    /** Серийник отложенного мягкого рестарта: вызовы [fireSoft] со старым серийником игнорируются. */
    private var softSerial = 0
    /**
     * Non-null while a soft restart waits for signaling; fireSoft sets it back to null on each
     * path that ends the wait, whether it fires, gives up, skips or finds no connection.
     */
    private var softPending: String? = null

    /**
     * Polls every 250 ms until signaling is up. A chain started with waited = 0 reposts 20 times;
     * at waited = 5000 it logs an error and stops without sending a restart.
     */
    private fun fireSoft(why: String, my: Int, waited: Long) {
        // A newer schedule changes softSerial, so every queued retry of an older chain stops here
        // and only one chain can reach makeOffer.
        if (my != softSerial) return
        if (pc == null) { softPending = null; return }
        if (!signalingUp()) {
            if (waited < NET_RESTART_WAIT_MS) {
                main.postDelayed({ fireSoft(why, my, waited + 250) }, 250)
            } else {
                softPending = null
                fixLog("NETFIX",
                    "сигнализация не подключилась за ${NET_RESTART_WAIT_MS} мс ($why) — ICE restart не послан",
                    error = true)
            }
            return
        }
        softPending = null
        // If loss recovery or a diagnostic switch is already under way, no second restart is
        // started on top of it, but the pending flag is still cleared.
        if (lostAt != 0L || diagSwitchPending) {
            fixLog("NETFIX",
                "к сроку ICE restart восстановление уже идёт — пропуск ($why)")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The generation is bumped before the offer is made, so pair diagnostics for the new ICE
        // round are listed under the new number.
        generation++
        lastSoftRestartMs = now
        lastNetRestartMs = now
        softRestartsForTests++
        fixLog("NETFIX", "ICE restart ($why), поколение $generation")
        makeOffer(iceRestart = true)
    }

    private fun netName(): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return "?"
        // With no active network, null capabilities are passed on to NetName.of; with no
        // ConnectivityManager the result is "?".
        return NetName.of(cm.activeNetwork?.let { cm.getNetworkCapabilities(it) })
    }

    /**
     * Байты аудио в обе стороны: (отправлено, получено). Ответ приходит на main;
     * без соединения колбэк не вызывается.
     */
    override fun audioBytes(cb: (sentBytes: Long?, receivedBytes: Long?) -> Unit) {
        val p = pc ?: return
        p.getStats { report ->
            val all = report.statsMap.values
            // Every audio RTP entry of the given type is summed: two outbound audio entries with
            // 1000 and 500 bytes give 1500. An entry matches by "kind", or by "mediaType" when
            // "kind" is absent.
            val sent = audioBytesSum(all, "outbound-rtp", "bytesSent")
            val recv = audioBytesSum(all, "inbound-rtp", "bytesReceived")
            main.post { cb(sent, recv) }
        }
    }

    /** null — счётчика не оказалось вовсе (это не "ноль байт"). */
    private fun audioBytesSum(
        all: Collection<org.webrtc.RTCStats>, type: String, field: String
    ): Long? = all
        .filter { it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == "audio" }
        .mapNotNull { (it.members[field] as? Number)?.toLong() }
        .takeIf { it.isNotEmpty() }?.sum()

    /**
     * Выбранная пара кандидатов: (локальный кандидат, удалённый кандидат).
     *
     * Сначала ищем по связке transport.selectedCandidatePairId → candidate-pair; если её нет —
     * берём первую candidate-pair с nominated=true и state=succeeded. Нет ни той, ни другой — null.
     */
    private fun selectedPair(
        r: org.webrtc.RTCStatsReport
    ): Pair<Map<String, Any>?, Map<String, Any>?>? {
        val all = r.statsMap.values
        val transport = all.firstOrNull { it.type == "transport" }
        val conn = transport?.members
        val pairId = conn?.get("selectedCandidatePairId")
        val bySelection = pairId?.let { r.statsMap[it.toString()] }
        // If any link of the transport → selectedCandidatePairId → candidate-pair chain is
        // missing, the first nominated and succeeded pair is used instead.
        if (transport == null || conn == null || pairId == null || bySelection == null) {
            val byHeuristic = all.firstOrNull {
                it.type == "candidate-pair" &&
                    it.members["nominated"] == true && it.members["state"] == "succeeded"
            }
            val pair = byHeuristic ?: return null
            return selectedPairCand(r, pair.members["localCandidateId"]) to
                selectedPairCand(r, pair.members["remoteCandidateId"])
        }
        return selectedPairCand(r, bySelection.members["localCandidateId"]) to
            selectedPairCand(r, bySelection.members["remoteCandidateId"])
    }

    /**
     * Returns null for a null id, for an id that is not in the report, and for an entry that has
     * no members.
     */
    private fun selectedPairCand(r: org.webrtc.RTCStatsReport, id: Any?): Map<String, Any>? =
        r.statsMap[id?.toString()]?.members

    /** Сырой отчёт getStats — для тестов; без соединения — null. */
    internal fun statsForTests(cb: (org.webrtc.RTCStatsReport?) -> Unit) {
        val p = pc
        // Without a connection the callback runs at once on the caller's thread rather than being
        // posted to main.
        if (p == null) {
            cb(null)
            return
        }
        p.getStats { r -> main.post { cb(r) } }
    }

    /** Строки трассы кодировщика — для тестов. */
    internal fun getEncoderLines(): List<String> = encoderLines

    /** Коллектор сэмплов текущего звонка. */
    private var callStats: CallStatsLog? = null

    /**
     * Снимок getStats: разбор в [CallStatsSample], печать строки и передача коллектору.
     * Результат обрабатывается на main и отбрасывается, если коллектор уже сменился.
     */
    private fun sampleStats() {
        // Nodes, remote hosts, pcId and the relay hint are captured before the asynchronous call,
        // so the sample is parsed and tagged with the values that held when it was requested.
        val collector = callStats ?: return
        val p = pc ?: return
        val nodes = statsNodes
        val remoteHosts = statsRemoteHosts
        val pid = pcId
        val ownRelayHint = ownRelayNode != null
        p.getStats { r ->
            val map = r.statsMap.mapValues { it.value.type to it.value.members }
            val sample = CallStatsSample.parse(map, nodes, remoteHosts).copy(ownRelay = ownRelayHint)
            // Строка кодека — из того же снимка.
            val codecLine = VideoCodecPref.statsLine(map)
            main.post {
                // Identity comparison: once a new call installs another collector, a late report
                // from the previous one is dropped.
                if (this.callStats !== collector) return@post
                val nowMs = SystemClock.elapsedRealtime()
                // Строку кодека пишем не чаще раза в 10 с.
                if (codecLine != null && nowMs - vcodecLoggedAt >= 10_000L) {
                    vcodecLoggedAt = nowMs
                    vcodecLines.add(CoreLog.format("VCODEC", codecLine))
                    CoreLog.i("VCODEC", codecLine)
                }
                val addMs = SystemClock.elapsedRealtime()
                val onVideo = _video.value.isVideo
                val vpnMark = PathMarks.vpn(vpnNow())
                val surfaceBypass = vpnProbe.status.value.bypass
                // Пока проба не прогнана, обход неизвестен (null).
                val bypassEdge = if (surfaceBypass == Bypass.NOT_PROBED) null else surfaceBypass
                collector.add(
                    sample, addMs, onVideo, vpnMark, pid,
                    bypassEdge, vpnProbe.status.value.steer,
                ).also { out ->
                    out.pathChanged?.let { msg ->
                        statsLines.add("маршрут — $msg")
                        CoreLog.i("CALL", "медиа: маршрут — $msg")
                    }
                    out.line?.let(::statsLine)
                    diagTrace?.add(
                        DiagSample(sample, pid),
                        SystemClock.elapsedRealtime(),
                        PathMarks.vpn(phoneVpn()),
                        diagNet(),
                        "0.8.28",
                    )?.forEach { diagLine(it) }
                    // Маршрут строим только по сэмплам текущего соединения; сэмпл прежнего —
                    // лишь повод перепроверить видео.
                    if (pid == this.pcId)
                        vpnPathSample(PathMarks.via(sample.net), sample.availOutBps, sample.local != null)
                    else vpnVideoRecheck()
                    // Период видео передаём лестнице только от сэмпла текущего соединения.
                    if (pid == this.pcId) out.videoPeriod?.let { videoLadder.period(it) }
                    // RTT arrives in seconds and is passed on in milliseconds, so 0.12 s becomes
                    // 120.0. pid goes along, so the ramp also sees samples from a previous
                    // connection.
                    videoRampRead(sample.availOutBps, pid, nowMs, sample.rttS?.let { it * 1000.0 },
                        sample.videoOutLossPct)
                    // The encoder trace is fed only while the call is in video mode, checked again
                    // on main and not at request time.
                    if (_video.value.isVideo) {
                        encTrace.sample(sample.videoOut)?.let {
                            encoderLines.add(CoreLog.format("VIDEO", it))
                            CoreLog.i("VIDEO", it)
                        }
                    }
                }
            }
        }
    }

    /** Строка сэмпла — в накопитель звонка и в общий лог. Только с main. */
    private fun statsLine(l: String) {
        // Both writes happen on main, so the call log and the shared log keep the same order.
        statsLines.add(l)
        CoreLog.line(l)
    }

    /** Строки трассы выбора пары — для тестов. */
    internal fun getPairLines(): List<String> = pairLines

    /** Поколение, для которого список кандидатов уже выведен по событию `selected`. */
    private var pairCandGen = 0

    /**
     * Диагностика выбранной пары кандидатов по событию [ev] (`selected`, `disconnected` и др.).
     * Список кандидатов выводится для `selected` раз на поколение, для прочих событий — всегда;
     * полная таблица пар — только на `disconnected`.
     */
    private fun pairDiag(ev: String) {
        val p = pc ?: return
        // The generation and the decision to list candidates are fixed before the request. A
        // second "selected" in generation 3 prints no candidate list, while "disconnected" in the
        // same generation prints it again.
        val gen = generation
        val sinceMs = pairClock.sinceMs(gen, SystemClock.elapsedRealtime())
        val listCands = ev != "selected" || pairCandGen != gen
        if (listCands) pairCandGen = gen
        p.getStats { r ->
            // Время отчёта статистики, мс.
            val timeMs = (r.timestampUs / 1000.0).toLong()
            val statsMap = r.statsMap.mapValues { it.value.type to it.value.members }
            val lines = buildList {
                add(CoreLog.format(
                    "PAIR", PairDiag.pairLine(ev, gen, sinceMs, statsMap, timeMs)
                ))
                if (ev == "disconnected")
                    PairDiag.allPairLines(gen, statsMap, timeMs).forEach {
                        add(CoreLog.format("PAIR_SUM", it))
                    }
                if (listCands) PairDiag.candLines(gen, statsMap).forEach {
                    add(CoreLog.format("CAND", it))
                }
            }.toList()
            // Lines are built inside the stats callback and appended together in one post, so the
            // lines of one report stay together and in order.
            main.post {
                lines.forEach { pairLines.add(it); CoreLog.line(it) }
            }
        }
    }

    internal fun pairDiagForTests(ev: String) {
        pairDiag(ev)
    }

    /** VPN ли активная сеть по данным системы; null — узнать нельзя. */
    private fun systemVpn(): Boolean? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        // null when there is no active network or no capabilities, as well as when there is no
        // ConnectivityManager.
        val nc = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        return nc?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Записывает в трассу маршрута выбранную пару и узел релея. Запись отменяется, если
     * серийник маршрута сменился; если пара успела смениться — пара перепроверяется.
     */
    private fun logRoute() {
        // The route serial and the pair-event count are captured before the asynchronous read, so
        // the result can be checked against changes made while it was in flight.
        val serial = routeSerial
        val pairGen = routePairEvents
        val p = pc ?: return
        p.getStats { r ->
            val pair = selectedPair(r) ?: run {
                main.post { CoreLog.e("CALL", "медиа: маршрут не определён (нет выбранной пары в статистике)") }
                return@getStats
            }
            val local = pair.first
            val remote = pair.second
            main.post {
                val step = routeStep ?: return@post
                val ms = routeConnectedMs ?: return@post
                if (!routeOkPending || routeSerial != serial) return@post  // уже записано или маршрут сменился
                val loc = (local?.get("candidateType") ?: "?").toString()
                // Код узла — только у релея.
                val node = if (loc == "relay") local?.get("url")?.toString()?.let(::routeNodeCode) ?: "?" else "-"
                val rem = (remote?.get("candidateType") ?: "?").toString()
                routeLog("ok step=${step.code} pair=$loc/$rem node=$node ms=$ms")
                routeOkPending = false
                routeNodeNow = node
                routePairNow = "$loc/${remote?.get("candidateType") ?: "?"}"
                // If pair events arrived while the report was in flight, the recorded pair may
                // already be stale, so the pair is checked again.
                if (routePairEvents != pairGen) routeRecheckPair()
            }
        }
    }

}

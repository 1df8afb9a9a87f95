/*
 * Runs the media side of a call over a WebRTC peer connection and moves work from the connection's
 * callback thread onto the main thread. PcObserver receives ICE, candidate-pair and track events
 * and posts each one to the main Handler. It drops the event unless the observer's id still equals
 * pcId, so a replaced connection cannot touch the current call. ICE state changes drive connection
 * timing, pair diagnostics and the connected or lost handling. Pair changes lead to
 * routeRecheckPair, which reads getStats and logs which node and candidate types carry the call,
 * guarded by routeSerial. routeStopped and routeAbandon clear the node route, and
 * diagRestartRecoveryClock restarts the give-up countdown when the path changes after a loss.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Observer events and stats results pass through this handler before any field here is read or
 * written.
 */
class WebRtcMedia(
    private val main: Handler = Handler(Looper.getMainLooper())
) : CallMedia {

    private val state: StateFlow<MediaState>
    private val _video: MutableStateFlow<VideoInfo>

    /**
     * With no connection, cb(null) runs at once. Otherwise statsNodes and pcId are captured before
     * the asynchronous getStats, so the sample is parsed against the node list of that moment and
     * tagged with the generation it came from. Parsing runs on the stats thread, and only cb is
     * posted to main.
     */
    fun diagSample(cb: (DiagSample?) -> Unit) {
        val p = pc ?: return cb(null)
        val nodes = statsNodes
        val gen = pcId
        p.getStats { report ->
            val map = report.statsMap.mapValues { (_, st) -> st.type to st.members }
            val s = CallStatsSample.parse(map, nodes)
            main.post { cb(DiagSample(s, gen)) }
        }
    }

    /** Реально ли идёт видео. */
    fun isVideoNow(): Boolean = _video.value.isVideo

    // ─── замер разрывов ───────────────────────────────────────────────
    /** Пояснение пути для пользователя — без кодов ICE. */
    private fun diagPathName(p: DiagPath?): String = when (p) {
        null -> "как обычно"
        DiagPath.Direct -> "напрямую"
        is DiagPath.Node -> "узел ${p.name}"
    }

    /**
     * Read when ICE fails: false means the own node never reached a connection, so the failure is
     * treated as the node failing rather than a lost call.
     */
    private var ownConnected = false

    /**
     * Смена пути: если связь уже потеряна, отсчёт до отказа начинается
     * заново, чтобы восстановлению досталось полное время.
     */
    private fun diagRestartRecoveryClock() {
        // A lostAt of 0 means the connection is not currently lost, so there is no countdown to
        // restart.
        if (lostAt == 0L) return
        lostAt = SystemClock.elapsedRealtime()
        // The pending give-up is removed before a new one is posted, so only one such timer is
        // queued from here. When lossGiveUpMs returns null, no new timer is posted.
        main.removeCallbacks(giveUpRunnable)
        MediaLimits.lossGiveUpMs(talkedThisCall, giveUpAllowed)
            ?.let { main.postDelayed(giveUpRunnable, it) }
        CoreLog.i(
            "CALL",
            "диагностика: смена пути — предел восстановления 20 с отсчитывается заново"
        )
    }

    /**
     * Снимает узловой маршрут. false — если новую настройку соединения
     * применить не удалось.
     */
    private fun routeAbandon(why: String): Boolean {
        val step = routeStep ?: return true // уже снят — идемпотентно
        // Route state is cleared before reconfiguring, so the route counts as removed even if
        // applyConfig fails. The bumped routeSerial also makes in-flight stats answers be ignored.
        routeStopped()
        routeLog("off step=${step.code} why=$why")
        val p = pc
        // With no connection there is nothing to reconfigure, and that counts as success.
        if (p == null) return true

        val applied = applyConfig(p)
        if (!applied) {
            routeLog("setConfiguration при снятии правила ($why) — прежняя настройка до нового соединения", error = true)
        }
        // false comes back only when a route step existed, a connection existed and applyConfig
        // failed.
        return applied
    }

    /** Сброс состояния узлового маршрута. */
    private fun routeStopped() {
        // Incrementing routeSerial invalidates every routeRecheckPair callback started before this
        // reset.
        routeSerial++
        routeStep = null
        routeOkPending = false
        routeConnectedMs = null
        routeRestartTried = false
        routeNodeNow = null
        routePairNow = null
        routeRelayNode = null
        routeViaRestart = false
    }

    /** Сменилась выбранная пара — перепроверяем, по какому пути пошли. */
    private fun routePairChanged() {
        // Every change is counted, but the pair is reclassified only while a route step is active
        // and routeOkPending is false.
        routePairEvents++
        if (routeStep != null && !routeOkPending) routeRecheckPair()
    }

    /**
     * Снимает статистику и отмечает, какую пару выбрал ICE. Колбэк getStats
     * приходит в потоке WebRTC — разбор идёт в главном потоке и только если
     * маршрут за это время не сменился (проверка серийника).
     */
    private fun routeRecheckPair() {
        // The serial is captured now and compared after the round trip through the stats thread.
        val serial = routeSerial
        val p = pc ?: return
        p.getStats { report ->
            val picked = selectedPair(report) ?: return@getStats
            main.post {
                if (serial != routeSerial) return@post
                // The local type comes from picked.first, and only a relay local candidate is
                // mapped to a node code through its url; other types give "-". Missing values
                // become "?". For example, a relay local candidate with a host remote gives the
                // pair "relay/host".
                val localType = picked.first?.get("candidateType")?.toString() ?: "?"
                val node = if (localType == "relay")
                    picked.first?.get("url")?.toString()?.let(::routeNodeCode) ?: "?"
                else "-"
                routeSelectedNow(node, "$localType/${picked.second?.get("candidateType") ?: "?"}")
            }
        }
    }

    /** Пишет в журнал маршрута выбранную пару, если она изменилась. */
    private fun routeSelectedNow(node: String, pair: String) {
        val step = routeStep ?: return
        // Repeated reports of the same node and pair are skipped, so the log gets one line per
        // real change.
        if (node == routeNodeNow && pair == routePairNow) return
        routeNodeNow = node
        routePairNow = pair
        routeLog("pair_changed step=${step.code} node=$node pair=$pair")
    }

    /** Код узла по URL кандидата: точное совпадение или вхождение одной строки в другую. */
    private fun routeNodeCode(url: String): String? {
        // An exact url lookup comes first. Failing that, the first entry where either string
        // contains the other wins, in map iteration order, so with overlapping keys the earlier
        // entry decides. For example, a url that is a key plus a query suffix still matches that
        // key.
        routeUrlNodes[url]?.let { return it }
        val hit = routeUrlNodes.entries.asSequence().firstOrNull { (k, _) ->
            url.contains(k) || k.contains(url)
        }
        return hit?.value
    }

    /** Плавный подъём всегда включён. */
    private fun rampEnabled(): Boolean = true

    private companion object

    /**
     * Success callbacks do nothing and failures are only logged; what names the step in the
     * set-failure message. The class is open, so subclasses can override the success callbacks.
     */
    private open class Sdp(private val what: String = "") : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) = CoreLog.e("CALL", "медиа: SDP не создано: $e")
        override fun onSetFailure(e: String?) = CoreLog.e("CALL", "медиа: $what не установлено: $e")
    }

    /**
     * Наблюдатель PeerConnection: события переносятся в главный поток,
     * события прежнего соединения отбрасываются.
     */
    private inner class PcObserver : PeerConnection.Observer {
        /** Порядковый номер; текущий наблюдатель — тот, чей номер равен pcId. */
        val id = ++observerSerial
        /**
         * An empty what suppresses the drop log, as candidate events use.
         */
        private fun current(what: String): Boolean {
            if (id == pcId) return true
            if (what.isNotEmpty()) CoreLog.i("CALL", "медиа: $what прежнего соединения — отброшено")
            return false
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            main.post {
                if (!current("")) return@post
                // relay-кандидат при узловом маршруте: путь через узел собран
                routeStep?.let { if (RoutePlan.candidateType(candidate.sdp) == "relay") routeRelaySeen = true }
                // свой узел: кандидат идёт в трассу пути
                ownRelayNode?.let { ownTrace.localCandidate(candidate.sdp, candidate.serverUrl) }
                // кандидаты не рассылаем, а копим вместе с поколением
                if (holdLocalIce) {
                    // Each held candidate keeps the generation current when it was gathered, so it
                    // can later be sent with that generation even after generation has moved on.
                    heldIce += candidate to generation
                    return@post
                }
                onLocalIce(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex, generation)
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            main.post {
                if (!current("ICE $state")) return@post
                CoreLog.i("CALL", "медиа: ICE — $state")
                // отдельный журнал ICE: состояние, поколение и сеть
                CoreLog.i(
                    "ICE",
                    "состояние=${state.name.lowercase()} поколение=$generation сеть=${netName()}"
                )
                // Only CONNECTED and COMPLETED count as connected. The timing is recorded per
                // generation, so each ICE generation gets its own time-to-connect.
                iceConnectedNow = state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED
                // замер времени до соединения для текущего поколения
                if (iceConnectedNow) pairClock.connected(generation, SystemClock.elapsedRealtime())
                when (state) {
                    PeerConnection.IceConnectionState.DISCONNECTED -> pairDiag("disconnected")
                    PeerConnection.IceConnectionState.FAILED -> pairDiag("failed")
                    else -> {}
                }
                // свой узел: проверка пары началась или пройдена
                if (ownRelayNode != null) {
                    when (state) {
                        // CONNECTED and COMPLETED also mark checking, so a pair that connects
                        // without a reported CHECKING state is still traced.
                        PeerConnection.IceConnectionState.CHECKING,
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> ownTrace.pairChecking()
                        else -> {}
                    }
                }
                // This runs after the timing, diagnostics and own-node trace above, so those are
                // recorded before the connected or lost handling. DISCONNECTED always counts as a
                // loss.
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> connected()
                    // сбой своего узла до соединения — отказ узла, иначе потеря связи
                    PeerConnection.IceConnectionState.FAILED ->
                        if (ownRelayNode != null && !ownConnected) ownFailed("ice_failed") else connectionLost()
                    PeerConnection.IceConnectionState.DISCONNECTED -> connectionLost()
                    else -> {}
                }
            }
        }

        override fun onSelectedCandidatePairChanged(e: CandidatePairChangeEvent) {
            main.post {
                if (current("смена пары")) {
                    // пара сменилась — переклассифицируем путь
                    routePairChanged()
                    // The diagnostic runs after routePairChanged, so route reclassification is
                    // started first.
                    pairDiag("selected")
                }
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(a: Array<out IceCandidate>?) {}
        override fun onAddStream(s: MediaStream?) {}
        override fun onRemoveStream(s: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}

        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {
            // The track type is checked on the callback thread, and only the assignment is posted.
            when (val tr = r?.track()) {
                is VideoTrack -> main.post {
                    if (!current("дорожка")) return@post
                    // новая удалённая видеодорожка — прежнюю отключаем от экрана
                    if (remoteVideo !== tr) {
                        watchRemote(tr)
                        remoteVideo?.removeSink(remoteRenderer)
                    }
                    remoteVideo = tr
                    tr.addSink(remoteRenderer)
                }

                is AudioTrack -> main.post {
                    if (!current("дорожка")) return@post
                    remoteAudio = tr
                    // A remote audio track that arrives while the call is held starts disabled.
                    tr.setEnabled(!held)
                }
                else -> {}
            }
        }
    }
}

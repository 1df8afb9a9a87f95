/*
 * Runs one timed WebRTC session between two peer connections inside this process and turns it into
 * a ConnTestOutput. The offer and answer are passed directly from one connection to the other, and
 * ICE candidates cross over through main-thread posts. run connects both sides and waits until all
 * four channel ends are open. It then sends paced probes, pushes rate-limited bulk data and
 * finally reads stats from the sender. Callbacks change openChannels, failure and the pending
 * candidate lists on the main thread, while the polling wait reads them; abort only flips a flag
 * that the loops check.
 */
package galledor.messenger.core

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import galledor.messenger.ui.ConnTestFail
import galledor.messenger.ui.ConnTestResult
import galledor.messenger.ui.ConnTestVariant

/// One connection test run: a relay-only receiver and a sender are connected through the TURN
/// node, probes and bulk traffic are sent over data channels, and both are measured. WebRTC
/// observers post channel and candidate state onto the main thread before anything reads it here.
class ConnTestLoop(
    private val factory: PeerConnectionFactory,
    val spec: ConnTestSpec,
    private val note: (ConnTestNote) -> Unit
): ConnTestLooping {
    /**
     * Fed from both ends: noteSent is called in the probe send loop and received is called by the
     * receiver's probe channel; its result supplies RTT percentiles, jitter and loss.
     */
    val probe = ConnTestProbeMeter()
    /**
     * Started at bulkStart and fed only byte counts from the receiver's bulk channel; its result
     * is read as a pair of average and peak kbit/s.
     */
    val bulk = ConnTestThroughputMeter()

    /**
     * Volatile because abort can come from another thread. It is checked by wait, the probe loop
     * and the bulk loop, and nothing ever resets it.
     */
    @Volatile var aborted = false
        private set

    private val main = Handler(Looper.getMainLooper())

    /**
     * Null before creation and after close, which makes candidate, flush and gatheringComplete
     * ignore callbacks that arrive late.
     */
    private var rx: PeerConnection? = null
    private var tx: PeerConnection? = null
    private var txProbe: DataChannel? = null
    private var txBulk: DataChannel? = null
    /**
     * Receiver-side channels are known only through onDataChannel, so they are collected here for
     * close.
     */
    private val rxChannels = ArrayList<DataChannel>()

    /// Candidates held until the side they are meant for has a remote description.
    private val pendingToRx = ArrayList<IceCandidate>()
    /**
     * Receiver candidates waiting for tx to get its remote description.
     */
    private val pendingToTx = ArrayList<IceCandidate>()
    /**
     * Counts every receiver candidate, including ones dropped because the other side is null, so
     * gatheringComplete can tell that relay gathering produced nothing.
     */
    private var rxCandidates = 0

    /// First failure seen while connecting; it ends the wait for the channels early.
    private var failure: ConnTestFail? = null
    /**
     * Once set, a rejected candidate is still reported but no longer recorded as the failure.
     */
    private var connected = false

    /// "rx.probe" once the receiver's channel is open, "tx.probe" once ours is.
    private val openChannels = HashSet<String>()

    private fun nowNs() = System.nanoTime()
    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    private fun elapsedMs(t: Long): Long = (nowNs() - t) / 1_000_000

    /// Honours [aborted] and [failure]; reports whether [cond] ever held.
    private suspend fun wait(ms: Long, cond: () -> Boolean): Boolean {
        val start = nowNs()
        while (!cond()) {
            // The wait polls every 50 ms, so a timeout or abort is noticed up to about 50 ms late.
            // The caller tells abort, failure and timeout apart itself.
            if (aborted || failure != null || elapsedMs(start) >= ms) return false
            delay(ConnTestTuning.POLL_MS)
        }
        return true
    }

    /**
     * Only sets the flag; the running phase sees it at its next check, and close still runs from
     * run's finally.
     */
    override fun abort() {
        aborted = true
    }

    private fun cancelled() = ConnTestOutput(ConnTestVariant(
        node = spec.node,
        proto = spec.proto,
        result = ConnTestResult.CANCELLED
    ))

    private fun fail(f: ConnTestFail) = ConnTestOutput(ConnTestVariant(
        node = spec.node,
        proto = spec.proto,
        result = ConnTestResult.FAIL,
        fail = f
    ))

    /**
     * The finally block makes close run on every exit, including early fail returns and coroutine
     * cancellation.
     */
    override suspend fun run(): ConnTestOutput {
        try {
            return runInner()
        } finally {
            close()
        }
    }

    private suspend fun runInner(): ConnTestOutput {
        // Taken before the connections are created, so connectMs covers creation, negotiation and
        // channel opening.
        val start = nowNs()

        // Missing credentials are passed as empty strings.
        val server = PeerConnection.RTCConfiguration(listOf(
            PeerConnection.IceServer.builder(spec.url)
                .setUsername(spec.username ?: "")
                .setPassword(spec.credential ?: "")
                .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                .createIceServer()
        )).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }

        /// The sender uses only the STUN server and all transports; the receiver is relay-only.
        val stunConfig = PeerConnection.RTCConfiguration(listOf(
            PeerConnection.IceServer.builder(spec.stunUrl).createIceServer()
        )).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }

        val rx = factory.createPeerConnection(server, Side(isRx = true))
        val tx = factory.createPeerConnection(stunConfig, Side(isRx = false))
        // The fields are not yet assigned at this point, so close would miss whichever connection
        // did get created; it is disposed here instead.
        if (rx == null || tx == null) {
            rx?.dispose()
            tx?.dispose()
            note(ConnTestNote.PcNotCreated(spec.node, spec.proto))
            return fail(ConnTestFail.ERROR)
        }
        this.rx = rx
        this.tx = tx

        /// An unordered, unretransmitted channel for probes, an ordered and reliable one for
        /// the throughput number.
        val probeInit = DataChannel.Init().apply {
            ordered = false
            maxRetransmits = 0
        }
        // The channels are created before the offer so they are part of it. If a creation returns
        // null, that tx label never opens, and the open wait ends in TIMEOUT.
        txProbe = tx.createDataChannel("probe", probeInit)
            ?.also { it.registerObserver(ChannelWatch(isRx = false, it)) }
        txBulk = tx.createDataChannel("bulk", DataChannel.Init())
            ?.also { it.registerObserver(ChannelWatch(isRx = false, it)) }

        try {
            // Each flush runs right after the target side gets its remote description. It hands
            // over the candidates that were held until then; later ones go straight through
            // candidate.
            val offer = describe(tx, offer = true)
            apply(tx, offer, local = true)
            apply(rx, offer, local = false)
            flush(toRx = true)

            val answer = describe(rx, offer = false)
            apply(rx, answer, local = true)
            apply(tx, answer, local = false)
            flush(toRx = false)
        } catch (_: SdpError) {
            note(ConnTestNote.SdpFailed(spec.node, spec.proto))
            return fail(ConnTestFail.ERROR)
        }

        /// Both channels open on both sides before anything is measured.
        val want = setOf("rx.probe", "rx.bulk", "tx.probe", "tx.bulk")
        // Waits up to PhaseTimeoutMs, 8 s, for all four labels.
        if (!wait(PhaseTimeoutMs) { openChannels.containsAll(want) }) {
            // Abort takes priority; otherwise a recorded rejection or NO_RELAY is returned, and
            // TIMEOUT only when neither was recorded.
            return if (aborted) cancelled() else fail(failure ?: ConnTestFail.TIMEOUT)
        }
        val connectMs = elapsedMs(start).toInt()
        connected = true

        /// ---- probe phase ------------------------------------------------------------

        var inlineFailed = 0
        // 1,000,000,000 / 50 = 20,000,000 ns, one probe every 20 ms, so 400 probes span about 8 s.
        val spacing = 1_000_000_000L / ProbePps
        val scheduleStartNs = nowNs()
        for (i in 0 until ProbeCount) {
            if (aborted) break

            /// Pace against the schedule, not the previous packet: a slow send then shortens the
            /// current gap instead of stretching the whole run.
            val due = scheduleStartNs + i * spacing
            // Example: probe 10 is due at 200 ms. At 195 ms it sleeps 5 ms; at 205 ms sleepMs is
            // negative and it sends immediately.
            val sleepMs = (due - nowNs()) / 1_000_000
            if (sleepMs > 0) delay(sleepMs)

            // Both ends use System.nanoTime in the same process, so the stamped send time and the
            // arrival time in ChannelWatch are comparable.
            val packet = ConnTestProbeMeter.packet(i, nowNs())
            // A null txProbe yields null here, which is counted as refused.
            val sent = txProbe?.send(DataChannel.Buffer(ByteBuffer.wrap(packet), true))
            if (sent == true) {
                probe.noteSent()
            } else {
                inlineFailed += 1
            }
        }

        /// A probe the channel refused never reached the wire, so it is not counted as sent.
        if (inlineFailed > 0) {
            note(ConnTestNote.ProbesRefused(spec.node, spec.proto, inlineFailed, ProbeCount))
        }
        // A one-second grace period lets in-flight probes arrive before the meter is closed.
        delay(1_000)
        probe.close()

        /// ---- bulk phase -------------------------------------------------------------

        val chunk = ByteArray(BulkChunkBytes)
        val bulkStart = nowNs()
        bulk.start(bulkStart)
        // The bucket starts at bulkStart, gets refilled with the current time on each pass and is
        // charged one chunk size per send.
        val bucket = ConnTestTokenBucket(bulkStart)
        var stop = false

        // Runs for BulkDurationMs, 6 s, filling and then sleeping 10 ms per pass.
        while (!aborted && !stop && elapsedMs(bulkStart) < BulkDurationMs) {
            bucket.refill(nowNs())

            /// Only fill while the channel's buffer is below the high-water mark and the bucket
            /// has tokens.
            while (txBulk != null && txBulk!!.bufferedAmount() < BulkBufferHighWater &&
                   bucket.take(chunk.size)) {
                // A refused send records the channel state, ends the whole bulk phase and leads to
                // an ERROR result.
                if (txBulk!!.send(DataChannel.Buffer(ByteBuffer.wrap(chunk), true))) continue

                note(ConnTestNote.BulkRefused(spec.node, spec.proto, txBulk!!.state().name))
                stop = true
                break
            }
            delay(ConnTestTuning.SEND_TICK_MS)
        }
        bulk.stop()

        // Checked before stop, so an abort during the bulk phase reports CANCELLED even if a send
        // was refused.
        if (aborted) return cancelled()

        if (stop) return fail(ConnTestFail.ERROR)

        val probeResult = probe.result()
        // Given the nominal 6,000 ms rather than the measured duration.
        val bulkResult = bulk.result(BulkDurationMs)
        // Stats are read from the sender connection and bounded by PhaseTimeoutMs.
        val sample = sample(tx)

        /// A failed or timed-out stats read leaves the stats fields empty.
        return ConnTestOutput(
            variant = ConnTestVariant(
                node = spec.node,
                proto = spec.proto,
                result = ConnTestResult.OK,
                connectMs = connectMs,
                loopP50Ms = probeResult.p50,
                loopP95Ms = probeResult.p95,
                jitterMs = probeResult.jitterMs,
                lossPct = probeResult.lossPct,
                kbpsAvg = bulkResult.first,
                kbpsMax = bulkResult.second
            ),
            rttMs = sample?.rttS?.let { (it * 1000).roundToInt() },
            availKbps = sample?.availOutBps?.let { (it / 1000).roundToInt() },
            net = sample?.net
        )
    }

    /**
     * Observers are unregistered before each channel is closed so their callbacks stop. Channels
     * go before the connections, and the connections are disposed tx first. Nulling rx and tx
     * makes late main-thread posts do nothing.
     */
    private fun close() {
        txProbe?.also {
            it.unregisterObserver()
            it.close()
            it.dispose()
        }
        txBulk?.also {
            it.unregisterObserver()
            it.close()
            it.dispose()
        }
        rxChannels.forEach {
            it.unregisterObserver()
            it.close()
            it.dispose()
        }
        rxChannels.clear()
        txProbe = null
        txBulk = null

        tx?.dispose()
        rx?.dispose()
        tx = null
        rx = null
    }

    /// ---- signaling -----------------------------------------------------------------

    /// A candidate is handed across only once the other side has a remote description;
    /// until then it is held and passed on by [flush].
    private fun candidate(isRx: Boolean, c: IceCandidate) {
        if (isRx) rxCandidates += 1
        val other = if (isRx) tx else rx

        // Before both connections exist or after close, the candidate is dropped.
        if (other == null) return
        val remoteReady = other.remoteDescription != null
        // Receiver candidates go to tx and sender candidates to rx; the held ones wait in the
        // matching pending list until flush.
        if (remoteReady) add(c, other) else if (isRx) pendingToTx += c else pendingToRx += c
    }

    private fun add(c: IceCandidate, other: PeerConnection) {
        // Rejections are only reported while rx is set, that is, not after close. Before
        // connection they end the open wait early, and only the first failure is kept.
        if (!other.addIceCandidate(c)) if (rx != null) {
            note(ConnTestNote.CandidateRejected(spec.node, spec.proto))
            if (!connected && failure == null) failure = ConnTestFail.ERROR
        }
    }

    private fun flush(toRx: Boolean) {
        val pc = if (toRx) rx else tx

        val pending = if (toRx) pendingToRx else pendingToTx
        if (pc != null) {
            // Takes a snapshot and clears the list before adding, so the list is empty whatever
            // add does.
            val list = pending.toList()
            pending.clear()
            list.forEach { add(it, pc) }
        }
    }

    /// The receiver gathers relay candidates only; finishing without any means the node
    /// issued no relay address.
    private fun gatheringComplete(isRx: Boolean) {
        // Applies only to the receiver, only while it exists, and only if no earlier failure was
        // recorded.
        if (isRx && rxCandidates == 0 && failure == null && rx != null) {
            failure = ConnTestFail.NO_RELAY
            note(ConnTestNote.NoRelay(spec.node, spec.proto))
        }
    }

    /**
     * Turns the callback-based createOffer and createAnswer into a suspend call. A create failure
     * becomes SdpError, which runInner catches; the isActive checks ignore callbacks that come
     * after cancellation.
     */
    private suspend fun describe(pc: PeerConnection, offer: Boolean): SessionDescription {
        return suspendCancellableCoroutine<SessionDescription> { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription) {
                    if (cont.isActive) cont.resume(d)
                }

                override fun onSetSuccess() {
                }

                override fun onCreateFailure(e: String?) {
                    if (cont.isActive) cont.resumeWithException(SdpError())
                }

                override fun onSetFailure(e: String?) {
                }
            }
            if (offer) pc.createOffer(observer, MediaConstraints())
            else pc.createAnswer(observer, MediaConstraints())
        }
    }

    /**
     * Same pattern for setting a local or remote description; a set failure raises SdpError.
     */
    private suspend fun apply(pc: PeerConnection, d: SessionDescription, local: Boolean) {
        suspendCancellableCoroutine<Unit> { cont ->
            val observer = object : SdpObserver {
                override fun onSetSuccess() {
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onCreateSuccess(d: SessionDescription) {
                }

                override fun onCreateFailure(e: String?) {
                }

                override fun onSetFailure(e: String?) {
                    if (cont.isActive) cont.resumeWithException(SdpError())
                }
            }
            if (local) pc.setLocalDescription(observer, d) else pc.setRemoteDescription(observer, d)
        }
    }

    /**
     * Returns null if stats do not arrive within 8 s. The report is reshaped into id mapped to a
     * pair of type and members for CallStatsSample.parse.
     */
    private suspend fun sample(pc: PeerConnection): CallStatsSample? = withTimeoutOrNull(PhaseTimeoutMs) {
        suspendCancellableCoroutine { cont ->
            pc.getStats(object : RTCStatsCollectorCallback {
                override fun onStatsDelivered(report: RTCStatsReport) {
                    if (!cont.isActive) return
                    cont.resume(CallStatsSample.parse(report.statsMap.mapValues {
                        it.value.type to it.value.members
                    }))
                }
            })
        }
    }

    /**
     * Attached to channels on both sides; on the sender side only the state changes matter,
     * because onMessage returns early there.
     */
    private inner class ChannelWatch(
        private val isRx: Boolean,
        private val ch: DataChannel
    ) : DataChannel.Observer {
        private val label = ch.label()

        override fun onStateChange() {
            // Only OPEN adds a label; adding to the set again is harmless and closing never
            // removes one.
            if (ch.state() == DataChannel.State.OPEN) main.post { openChannels += "${if (isRx) "rx" else "tx"}.$label" }
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            if (!isRx) return
            // The arrival time is taken before the payload is copied, so copying does not add to
            // the measured delay.
            val now = System.nanoTime()
            val data = buffer.data
            if (label == "probe") {
                // Probe payloads are copied into an array for the meter; bulk messages only
                // contribute their byte count.
                val b = ByteArray(data.remaining())
                data.get(b)
                probe.received(b, now)
            } else {
                bulk.received(data.remaining(), now)
            }
        }

        override fun onBufferedAmountChange(previous: Long) {
        }
    }

    /**
     * The per-connection observer; every piece of state it changes is posted to the main thread.
     */
    private inner class Side(private val isRx: Boolean) : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            main.post { candidate(isRx, c) }
        }

        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) main.post {
                gatheringComplete(isRx)
            }
        }

        /**
         * The observer is registered on the callback thread before the post runs. The post also
         * counts a channel that is already open, whose OPEN change may have fired before the
         * observer existed.
         */
        override fun onDataChannel(d: DataChannel) {
            d.registerObserver(ChannelWatch(isRx, d))
            main.post {
                rxChannels += d
                if (d.state() == DataChannel.State.OPEN) {
                    openChannels += "${if (isRx) "rx" else "tx"}.${d.label()}"
                }
            }
        }

        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
        }

        override fun onSignalingChange(s: PeerConnection.SignalingState?) {
        }

        override fun onIceCandidatesRemoved(a: Array<IceCandidate>?) {
        }

        override fun onAddStream(s: MediaStream?) {
        }

        override fun onRemoveStream(s: MediaStream?) {
        }

        override fun onRenegotiationNeeded() {
        }

        override fun onIceConnectionReceivingChange(b: Boolean) {
        }
    }

    /**
     * Thrown by describe and apply, and caught only around the negotiation.
     */
    class SdpError : Exception()
}

/**
 * At ProbePps of 50, this is about 8 s of probes.
 */
private const val ProbeCount = 400
private const val ProbePps = 50
private const val BulkDurationMs = 6_000L
/**
 * The high-water mark is 256 KiB, which is sixteen 16 KiB chunks waiting in the channel buffer.
 */
private const val BulkChunkBytes = 16 * 1024
private const val BulkBufferHighWater = 256 * 1024L

/// Timeout for the channel-open wait and the stats read.
private const val PhaseTimeoutMs = 8_000L

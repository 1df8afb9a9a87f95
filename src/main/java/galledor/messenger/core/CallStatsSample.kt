/*
 * Turns one WebRTC stats report, a map from report id to its type and raw fields, into an
 * immutable snapshot of the call's network path and media quality. The companion's parse finds the
 * selected candidate pair and reads its local and remote candidates. It names relay nodes through
 * lookup maps that turnNodes and uniqueHostNodes build beforehand from the ice-server list. It
 * then folds every audio and video rtp report into one Stream per direction with merge. The
 * derived properties candidate, path, pathKey and rturnField classify the finished snapshot into a
 * text key, and no state is kept between parses.
 */
package galledor.messenger.core

import org.json.JSONObject

/**
 * One quality/path sample of an active call, parsed from a WebRTC stats report. Node maps
 * come pre-extracted from the ice-servers list, so the parse itself is pure.
 */
data class CallStatsSample(
    val local: String? = null,        // candidate type of the local pair side
    val remote: String? = null,       // candidate type of the remote pair side
    val turnNode: String? = null,     // node of the local relay leg (our uplink)
    val turnProto: String? = null,    // relay leg transport: udp / tcp / tls
    val net: String? = null,          // network type of the local candidate
    val rttS: Double? = null,         // currentRoundTripTime of the selected pair
    val availOutBps: Double? = null,  // availableOutgoingBitrate = send estimate to the peer
    val jitterS: Double? = null,      // inbound-rtp audio jitter (seconds)
    val audioOut: Stream? = null,     // merged outbound-rtp audio
    val audioIn: Stream? = null,      // merged inbound-rtp audio
    val videoOut: Stream? = null,     // merged outbound-rtp video
    val videoIn: Stream? = null,      // merged inbound-rtp video
    // node of the peer's relay; shown as the 'rturn=' field on the own-relay path
    val remoteNode: String? = null,
    // both legs run through our own relay; lets path give that case its own key
    val ownRelay: Boolean = false,
    // our video-out loss as the peer reports it: remote-inbound-rtp.fractionLost (*100);
    // null if there is no such report
    val videoOutLossPct: Double? = null,
) {
    /** Local and remote candidate types, "?" for missing or unknown ones. */
    val candidate: Pair<String, String>
        get() = (local?.takeIf { it in CANDIDATE_TYPES } ?: "?") to
            (remote?.takeIf { it in CANDIDATE_TYPES } ?: "?")

    /**
     * Classifies the route from the two whitelisted candidate types: relay/host gives relay_ours,
     * ?/relay gives relay_peer, srflx/host gives direct, and ?/host gives "?".
     */
    val path: String
        get() {
            val (lc, rc) = candidate
            return when {
                lc == "?" && rc == "?" -> "?"
                // This branch must come before the relay_ours branch, which would otherwise catch
                // every relay/relay pair; relay/relay without ownRelay falls through to
                // relay_ours.
                ownRelay && lc == "relay" && rc == "relay" -> RELAY_OWN_PATH
                lc == "relay" -> "relay_ours"
                rc == "relay" -> "relay_peer"
                // Direct needs both sides known and neither side relayed, because the relay cases
                // above have already returned.
                lc != "?" && rc != "?" -> "direct"
                else -> "?"
            }
        }

    /**
     * One flat key for the path. Example: relay/host with turnNode TH and turnProto udp gives
     * "path=relay_ours lc=relay rc=host turn=TH turn_proto=udp", and a srflx/host pair gives
     * "path=direct lc=srflx rc=host turn=- turn_proto=-".
     */
    val pathKey: String
        get() {
            val (lc, rc) = candidate
            val relay = lc == "relay"
            val p = path
            // turn node and protocol only matter when our side relays
            val turn = if (relay) turnNode ?: "?" else "-"
            // "-" means the field does not apply. "?" means our side relays but the node or the
            // protocol is unknown.
            val proto = if (relay) turnProto ?: "?" else "-"
            // The rturn suffix is added only when path is relay_own.
            return "path=$p lc=$lc rc=$rc turn=$turn turn_proto=$proto" + rturnField()
        }

    /** " rturn=<node>" on the own-relay path, otherwise empty. */
    fun rturnField(): String =
        if (path == RELAY_OWN_PATH) " rturn=" + (remoteNode?.takeIf { it in TURN_NODES } ?: "?") else ""

    /**
     * Counters here are cumulative as reported. merge sums them across streams but takes picture,
     * jitter and encoder identity from one picked stream. Audio reports carry no frameWidth, so
     * width stays 0 and an audio stream is never active.
     */
    data class Stream(
        val bytes: Double? = null,
        val packets: Double? = null,
        val lost: Double? = null,
        val width: Int = 0,
        val height: Int = 0,
        val fps: Double? = null,
        val freezes: Double? = null,
        val qlim: String? = null,       // qualityLimitationReason (outbound video)
        val jitter: Double? = null,     // RTCP jitter of this media
        // inbound AUDIO only — concealed/total samples give the PLC share:
        val concealed: Double? = null,
        val totalSamples: Double? = null,
        // playout jitter-buffer delay (inbound audio only): delay/emitted count give the mean
        // buffer depth
        val jbDelay: Double? = null,
        val jbEmitted: Double? = null,
        // outbound VIDEO encoder state:
        val targetBps: Double? = null,   // targetBitrate (bps)
        val qpSum: Double? = null,       // cumulative sum of encoded-frame QPs
        val framesEncoded: Double? = null,
        val framesSent: Double? = null,
        val keyFrames: Double? = null,
        // qualityLimitationDurations are cumulative seconds spent limited by bandwidth/CPU
        val qlimBwS: Double? = null,
        val qlimCpuS: Double? = null,
        // encoder implementation and the power-efficient flag
        val encImpl: String? = null,
        val encPe: Boolean? = null,
        val statsId: String? = null,     // id of the outbound-rtp report
    ) {
        // a stream counts as active while it shows frames at a non-zero width
        val active: Boolean get() = (fps ?: 0.0) > 0 && width > 0
    }

    /**
     * Constants and pure helpers with no shared state. Each call builds its result from its
     * arguments alone.
     */
    companion object {
        const val RELAY_OWN_PATH = "relay_own"
        /**
         * The sets act as whitelists. A value outside them becomes "?" in candidate, pathKey and
         * rturnField, and null in the parsed turnProto and remoteNode fields.
         */
        val CANDIDATE_TYPES = setOf("host", "srflx", "prflx", "relay")
        val TURN_PROTOS = setOf("udp", "tcp", "tls")
        val TURN_NODES = setOf("LT", "TH", "AE", "SG", "JP", "RU")

        /** host and host:port -> node name from the ice-servers entries. Both keys are kept so
         *  a relay url resolves by its exact host:port, with the bare host as a fallback. */
        fun turnNodes(iceServers: List<JSONObject>): Map<String, String> {
            // A later ice-server entry with the same host or host:port overwrites an earlier one
            // here, while uniqueHostNodes drops such hosts instead.
            val out = HashMap<String, String>()
            for (s in iceServers) {
                // Entries without a non-empty node name or without a urls array add nothing.
                val node = s.optString("node").ifEmpty { null } ?: continue
                val urls = s.optJSONArray("urls") ?: continue
                for (i in 0 until urls.length()) {
                    // "turn:relay.example:3478" stores both "relay.example" and
                    // "relay.example:3478" under this node, and a url without a port stores only
                    // the host.
                    val host = host(urls.optString(i))
                    if (host != null) out[host] = node
                    val hostPort = hostPort(urls.optString(i))
                    if (hostPort != null) out[hostPort] = node
                }
            }
            return out
        }

        /** host -> node for hosts whose urls map to exactly one node name; hosts shared by
         *  several nodes are left out as ambiguous. */
        fun uniqueHostNodes(iceServers: List<JSONObject>): Map<String, String> {
            // Gathers every node name seen for each host, whatever the port or scheme.
            val acc = HashMap<String, MutableSet<String>>()
            for (s in iceServers) {
                val node = s.optString("node").ifEmpty { null } ?: continue
                val urls = s.optJSONArray("urls") ?: continue
                for (i in 0 until urls.length()) {
                    val host = host(urls.optString(i)) ?: continue
                    acc.getOrPut(host) { HashSet() }.add(node)
                }
            }
            // If relay.example appears under nodes TH and SG it is dropped; if it appears twice
            // under TH alone it maps to TH.
            return acc.filterValues { it.size == 1 }.mapValues { it.value.single() }
        }

        /** Extract the lowercased host from a turn/stun URL ("turns:relay.example:443?transport=udp" ->
         *  "relay.example"); null if there is no host. Bracketed IPv6 "[::1]:443" -> "::1". */
        fun host(url: String?): String? =
            url?.substringAfter(':', "")           // drop the scheme
                ?.substringBefore('?')
                ?.let { if (it.startsWith("[")) it.substringAfter('[').substringBefore(']') else it.substringBefore(':') }
                ?.lowercase()?.ifEmpty { null }

        /** "host:port" from an ice-server url for an exact lookup via turnNodes()
         *  ("turns:relay.example:443" -> "relay.example:443"); null without a numeric port.
         *  A bracketed IPv6 address needs the port after the closing bracket. */
        fun hostPort(url: String?): String? {
            // rest is everything after the scheme and before the query. A null url, or one without
            // a colon, returns null here.
            val rest = url?.substringAfter(':', "")?.substringBefore('?') ?: return null
            if (rest.isEmpty()) return null
            val h = host(url) ?: return null
            // The port is the text after the last colon read as an Int. "turn:relay.example" has
            // none and returns null, and "turn:relay.example:0443" becomes "relay.example:443".
            val p = rest.substringAfterLast(':', "").toIntOrNull() ?: return null
            if (rest.startsWith("[") && !rest.substringAfterLast(']', "").startsWith(":")) return null
            return if (':' in h) "[$h]:$p" else "$h:$p"
        }

        /** Read a stats value in whatever numeric type the report holds (Long/Double depending
         *  on the field); null if absent or not a number. */
        private fun Map<String, Any?>.num(key: String): Double? = (this[key] as? Number)?.toDouble()

        /** Fill the outbound-video encoder fields of [st] from a raw stats report. */
        fun encoderFields(st: Stream, v: Map<String, Any?>): Stream {
            // When qualityLimitationDurations is absent or not a map, both qlim duration fields
            // become null. copy keeps every non-encoder field of st.
            val q = v["qualityLimitationDurations"] as? Map<*, *>
            return st.copy(
                targetBps = v.num("targetBitrate"),
                qpSum = v.num("qpSum"), framesEncoded = v.num("framesEncoded"),
                framesSent = v.num("framesSent"), keyFrames = v.num("keyFramesEncoded"),
                qlimBwS = (q?.get("bandwidth") as? Number)?.toDouble(),
                qlimCpuS = (q?.get("cpu") as? Number)?.toDouble(),
                encImpl = v["encoderImplementation"] as? String,
                encPe = v["powerEfficientEncoder"] as? Boolean,
            )
        }

        /** Relay leg transport: the reported protocol if any, otherwise derived from the url
         *  (turns: -> tls, transport=tcp -> tcp, turn: -> udp). */
        fun relayLeg(protocol: String?, url: String?): String? = when {
            // A reported protocol wins even over a turns: url, and an empty string counts as no
            // report.
            !protocol.isNullOrEmpty() -> protocol
            url == null -> null
            // turns: is tested before transport=tcp, so "turns:h?transport=tcp" gives tls while
            // "turn:h?transport=tcp" gives tcp. The result is not whitelisted here, because parse
            // filters it through TURN_PROTOS.
            url.startsWith("turns:") -> "tls"
            "transport=tcp" in url -> "tcp"
            url.startsWith("turn:") -> "udp"
            else -> null
        }

        /** Parse a call stats report into a sample (null/absent field = no reading).
         *  [nodes]: host or host:port -> node (turnNodes()), [remoteHosts]: address -> node. */
        fun parse(
            stats: Map<String, Pair<String, Map<String, Any?>>>,
            nodes: Map<String, String> = emptyMap(),
            remoteHosts: Map<String, String> = emptyMap(),
        ): CallStatsSample {
            // Each stats entry maps a report id to a pair of the report type and its fields.
            val pairs = stats.filterValues { it.first == "candidate-pair" }
            val byId = pairs
            // the selected pair: transport.selectedCandidatePairId; without it, the first
            // nominated+succeeded pair in sorted id order
            val tid = stats.values.firstOrNull {
                // Uses the first transport report that names a selected pair.
                it.first == "transport" && it.second["selectedCandidatePairId"] != null
            }?.second?.get("selectedCandidatePairId")?.toString()
            // If no transport names a pair, or the named id is not a candidate-pair report, the
            // elvis falls back to the nominated search. Sorting the ids makes that fallback
            // independent of the map's iteration order.
            val nomPair = tid?.let { byId[it]?.second } ?: byId.keys.sorted()
                .map { byId[it]!!.second }
                .firstOrNull { it["nominated"] == true && it["state"] == "succeeded" }

            // Without a selected pair every path field stays null, so candidate yields ?/? and
            // path "?", but the media streams below are still parsed.
            var sample = CallStatsSample()
            if (nomPair != null) {
                sample = sample.copy(
                    rttS = nomPair.num("currentRoundTripTime"),
                    availOutBps = nomPair.num("availableOutgoingBitrate"),
                )
                // Candidate ids are looked up in the whole stats map. A missing report leaves
                // local, net and the relay fields null.
                val local = (nomPair["localCandidateId"]?.toString())?.let { stats[it]?.second }
                if (local != null) {
                    val localType = local["candidateType"] as? String
                    sample = sample.copy(
                        local = localType,
                        net = local["networkType"] as? String,
                    )
                    // Relay node and protocol are read only for a relay candidate, which matches
                    // pathKey printing them only when our side relays.
                    if (localType == "relay") {
                        // node from the relay candidate's url: exact host:port first, then the bare host
                        val lurl = local["url"] as? String
                        // For "turn:relay.example:3478" the key "relay.example:3478" is tried
                        // first, and if it has no entry the bare "relay.example" is tried.
                        val node = lurl?.let { nodes[hostPort(it)] ?: nodes[host(it)] }
                        sample = sample.copy(
                            // a known node name, "?" for an unknown one, null without a url
                            turnNode = lurl?.let { if (node in TURN_NODES) node else "?" },
                            turnProto = relayLeg(local["relayProtocol"] as? String, lurl)
                                ?.takeIf { it in TURN_PROTOS },
                        )
                    }
                }
                // The remote type is taken as reported, and candidate applies the whitelist.
                val remote = (nomPair["remoteCandidateId"]?.toString())?.let { stats[it]?.second }
                sample = sample.copy(remote = remote?.get("candidateType") as? String)
                // a relay on the peer's leg: its address names the node via remoteHosts;
                // null when it is not one of ours
                if (sample.remote == "relay") {
                    // Takes address, or ip when address is absent, and ignores either one if it is
                    // not a string.
                    val addr = (remote?.get("address") ?: remote?.get("ip")) as? String
                    // Lowercasing and stripping brackets turns "[2001:DB8::1]" into "2001:db8::1"
                    // before the remoteHosts lookup.
                    val h = addr?.lowercase()?.removePrefix("[")?.removeSuffix("]")
                    val node = h?.let { remoteHosts[it] }
                    // Only a name in TURN_NODES is kept, and anything else leaves remoteNode null.
                    sample = sample.copy(remoteNode = node?.takeIf { it in TURN_NODES })
                }
            }

            // several streams per type and kind are merged into one per direction, in sorted id order
            for (id in stats.keys.sorted()) {
                // The ascending id order fixes the merge order, so the same report always yields
                // the same picked stream and statsId.
                val (type, sm) = stats[id]!!
                // Falls back to mediaType when kind is absent. Reports whose kind matches neither
                // audio nor video are skipped.
                val kind = sm["kind"] ?: sm["mediaType"]
                // Report types other than inbound-rtp and outbound-rtp are ignored by this loop.
                when {
                    type == "outbound-rtp" && kind == "audio" ->
                        sample = sample.copy(audioOut = merge(sample.audioOut, sm, "bytesSent", false))
                    type == "inbound-rtp" && kind == "audio" ->
                        sample = sample.copy(audioIn = merge(
                            sample.audioIn, sm, "bytesReceived", true, audio = true,
                        ))
                    // Only outbound video gets encoder fields and its report id, which the
                    // remote-inbound lookup below needs.
                    type == "outbound-rtp" && kind == "video" ->
                        sample = sample.copy(videoOut = merge(
                            sample.videoOut, sm, "bytesSent", false, encoder = true, statsId = id,
                        ))
                    type == "inbound-rtp" && kind == "video" ->
                        sample = sample.copy(videoIn = merge(sample.videoIn, sm, "bytesReceived", true))
                }
            }
            // our video-out loss as the peer reports it: the remote-inbound-rtp whose localId is
            // video_out's statsId
            val videoOutId = sample.videoOut?.statsId
            // The peer reports fractionLost 0.05, which becomes 5.0 percent. Without a video-out
            // stream or a matching report this stays null.
            val videoOutLoss = videoOutId?.let { outId ->
                stats.values.firstOrNull {
                    // Matches the remote report whose localId equals the picked video-out stream's
                    // id.
                    it.first == "remote-inbound-rtp" && it.second["localId"] == outId
                }?.second?.num("fractionLost")?.times(100)
            }
            // jitterS is the jitter of the picked inbound audio stream, not a sum.
            sample = sample.copy(jitterS = sample.audioIn?.jitter, videoOutLossPct = videoOutLoss)
            return sample
        }

        /**
         * A sum exists only when both readings do: 3.0 plus 4.0 gives 7.0, while 3.0 plus null
         * gives null, so one stream lacking a counter blanks the merged total.
         */
        private fun plus(a: Double?, b: Double?): Double? =
            if (a != null && b != null) a + b else null

        /** A statistic from several streams: counters sum up, the image and encoder
         *  characteristics are taken from the picked stream. */
        private fun merge(
            cur: Stream?, sm: Map<String, Any?>, byteKey: String, recv: Boolean, audio: Boolean = false,
            encoder: Boolean = false, statsId: String? = null,
        ): Stream {
            // recv fills the receive-only counters and leaves them null for outbound streams.
            // audio and encoder add the fields that only inbound audio or outbound video carry.
            val nv = Stream(
                bytes = sm.num(byteKey),
                packets = if (recv) sm.num("packetsReceived") else null,
                lost = if (recv) sm.num("packetsLost") else null,
                width = (sm["frameWidth"] as? Number)?.toInt() ?: 0,
                height = (sm["frameHeight"] as? Number)?.toInt() ?: 0,
                fps = sm.num("framesPerSecond"),
                freezes = if (recv) sm.num("freezeCount") else null,
                qlim = sm["qualityLimitationReason"] as? String,
                jitter = if (recv) sm.num("jitter") else null,
                concealed = if (recv && audio) sm.num("concealedSamples") else null,
                totalSamples = if (recv && audio) sm.num("totalSamplesReceived") else null,
                jbDelay = if (recv && audio) sm.num("jitterBufferDelay") else null,
                jbEmitted = if (recv && audio) sm.num("jitterBufferEmittedCount") else null,
            ).let { if (encoder) encoderFields(it, sm).copy(statsId = statsId) else it }
            // The first stream of a direction is returned as read.
            if (cur == null) return nv
            // the active stream wins over an inactive one; between equals, the one with more bytes
            val pick = if (nv.active != cur.active) (if (nv.active) nv else cur)
                else if ((nv.bytes ?: 0.0) > (cur.bytes ?: 0.0)) nv else cur
            // Pick example: an active stream with 1000 bytes beats an inactive one with 5000.
            // Between two active streams, the one with 5000 bytes beats the one with 1000. On
            // equal bytes the earlier stream stays, because the comparison is strict.
            return Stream(
                bytes = plus(cur.bytes, nv.bytes),
                packets = plus(cur.packets, nv.packets),
                lost = plus(cur.lost, nv.lost),
                width = pick.width, height = pick.height, fps = pick.fps,
                freezes = plus(cur.freezes, nv.freezes),
                qlim = pick.qlim, jitter = pick.jitter,
                concealed = plus(cur.concealed, nv.concealed),
                totalSamples = plus(cur.totalSamples, nv.totalSamples),
                jbDelay = plus(cur.jbDelay, nv.jbDelay),
                jbEmitted = plus(cur.jbEmitted, nv.jbEmitted),
                // encoder state: the target of the picked stream, cumulative counters add up
                targetBps = pick.targetBps,
                qpSum = plus(cur.qpSum, nv.qpSum),
                framesEncoded = plus(cur.framesEncoded, nv.framesEncoded),
                framesSent = plus(cur.framesSent, nv.framesSent),
                keyFrames = plus(cur.keyFrames, nv.keyFrames),
                qlimBwS = plus(cur.qlimBwS, nv.qlimBwS),
                qlimCpuS = plus(cur.qlimCpuS, nv.qlimCpuS),
                // encoder identity of the same picked stream as targetBps
                encImpl = pick.encImpl, encPe = pick.encPe,
                statsId = pick.statsId,
            )
        }
    }
}

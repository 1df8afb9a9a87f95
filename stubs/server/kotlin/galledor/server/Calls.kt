/*
 * Part of the plain stand-in for the messenger's server (see MessengerServer.kt): the call state
 * machine and the relay between the two parties, written from the client's CoreCall pieces.
 *
 * invited (v1, expires_at) → accepted → ended, each change with a higher state_version, sent as
 * call.state to both parties. An invite that is not answered by expires_at ends as no_answer. A caller
 * with a live call gets `error busy`; a callee with a live call ends the new call as busy at once.
 * Finals (reject, cancel, end) are acked; on an ended call they get call_not_active, on an unknown one
 * call_not_found, and a cancel or reject of an accepted call gets forbidden_transition.
 */
package galledor.server

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class Calls(private val srv: MessengerServer) {
    class Call(
        val id: String, val caller: String, val callee: String, val media: String, val diag: Boolean,
        val createdAt: Instant, val expiresAt: Instant,
    ) {
        var state = "invited"
        var version = 1
        var reason: String? = null
        var detail: String? = null
        val live get() = state != "ended"
        fun peer(user: String) = if (user == caller) callee else caller
    }

    private val calls = HashMap<String, Call>()
    /** call.create event_id → the call it made, or the error code it got (the client resends after reconnects). */
    private val creates = HashMap<String, Any>()

    private fun liveCallOf(user: String): Call? = calls.values.firstOrNull { it.live && (it.caller == user || it.callee == user) }

    fun state(c: Call): JSONObject = JSONObject().put("type", "call.state").put("call_id", c.id)
        .put("state", c.state).put("state_version", c.version)
        .put("caller_id", c.caller).put("callee_id", c.callee).put("media_type", c.media)
        .put("created_at", MessengerServer.iso(c.createdAt)).put("expires_at", MessengerServer.iso(c.expiresAt))
        .apply {
            c.reason?.let { put("reason", it) }
            c.detail?.let { put("detail", it) }
            srv.accounts.user(c.caller)?.let { put("caller_phone", it.phone) }
            if (c.diag) put("diag", true)
        }

    private fun publish(c: Call) {
        val m = state(c)
        srv.send(c.caller, m)
        if (c.version > 1 || c.state == "invited") srv.send(c.callee, m)
        srv.log("call ${c.id} ${c.state}${c.reason?.let { " $it" } ?: ""} v${c.version}")
        if (c.state == "ended" && c.reason in MISSED && !c.diag) srv.chats.callMissed(c.id, c.caller, c.callee, c.media, c.reason!!)
    }

    private fun end(c: Call, reason: String, detail: String? = null) {
        c.state = "ended"
        c.reason = reason
        c.detail = detail
        c.version++
        publish(c)
    }

    fun create(conn: MessengerServer.Conn, me: String, m: JSONObject) {
        val eid = m.optString("event_id")
        when (val done = creates[eid]) {
            is Call -> return conn.send(state(done))
            is String -> return conn.error(m, done)
        }
        fun refuse(code: String) { creates[eid] = code; conn.error(m, code) }
        val callee = m.optString("callee_id")
        val media = m.optString("media_type", "audio")
        if (srv.accounts.user(callee) == null || callee == me) return refuse("user_not_found")
        if (media != "audio" && media != "video") return refuse("bad_media_type")
        if (liveCallOf(me) != null) return refuse("busy")
        val calleeBusy = liveCallOf(callee) != null
        val now = Instant.now()
        val c = Call(UUID.randomUUID().toString(), me, callee, media, m.opt("diag") == true, now, now.plusMillis(srv.ringMs))
        calls[c.id] = c
        creates[eid] = c
        when {
            calleeBusy -> { c.state = "ended"; c.reason = "busy"; publish(c) }
            srv.conn(callee)?.callsAvailable == false -> {
                c.state = "ended"; c.reason = "unavailable"; c.detail = "no_calls"; publish(c)
            }
            else -> {
                publish(c)
                srv.accounts.push(callee, JSONObject().put("type", "call.incoming").put("call_id", c.id)
                    .put("caller_id", me).put("media_type", media).put("expires_at", MessengerServer.iso(c.expiresAt))
                    .apply { srv.accounts.user(me)?.let { put("caller_phone", it.phone) } })
                srv.later(srv.ringMs) { if (c.state == "invited") end(c, "no_answer") }
            }
        }
    }

    /** The call named by the frame if [me] is a party, or an error sent and null. */
    private fun partyCall(conn: MessengerServer.Conn, me: String, m: JSONObject): Call? {
        val c = calls[m.optString("call_id")]?.takeIf { it.caller == me || it.callee == me }
        if (c == null) conn.error(m, "call_not_found")
        else if (!c.live) conn.error(m, "call_not_active")
        else return c
        return null
    }

    fun accept(conn: MessengerServer.Conn, me: String, m: JSONObject) {
        val c = partyCall(conn, me, m) ?: return
        if (c.state != "invited" || me != c.callee) return conn.error(m, "forbidden_transition")
        c.state = "accepted"
        c.version++
        publish(c)
    }

    fun final(conn: MessengerServer.Conn, me: String, m: JSONObject) {
        val c = partyCall(conn, me, m) ?: return
        when (m.optString("type")) {
            "call.reject" -> if (c.state == "invited" && me == c.callee) end(c, "rejected") else return conn.error(m, "forbidden_transition")
            "call.cancel" -> if (c.state == "invited" && me == c.caller) end(c, "cancelled") else return conn.error(m, "forbidden_transition")
            else -> end(c, if (m.optString("reason") == "failed") "failed" else "completed")
        }
        conn.ack(m)
    }

    /** One call.state per live call of the user, then the ack. */
    fun getState(conn: MessengerServer.Conn, me: String, m: JSONObject) {
        calls.values.filter { it.live && (it.caller == me || it.callee == me) }.forEach { conn.send(state(it)) }
        conn.ack(m)
    }

    fun pushSeen(me: String, m: JSONObject) {
        srv.log("call ${m.optString("call_id")} seen by $me via ${m.optString("via")}")
    }

    /** sdp, ice, video, hold and camera go to the other party unchanged, less the sender's event_id. */
    fun relay(conn: MessengerServer.Conn, me: String, m: JSONObject) {
        val c = partyCall(conn, me, m) ?: return
        val out = JSONObject(m.toString())
        out.remove("event_id")
        srv.send(c.peer(me), out)
    }

    companion object {
        /** Endings that leave the callee a missed-call row in the chat. */
        val MISSED = setOf("no_answer", "cancelled", "busy", "unavailable")
    }
}

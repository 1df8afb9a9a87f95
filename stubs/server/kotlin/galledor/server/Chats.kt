/*
 * Part of the plain stand-in for the messenger's server (see MessengerServer.kt): the chat messages,
 * written together with the client's CoreChat (its wire is listed in README "Chat messages").
 *
 * msg.send stores the message under its client-chosen id (a resend with that id gets the same
 * msg.sent and is not delivered twice), stamps it with the server time and puts it in the recipient's
 * inbox: msg.new goes to the recipient's socket, or a push {kind: message} when it is offline, and
 * the inbox entry is sent again after every hello until POST /inbox/{id}/ack; the ack tells the
 * sender msg.status delivered. An entry not acked within expireMs is dropped and the sender told
 * msg.status expired. Edits, deletes, reactions, pins, read marks and conversation deletes are
 * relayed to the peer as the same type with `from`, or kept for the peer's next hello; typing is
 * relayed to an online peer only. A blocked sender is answered as usual and nothing is delivered.
 */
package galledor.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class Chats(private val srv: MessengerServer) {
    class Msg(val id: String, val from: String, val to: String, val sentAt: Instant, val json: JSONObject)

    private val msgs = HashMap<String, Msg>()
    /** Frames for users who were offline, sent after their next hello. */
    private val later = HashMap<String, MutableList<JSONObject>>()
    /** user → the users they blocked. */
    private val blocks = HashMap<String, MutableSet<String>>()
    private val consents = HashSet<String>()
    val reports = ArrayList<JSONObject>()
    private val inbox get() = srv.http.inbox

    private fun blocked(by: String, user: String) = blocks[by]?.contains(user) == true

    /** To the user's socket, or kept for their next hello. */
    private fun deliver(user: String, m: JSONObject) {
        if (srv.conn(user) != null) srv.send(user, m) else later.getOrPut(user) { ArrayList() }.add(m)
    }

    /** The frame as the peer gets it: the sender's event_id replaced by `from`. */
    private fun relayed(m: JSONObject, me: String): JSONObject =
        JSONObject(m.toString()).apply { remove("event_id"); remove("peer"); remove("to"); put("from", me) }

    /** After hello: the inbox again (not acked yet), then what was kept. */
    fun online(user: String) {
        inbox[user]?.values?.forEach { srv.send(user, JSONObject().put("type", "msg.new").put("message", it)) }
        later.remove(user)?.forEach { srv.send(user, it) }
    }

    fun send(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val o = m.optJSONObject("message") ?: return c.error(m, "bad_request", "message")
        val id = o.optString("id")
        msgs[id]?.let { old ->
            if (old.from != me) return c.error(m, "bad_request", "id")
            return c.reply(m, sent(old))
        }
        val to = o.optString("to")
        if (id.isEmpty() || srv.accounts.user(to) == null) return c.error(m, "bad_request", "id/to")
        if (o.optString("text").length > TEXT_MAX) return c.error(m, "too_large", "text")
        val at = Instant.now()
        val msg = Msg(id, me, to, at, JSONObject(o.toString()).put("from", me).put("sent_at", MessengerServer.iso(at)))
        msgs[id] = msg
        c.reply(m, sent(msg))
        if (blocked(to, me)) return srv.log("msg $id $me → $to: blocked, not delivered")
        put(msg)
    }

    private fun sent(msg: Msg) = JSONObject().put("type", "msg.sent").put("id", msg.id).put("sent_at", MessengerServer.iso(msg.sentAt))

    /** Into the recipient's inbox: msg.new now, or a push; dropped as expired if never acked. */
    private fun put(msg: Msg) {
        inbox.getOrPut(msg.to) { LinkedHashMap() }[msg.id] = msg.json
        srv.log("msg ${msg.id} ${msg.from} → ${msg.to} ${msg.json.optString("kind")}")
        if (srv.conn(msg.to) != null) srv.send(msg.to, JSONObject().put("type", "msg.new").put("message", msg.json))
        else srv.accounts.push(msg.to, JSONObject().put("kind", "message").put("message_id", msg.id).put("from_user_id", msg.from))
        srv.later(srv.expireMs) {
            if (inbox[msg.to]?.remove(msg.id) != null) {
                msgs.remove(msg.id)
                deliver(msg.from, JSONObject().put("type", "msg.status").put("id", msg.id).put("status", "expired"))
            }
        }
    }

    /** POST /inbox/{id}/ack: the recipient has it. */
    fun acked(me: String, id: String) {
        if (inbox[me]?.remove(id) == null) return
        val msg = msgs[id] ?: return
        deliver(msg.from, JSONObject().put("type", "msg.status").put("id", id).put("status", "delivered"))
    }

    /** A missed call as a message from the caller to the callee (the calls part calls this). */
    fun callMissed(callId: String, caller: String, callee: String, media: String, reason: String) {
        val at = Instant.now()
        val id = "call-$callId"
        if (msgs.containsKey(id)) return
        val json = JSONObject().put("id", id).put("from", caller).put("to", callee).put("kind", "call_missed")
            .put("call", JSONObject().put("call_id", callId).put("media_type", media).put("reason", reason))
            .put("sent_at", MessengerServer.iso(at))
        val msg = Msg(id, caller, callee, at, json)
        msgs[id] = msg
        if (!blocked(callee, caller)) put(msg)
    }

    fun edit(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val msg = msgs[m.optString("id")] ?: return c.error(m, "not_found")
        if (msg.from != me || !msg.json.has("text")) return c.error(m, "not_allowed")
        if (Instant.now().isAfter(msg.sentAt.plusSeconds(EDIT_WINDOW_SEC))) return c.error(m, "edit_expired")
        val at = MessengerServer.iso(Instant.now())
        msg.json.put("text", m.optString("text")).put("edited_at", at)
        c.reply(m, JSONObject().put("type", "msg.edit.ok").put("edited_at", at))
        if (!blocked(msg.to, me)) deliver(msg.to, relayed(m, me).put("edited_at", at))
    }

    /** Deletes for both: an undelivered message leaves the inbox; the peer is told. */
    fun delete(me: String, m: JSONObject) {
        val peer = m.optString("peer")
        val ids = m.optJSONArray("ids") ?: JSONArray()
        for (i in 0 until ids.length()) {
            val msg = msgs[ids.optString(i)]?.takeIf { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) } ?: continue
            inbox[msg.to]?.remove(msg.id)
            msgs.remove(msg.id)
        }
        deliver(peer, relayed(m, me))
    }

    /** react, read: to the peer of a message this user has a part in. */
    fun relay(me: String, m: JSONObject) {
        val peer = m.optString("peer")
        if (srv.accounts.user(peer) == null || blocked(peer, me)) return
        deliver(peer, relayed(m, me))
    }

    fun pin(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val msg = msgs[m.optString("id")]?.takeIf { it.from == me || it.to == me } ?: return c.error(m, "not_found")
        c.reply(m, JSONObject().put("type", "msg.pin.ok"))
        val peer = if (msg.from == me) msg.to else msg.from
        if (!blocked(peer, me)) deliver(peer, relayed(m, me))
    }

    fun typing(me: String, m: JSONObject) {
        val to = m.optString("to")
        if (srv.conn(to) != null && !blocked(to, me)) srv.send(to, relayed(m, me))
    }

    /** chat.delete (one peer, an event) and chat.wipe (several, a request): each peer drops the conversation. */
    fun deleteChats(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val peers = m.optJSONArray("peers")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: listOf(m.optString("peer"))
        for (peer in peers) {
            if (srv.accounts.user(peer) == null) continue
            msgs.values.removeAll { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) }
            inbox[peer]?.values?.removeAll { it.optString("from") == me }
            inbox[me]?.values?.removeAll { it.optString("from") == peer }
            deliver(peer, JSONObject().put("type", "chat.delete").put("from", me))
        }
        if (m.optString("type") == "chat.wipe") c.reply(m, JSONObject().put("type", "chat.wipe.ok"))
    }

    fun block(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val user = m.optString("user_id")
        if (srv.accounts.user(user) == null) return c.error(m, "not_found")
        val set = blocks.getOrPut(me) { HashSet() }
        if (m.optBoolean("blocked")) set.add(user) else set.remove(user)
        c.reply(m, JSONObject().put("type", "block.set.ok"))
    }

    fun blockList(c: MessengerServer.Conn, me: String, m: JSONObject) =
        c.reply(m, JSONObject().put("type", "block.list.ok").put("user_ids", JSONArray(blocks[me].orEmpty().toList())))

    /** The support account is the one with [MessengerServer.supportPhone] and the developer; is_developer tells that account itself. */
    fun supportGet(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val r = JSONObject().put("type", "support.get.ok")
        srv.supportPhone?.let { srv.accounts.userByPhone(it) }?.let { s ->
            r.put("support", JSONObject().put("user_id", s.id).put("is_developer", me == s.id))
            r.put("developer_user_id", s.id)
            if (srv.supportAssistant) r.put("ai_consent", me in consents)
        }
        c.reply(m, r)
    }

    fun supportConsent(c: MessengerServer.Conn, me: String, m: JSONObject) {
        consents.add(me)
        c.reply(m, JSONObject().put("type", "support.consent.ok"))
    }

    fun report(c: MessengerServer.Conn, me: String, m: JSONObject) {
        reports.add(JSONObject(m.toString()).put("from", me).apply { remove("event_id") })
        srv.log("report $me on ${m.optString("user_id")} ${m.optString("reason")}")
        c.reply(m, JSONObject().put("type", "report.ok"))
    }

    companion object {
        const val TEXT_MAX = 4096
        const val EDIT_WINDOW_SEC = 3600L
    }
}

/*
 * Part of the plain stand-in for the messenger's server (see MessengerServer.kt): accounts, sign-in by
 * code, sessions, profiles, profile photos and contact matching, in memory. Written from the client's
 * CoreAccount, AuthApi(.2), ContactsSync, Avatars and Signaling.
 *
 * Sign-in: /auth/start makes an attempt with a random code and logs `code <phone> <code>`; /auth/confirm
 * checks it (5 tries, then too_many_attempts; after expires_in, code_expired) and gives the account a new
 * token. One token per account: a new sign-in sends `error replaced` to the older session.
 */
package galledor.server

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class Accounts(private val srv: MessengerServer) {
    class Account(val id: String, val phone: String) {
        var token: String? = null
        var name: String? = null
        var color: String? = null
        var photo: ByteArray? = null
        var photoVersion = 0L
        var pushToken: String? = null
        var lang: String? = null
        /** Phone keys (last 9 digits) of this user's address book, from the last contacts.match. */
        val book = HashSet<String>()
    }

    class Attempt(val id: String, val phone: String, val code: String, val expiresAt: Long) {
        var wrong = 0
    }

    /** An HTTP error: status and the JSON body `{"error": code, ...}`. */
    class Fail(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : Exception(code)

    private val rnd = SecureRandom()
    private val byPhone = HashMap<String, Account>()
    private val byId = HashMap<String, Account>()
    private val byToken = HashMap<String, Account>()
    private val attempts = HashMap<String, Attempt>()
    private val tickets = HashMap<String, Long>()
    private val inviteTries = HashMap<String, Int>()
    private var nextId = 1

    fun user(id: String): Account? = byId[id]
    fun userByPhone(phone: String): Account? = byPhone[phone]
    fun userByToken(token: String): String? = byToken[token]?.id

    /** The user of a `Authorization: Bearer` header, or Fail 401. */
    fun bearer(header: String?): Account =
        header?.removePrefix("Bearer ")?.let { byToken[it] } ?: throw Fail(401, "unauthorized")

    // --- HTTP /auth ---

    fun config(): JSONObject = JSONObject().put("registration_open", true)

    /** Wrong codes count per client address: 5 tries, then rate_limited. */
    fun invite(body: JSONObject, from: String): JSONObject {
        if (srv.inviteCodes.isEmpty()) throw Fail(403, "invite_disabled")
        val used = inviteTries[from] ?: 0
        if (used >= MAX_TRIES) throw Fail(429, "rate_limited", JSONObject().put("retry_after", 3600))
        if (body.optString("code") !in srv.inviteCodes) {
            inviteTries[from] = used + 1
            throw Fail(400, "invite_invalid", JSONObject().put("attempts_left", MAX_TRIES - used - 1))
        }
        val t = token()
        tickets[t] = System.currentTimeMillis() + TICKET_SEC * 1000L
        return JSONObject().put("invite_ticket", t).put("expires_in", TICKET_SEC)
    }

    fun channels(body: JSONObject): JSONObject {
        admit(phone(body), body)
        val arr = JSONArray()
        for (ch in listOf("telegram", "call")) arr.put(JSONObject().put("channel", ch).put("available", true))
        return JSONObject().put("channels", arr)
    }

    fun start(body: JSONObject): JSONObject {
        val phone = phone(body)
        admit(phone, body)
        val channel = body.optString("channel")
        val length = when (channel) {
            "telegram" -> 6
            "call" -> 4
            else -> throw Fail(400, "channel_disabled")
        }
        val code = (1..length).map { rnd.nextInt(10) }.joinToString("")
        val a = Attempt(token(), phone, code, System.currentTimeMillis() + srv.codeTtlSec * 1000L)
        attempts[a.id] = a
        srv.log("code $phone $code")
        return JSONObject().put("auth_id", a.id).put("code_length", length)
            .put("resend_after", srv.resendAfterSec).put("expires_in", srv.codeTtlSec)
    }

    /** The code is "delivered" the moment it is logged. */
    fun status(authId: String): JSONObject {
        val a = attempts[authId] ?: throw Fail(404, "auth_not_found")
        return if (System.currentTimeMillis() >= a.expiresAt) JSONObject().put("delivery", "failed").put("reason", "expired")
        else JSONObject().put("delivery", "delivered")
    }

    fun confirm(body: JSONObject): JSONObject {
        val a = attempts[body.optString("auth_id")] ?: throw Fail(404, "auth_not_found")
        if (System.currentTimeMillis() >= a.expiresAt) {
            attempts.remove(a.id)
            throw Fail(410, "code_expired")
        }
        if (body.optString("code") != a.code) {
            a.wrong++
            if (a.wrong >= MAX_TRIES) {
                attempts.remove(a.id)
                throw Fail(429, "too_many_attempts")
            }
            throw Fail(400, "code_invalid", JSONObject().put("attempts_left", MAX_TRIES - a.wrong))
        }
        attempts.remove(a.id)
        val acc = byPhone[a.phone] ?: Account("u${nextId++}", a.phone).also {
            byPhone[it.phone] = it
            byId[it.id] = it
        }
        acc.token?.let { byToken.remove(it) }
        srv.dropConn(acc.id, null, null, JSONObject().put("type", "error").put("code", "replaced"))
        val t = token()
        acc.token = t
        byToken[t] = acc
        srv.log("signed in ${acc.id} ${acc.phone}")
        hint(acc)
        return JSONObject().put("user_id", acc.id).put("token", t).put("needs_name", acc.name == null)
    }

    fun logout(acc: Account): JSONObject {
        acc.token?.let { byToken.remove(it) }
        acc.token = null
        srv.dropConn(acc.id, 4001, "unauthorized")
        srv.log("signed out ${acc.id}")
        hint(acc)
        return JSONObject()
    }

    private fun phone(body: JSONObject): String {
        val raw = body.optString("phone").filter { it !in " -()" }
        if (!raw.startsWith("+") || raw.length !in 11..16 || !raw.drop(1).all { it.isDigit() }) throw Fail(400, "bad_phone")
        return raw
    }

    /** With the invite gate on, a new phone needs a live invite ticket. */
    private fun admit(phone: String, body: JSONObject) {
        if (srv.inviteCodes.isEmpty() || byPhone.containsKey(phone)) return
        val until = tickets[body.optString("invite_ticket")]
        if (until == null || until < System.currentTimeMillis()) throw Fail(403, "invite_required")
    }

    private fun token(): String = ByteArray(16).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // --- profile photo (HTTP) ---

    fun putPhoto(acc: Account, jpeg: ByteArray): JSONObject {
        if (jpeg.isEmpty()) throw Fail(400, "empty")
        acc.photo = jpeg
        acc.photoVersion = maxOf(acc.photoVersion + 1, System.currentTimeMillis())
        hint(acc)
        return JSONObject().put("photo_version", acc.photoVersion)
    }

    fun deletePhoto(acc: Account) {
        acc.photo = null
        acc.photoVersion = 0
        hint(acc)
    }

    // --- WebSocket ---

    fun profileGet(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val ids = m.optJSONArray("user_ids") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until ids.length()) {
            val a = byId[ids.optString(i)] ?: continue
            out.put(JSONObject().put("user_id", a.id).put("display_name", a.name ?: "").put("photo_version", a.photoVersion))
        }
        c.reply(m, JSONObject().put("type", "profile.get.ok").put("profiles", out))
    }

    fun profileSet(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val acc = byId[me] ?: return c.error(m, "unauthorized")
        val name = if (m.has("display_name")) m.optString("display_name").trim() else null
        if (name != null && name.length !in 1..40) return c.error(m, "bad_name", "display_name: 1 to 40 characters")
        val color = if (m.has("name_color")) m.optString("name_color") else null
        if (color != null && color.isNotEmpty() && color !in COLORS) return c.error(m, "bad_color", "unknown name_color")
        name?.let { acc.name = it }
        color?.let { acc.color = it.ifEmpty { null } }
        c.reply(m, JSONObject().put("type", "profile.set.ok"))
        hint(acc)
    }

    /** Replies account.deleted; the account's token stops working. */
    fun delete(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val acc = byId.remove(me) ?: return c.error(m, "unauthorized")
        byPhone.remove(acc.phone)
        acc.token?.let { byToken.remove(it) }
        acc.token = null
        srv.log("account deleted $me (${m.optString("delete_id")})")
        c.reply(m, JSONObject().put("type", "account.deleted"))
        hint(acc)
    }

    /**
     * Matches by the last 9 digits, as the client deduplicates; echoes each phone as sent. Part 0 starts
     * the user's book anew, so that contacts.hint reaches those who have a changed account in their book.
     */
    fun contactsMatch(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val acc = byId[me] ?: return c.error(m, "unauthorized")
        val phones = m.optJSONArray("phones") ?: JSONArray()
        val part = m.optInt("part", 0)
        val parts = m.optInt("parts", 1)
        if (parts !in 1..10 || part !in 0 until parts) return c.error(m, "bad_request", "part/parts")
        if (part == 0) acc.book.clear()
        val out = JSONArray()
        for (i in 0 until phones.length()) {
            val raw = phones.optString(i)
            val key = key(raw) ?: continue
            acc.book.add(key)
            val a = byPhone.values.firstOrNull { it.id != me && key(it.phone) == key } ?: continue
            out.put(JSONObject().put("user_id", a.id).put("phone", raw).put("display_name", a.name ?: "")
                .put("name_color", a.color ?: "").put("photo_version", a.photoVersion).put("active", a.token != null))
        }
        c.reply(m, JSONObject().put("type", "contacts.match.ok").put("matches", out))
    }

    fun pushRegister(c: MessengerServer.Conn, me: String, m: JSONObject) {
        val acc = byId[me] ?: return c.error(m, "unauthorized")
        acc.pushToken = m.optString("token").ifEmpty { null }
        acc.lang = m.optString("lang").ifEmpty { null }
        c.ack(m)
    }

    /** What FCM would carry to [user]: logged, when the user registered for pushes. */
    fun push(user: String, data: JSONObject) {
        if (byId[user]?.pushToken != null) srv.log("push $user $data")
    }

    /** Tells the online users who have [acc] in their book to match contacts again. */
    private fun hint(acc: Account) {
        val k = key(acc.phone) ?: return
        for (u in srv.onlineUsers()) {
            if (u != acc.id && byId[u]?.book?.contains(k) == true) srv.send(u, JSONObject().put("type", "contacts.hint"))
        }
    }

    private fun key(phone: String): String? = phone.filter { it.isDigit() }.takeIf { it.length >= 9 }?.takeLast(9)

    companion object {
        const val MAX_TRIES = 5
        const val TICKET_SEC = 1800
        val COLORS = setOf("blue", "green", "orange", "red", "purple", "teal", "raspberry")
    }
}

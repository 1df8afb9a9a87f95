/*
 * Part of the plain stand-in for the messenger's server (see MessengerServer.kt): the HTTP side,
 * written from the client's AuthApi, HttpInboxApi, HttpAttachmentNet, HttpAvatarNet,
 * HttpCallSummaryNet, Signaling (/health) and ApkSelfUpdate/UpdateManifest. Errors are JSON
 * `{"error": code, ...}`; every call but /auth and /health needs `Authorization: Bearer <token>`.
 *
 * Updates: the folder given to the server holds `galledor-<versionCode>-<versionName>.apk` files;
 * /updates/latest.json names the highest versionCode with the file's own size and SHA-256, and
 * /updates/<file> serves it.
 */
package galledor.server

import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.util.Callback
import org.json.JSONException
import org.json.JSONObject
import galledor.server.Accounts.Fail

class Http(private val srv: MessengerServer) : Handler.Abstract() {
    class Attachment(val owner: String, val kind: String, val mime: String, val bytes: ByteArray) {
        var thumb: ByteArray? = null
    }

    private val accounts get() = srv.accounts
    private val attachments = HashMap<String, Attachment>()
    /** Ids deleted by their holder: a later GET answers 410. */
    private val released = HashSet<String>()
    /** Messages waiting for each recipient, by message id; the chat part puts them here. */
    val inbox = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val callStats = ArrayList<JSONObject>()

    private class Out(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null)

    private fun json(status: Int, j: JSONObject) = Out(status, j.toString().toByteArray(), "application/json")

    override fun handle(req: Request, resp: Response, cb: Callback): Boolean {
        val path = Request.getPathInContext(req).trimEnd('/').split('/').drop(1)
        val out = try {
            route(req, req.method, path)
        } catch (f: Fail) {
            json(f.status, JSONObject(f.extra.toString()).put("error", f.code))
        } catch (e: Exception) {
            srv.log("http ${req.method} ${req.httpURI.path} failed: $e")
            json(500, JSONObject().put("error", "server_error"))
        }
        resp.status = out.status
        out.type?.let { resp.headers.put(HttpHeader.CONTENT_TYPE, it) }
        if (out.status == 503) resp.headers.put("X-Maintenance", "1")
        resp.write(true, ByteBuffer.wrap(out.body), cb)
        return true
    }

    private fun route(req: Request, method: String, p: List<String>): Out {
        fun need(m: String) { if (method != m) throw Fail(405, "method_not_allowed") }
        fun body(): JSONObject = readJson(Content.Source.asInputStream(req), 1 shl 20)
        fun user() = synchronized(srv.lock) { accounts.bearer(req.headers.get(HttpHeader.AUTHORIZATION)) }
        return when (p.firstOrNull()) {
            "health" -> if (srv.maintenance) Out(503, "maintenance".toByteArray(), "text/plain") else Out(200, "ok".toByteArray(), "text/plain")
            "auth" -> {
                val j = when (p.getOrNull(1)) {
                    "config" -> { need("GET"); synchronized(srv.lock) { accounts.config() } }
                    "invite" -> { need("POST"); val b = body(); synchronized(srv.lock) { accounts.invite(b, Request.getRemoteAddr(req)) } }
                    "channels" -> { need("POST"); val b = body(); synchronized(srv.lock) { accounts.channels(b) } }
                    "start" -> { need("POST"); val b = body(); synchronized(srv.lock) { accounts.start(b) } }
                    "status" -> {
                        need("GET")
                        val id = Request.extractQueryParameters(req).getValue("auth_id").orEmpty()
                        synchronized(srv.lock) { accounts.status(id) }
                    }
                    "confirm" -> { need("POST"); val b = body(); synchronized(srv.lock) { accounts.confirm(b) } }
                    "logout" -> { need("POST"); val u = user(); synchronized(srv.lock) { accounts.logout(u) } }
                    else -> throw Fail(404, "not_found")
                }
                json(200, j)
            }
            "inbox" -> inbox(method, user().id, p.getOrNull(1) ?: throw Fail(404, "not_found"), p.getOrNull(2))
            "attachments" -> attachment(req, method, user().id, p.getOrNull(1) ?: throw Fail(404, "not_found"), p.getOrNull(2))
            "profile" -> {
                if (p.getOrNull(1) != "photo") throw Fail(404, "not_found")
                val u = user()
                val of = p.getOrNull(2)
                synchronized(srv.lock) {
                    when {
                        of != null -> { need("GET"); accounts.user(of)?.photo?.let { Out(200, it, "image/jpeg") } ?: throw Fail(404, "no_photo") }
                        method == "PUT" -> json(200, accounts.putPhoto(u, Content.Source.asInputStream(req).readAllBytes()))
                        method == "DELETE" -> { accounts.deletePhoto(u); Out(204) }
                        else -> throw Fail(405, "method_not_allowed")
                    }
                }
            }
            "callstats" -> {
                need("POST")
                val u = user()
                val j = readJson(Content.Source.asInputStream(req), 64 shl 10)
                synchronized(srv.lock) { callStats.add(j.put("user_id", u.id)) }
                srv.log("callstats ${u.id} ${j.optString("call_id")} ${j.optString("role")} end=${j.optString("end")}")
                Out(204)
            }
            "updates" -> {
                need("GET")
                val apk = newestApk() ?: throw Fail(404, "no_update")
                when (p.getOrNull(1)) {
                    "latest.json" -> json(200, JSONObject().put("versionCode", apk.first).put("versionName", apk.second)
                        .put("url", "${srv.origin}/updates/${apk.third.name}").put("sha256", sha256(apk.third.readBytes()))
                        .put("size_bytes", apk.third.length()))
                    apk.third.name -> Out(200, apk.third.readBytes(), "application/vnd.android.package-archive")
                    else -> throw Fail(404, "not_found")
                }
            }
            else -> throw Fail(404, "not_found")
        }
    }

    private fun inbox(method: String, me: String, id: String, sub: String?): Out = synchronized(srv.lock) {
        when {
            sub == null && method == "GET" -> inbox[me]?.get(id)?.let { json(200, it) } ?: throw Fail(404, "not_found")
            sub == "ack" && method == "POST" -> {
                // The attachments listed as pending stay until their DELETE, as every attachment does.
                srv.chats.acked(me, id)
                json(200, JSONObject())
            }
            else -> throw Fail(405, "method_not_allowed")
        }
    }

    private fun attachment(req: Request, method: String, me: String, id: String, sub: String?): Out {
        if (sub != null && sub != "thumb") throw Fail(404, "not_found")
        if (method == "PUT") {
            val kind = req.headers.get("X-Kind").orEmpty()
            val limit = if (kind == "photo" || sub == "thumb") PHOTO_LIMIT else FILE_LIMIT
            val bytes = readLimited(Content.Source.asInputStream(req), limit)
                ?: throw Fail(413, "too_large", JSONObject().put("limit", limit))
            return synchronized(srv.lock) {
                val a = attachments[id]
                if (sub == "thumb") {
                    if (a == null || a.owner != me) throw Fail(404, "not_found")
                    a.thumb = bytes
                } else {
                    if (a != null && a.owner != me) throw Fail(403, "forbidden")
                    val sum = req.headers.get("X-Checksum-SHA256")?.lowercase() ?: throw Fail(400, "checksum_required")
                    if (sha256(bytes) != sum) throw Fail(400, "checksum_mismatch")
                    attachments[id] = Attachment(me, kind, req.headers.get("X-Mime") ?: "application/octet-stream", bytes)
                    released.remove(id)
                }
                Out(201)
            }
        }
        return synchronized(srv.lock) {
            val a = attachments[id]
            when (method) {
                "GET" -> when {
                    a == null -> if (id in released) throw Fail(410, "gone") else throw Fail(404, "not_found")
                    sub == "thumb" -> a.thumb?.let { Out(200, it, "image/jpeg") } ?: throw Fail(404, "no_thumb")
                    else -> Out(200, a.bytes, a.mime)
                }
                "DELETE" -> {
                    if (sub != null) throw Fail(405, "method_not_allowed")
                    if (attachments.remove(id) != null) released.add(id)
                    Out(204)
                }
                else -> throw Fail(405, "method_not_allowed")
            }
        }
    }

    /** hello.ok config: with an APK in the updates folder, its version, link and manifest, and the lowest version served. */
    fun updateConfig(): JSONObject {
        val apk = newestApk() ?: return JSONObject()
        return JSONObject().put("latest_version", apk.second).putOpt("min_version", srv.minVersion)
            .put("update_url", "${srv.origin}/updates/${apk.third.name}")
            .put("update_manifest_url", "${srv.origin}/updates/latest.json")
    }

    private fun newestApk(): Triple<Long, String, File>? =
        srv.updates?.listFiles()?.mapNotNull { f ->
            APK.matchEntire(f.name)?.let { Triple(it.groupValues[1].toLong(), it.groupValues[2], f) }
        }?.maxByOrNull { it.first }

    /** The whole body, or null when it is longer than [limit] (the rest is read and dropped). */
    private fun readLimited(input: InputStream, limit: Int): ByteArray? {
        val bytes = input.readNBytes(limit)
        if (input.read() < 0) return bytes
        input.transferTo(java.io.OutputStream.nullOutputStream())
        return null
    }

    private fun readJson(input: InputStream, limit: Int): JSONObject {
        val bytes = readLimited(input, limit) ?: throw Fail(413, "too_large", JSONObject().put("limit", limit))
        val text = String(bytes)
        return if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: JSONException) { throw Fail(400, "bad_json") }
    }

    companion object {
        const val PHOTO_LIMIT = 10_000_000
        const val FILE_LIMIT = 100_000_000
        private val APK = Regex("galledor-(\\d+)-([0-9A-Za-z.]+)\\.apk")

        fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}

/*
 * Talks to the attachment endpoints under base over HTTP. Upload streams a file with a PUT and
 * then sends an optional thumbnail PUT. Download writes into a sibling .part file, verifies its
 * SHA-256 and renames it into place, while downloadThumb fetches a thumbnail and release deletes
 * an attachment. Every request is built by req, which adds a bearer token read at call time, and
 * is run through exec, which ties the blocking OkHttp call to coroutine cancellation. Status codes
 * and JSON error bodies are mapped to AttachmentError subclasses.
 */
package galledor.messenger.core

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.source

import org.json.JSONException
import org.json.JSONObject

/**
 * The token lambda is called for every request, so a refreshed token is used without rebuilding
 * this object.
 */
class HttpAttachmentNet(
    private val base: String,
    private val client: OkHttpClient = Net.files,
    private val token: () -> String?,
) : AttachmentNet {

    /**
     * A null token throws NoPass while the request is still being built, so no unauthenticated
     * request is sent.
     */
    private fun req(path: String) = Request.Builder()
        .url("$base/$path")
        .header("Authorization", "Bearer ${token() ?: throw AttachmentError.NoPass()}")

    private suspend fun <T> exec(r: Request, block: (Response) -> T): T = coroutineScope {
        val call = client.newCall(r)
        // UNDISPATCHED makes the guard reach awaitCancellation before the blocking execute starts.
        // If the caller is cancelled, its finally cancels the OkHttp call, which unblocks execute
        // on the IO thread.
        val guard = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        try {
            withContext(Dispatchers.IO) { call.execute().use(block) }
        } catch (e: IOException) {
            // A cancelled call surfaces as an IOException. ensureActive turns it into a
            // CancellationException when the scope was cancelled, so only real network errors are
            // rethrown as IOException.
            ensureActive()
            throw e
        } finally {
            // Without this, coroutineScope would wait forever for the guard child and exec would
            // never return.
            guard.cancel()
        }
    }

    /**
     * Unparseable or empty bodies become an empty object, so the opt lookups below fall back to
     * their defaults instead of throwing.
     */
    private fun json(text: String): JSONObject = try {
        JSONObject(text)
    } catch (_: JSONException) {
        JSONObject()
    }

    override suspend fun upload(
        a: StoredAttachment,
        file: File,
        thumb: File?,
        progress: (Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Поток из файла, намеренно: не требуем свободной памяти под размер вложения.
        val body = object : RequestBody() {
            // A malformed mime yields null, and the body is then sent without a content type.
            override fun contentType() = a.mime.toMediaTypeOrNull()
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                var sent = 0L
                var lastTick = 0L
                file.source().use { src ->
                    while (true) {
                        // Reads up to 64 KiB straight into the sink buffer and flushes each chunk,
                        // so memory stays bounded by one chunk rather than by the file size.
                        val n = src.read(sink.buffer, 65536)
                        if (n < 0) break
                        sink.flush()
                        sent += n
                        val now = System.currentTimeMillis()
                        // lastTick starts at 0, so the first chunk always reports. After that,
                        // progress fires only when more than 250 ms have passed; chunks at 100,
                        // 200 and 300 ms after a report give one more report, at 300.
                        if (now - lastTick > 250) {
                            progress(sent)
                            lastTick = now
                        }
                    }
                }
            }
        }
        val builder = req("attachments/${a.id}")
            .put(body)
            .header("X-Kind", a.kind)
            .header("X-Mime", a.mime)
            .header("X-Checksum-SHA256", a.checksum)
        a.durationMs?.let { builder.header("X-Duration-Ms", it.toString()) }
        if (a.pixelW != null && a.pixelH != null) {
            // Both sides are required, e.g. pixelW 1920 and pixelH 1080 send 1920x1080.
            builder.header("X-Pixel-Size", "${a.pixelW}x${a.pixelH}")
        }
        exec(builder.build()) { resp ->
            val text = resp.body.string()
            val j = json(text)
            when (resp.code) {
                200, 201 -> Unit
                // A missing limit field gives 0 from optLong.
                413 -> throw AttachmentError.TooLarge(j.optLong("limit"))
                // A 429 is split by the error field: quota_exceeded means Quota, with scope
                // defaulting to "?". Anything else is RateLimited, with retry_after defaulting to
                // 3600.
                429 -> if (j.optString("error") == "quota_exceeded") {
                    throw AttachmentError.Quota(j.optString("scope", "?"))
                } else {
                    throw AttachmentError.RateLimited(j.optInt("retry_after", 3600))
                }
                else -> throw AttachmentError.Http(
                    resp.code, text.take(200),
                    j.optString("error").takeIf { it.isNotEmpty() },
                )
            }
        }
        // Миниатюра — второй необязательный PUT: упала — вложение всё равно уйдёт.
        // В лог — честно: «почему картинки нет».
        if (thumb != null && thumb.exists()) {
            // The thumbnail is read whole into memory and always sent as image/jpeg. A non-2xx
            // status or a failed request here is only logged, so the main upload still counts as done.
            try {
                val t = req("attachments/${a.id}/thumb")
                    .put(thumb.readBytes().toRequestBody("image/jpeg".toMediaType()))
                    .build()
                exec(t) { resp ->
                    if (resp.code != 200 && resp.code != 201) {
                        CoreLog.e("ATT", "миниатюра не загружена (${resp.code}) — вложение отправляется без неё")
                    }
                }
            } catch (e: IOException) {
                CoreLog.e("ATT", "миниатюра не загружена (${e.message}) — вложение отправляется без неё")
            } catch (e: AttachmentError) {
                CoreLog.e("ATT", "миниатюра не загружена (${e.message}) — вложение отправляется без неё")
            }
        }
    }

    override suspend fun download(a: StoredAttachment, dest: File, progress: (Long) -> Unit) =
        withContext(Dispatchers.IO) {
            // Битва с местом: кончилось посреди записи — понятная ошибка, а не «EIO».
            fun ioErr(e: IOException, what: String): AttachmentError =
                if (isNoSpace(e)) {
                    // Reports the expected size next to the free space of the target folder, or -1
                    // when dest has no parent. The IOException is kept as the cause.
                    AttachmentError.NoSpace(a.size, dest.parentFile?.usableSpace ?: -1).also { it.initCause(e) }
                } else {
                    AttachmentError.LocalIo("$what: ${e.message}").also { it.initCause(e) }
                }
            // Скачиваем во временный рядом: не получилось (сеть, нет места, сверка) —
            // часть не встаёт вместо файла.
            val part = File(dest.parentFile, dest.name + ".part")
            try {
                // Any non-200 status throws before the .part file is opened, so an error response
                // creates no file.
                exec(req("attachments/${a.id}").get().build()) { resp ->
                    when (resp.code) {
                        200 -> Unit
                        410 -> throw AttachmentError.Gone()
                        else -> throw AttachmentError.Http(
                            resp.code, "скачивание",
                            json(resp.body.string()).optString("error").takeIf { it.isNotEmpty() },
                        )
                    }
                    val out = try {
                        part.outputStream()
                    } catch (e: IOException) {
                        throw ioErr(e, "файл не создан")
                    }
                    resp.body.source().use { src ->
                        out.use { o ->
                            val buf = ByteArray(65536)
                            var got = 0L
                            var tick = 0L
                            val input = src.inputStream()
                            while (true) {
                                val n = input.read(buf)
                                // The progress callback uses the same 250 ms throttle as upload,
                                // and receives the running byte total rather than the chunk size.
                                if (n <= 0) break
                                try {
                                    o.write(buf, 0, n)
                                } catch (e: IOException) {
                                    throw ioErr(e, "запись")
                                }
                                got += n
                                val now = System.currentTimeMillis()
                                if (now - tick > 250) {
                                    progress(got)
                                    tick = now
                                }
                            }
                        }
                    }
                }
                // Частично скачанное вложение показывать нельзя — сверяем свой след
                // с тем, что наобещал сервер.
                val got = try {
                    AttachmentFiles.sha256(part)
                } catch (e: IOException) {
                    throw AttachmentError.LocalIo("сверка: ${e.message}").also { it.initCause(e) }
                }
                // This check runs after exec returns, when the output stream is already closed.
                // The stored checksum is lowercased before comparing.
                if (got != a.checksum.lowercase()) throw AttachmentError.Checksum()
                // The old file is removed first because File.renameTo can fail on some platforms
                // when the target already exists.
                if (dest.exists()) dest.delete()
                if (!part.renameTo(dest)) throw AttachmentError.Unreadable("не перемещён в папку вложений")
            } finally {
                // Временный файл убираем в любом случае; не удалился — пишем в лог.
                if (part.exists() && !part.delete()) {
                    // After a successful rename the .part no longer exists, so this only fires
                    // when a failed attempt left it behind and deleting it also failed.
                    CoreLog.e("ATT", "недокачанный файл не удалён: ${part.name}")
                }
            }
        }

    /**
     * Unlike download, the bytes are buffered whole and written straight to dest, with no
     * temporary file or checksum. An empty 200 body is treated as an error.
     */
    override suspend fun downloadThumb(id: String, dest: File) = withContext(Dispatchers.IO) {
        exec(req("attachments/$id/thumb").get().build()) { resp ->
            when (resp.code) {
                200 -> Unit
                else -> throw AttachmentError.Http(resp.code, "миниатюра")
            }
            val bytes = resp.body.bytes()
            if (bytes.isEmpty()) throw AttachmentError.Http(200, "миниатюра пустая")
            dest.writeBytes(bytes)
        }
    }

    override suspend fun release(id: String) = withContext(Dispatchers.IO) {
        exec(req("attachments/$id").delete().build()) { resp ->
            // 204 и 200 — оба считаются успехом.
            if (resp.code != 204 && resp.code != 200) {
                // Only the first 200 characters of the body go into the error.
                throw AttachmentError.Http(resp.code, resp.body.string().take(200))
            }
        }
    }
}

/*
 * Keeps each user's profile photo as a file on disk and tracks, in two maps saved to preferences
 * as JSON, the file name and the server version for each user. Other users' photos follow the
 * server through ensure, which downloads a differing version or deletes the photo when the version
 * is zero or less. The own photo goes the other way: saveMine stores it with no version, and
 * uploadMineIfNeeded sends it and records the returned version. The loading set allows one job per
 * user at a time, and generation lets clear make older jobs discard their results.
 */
package galledor.messenger.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import galledor.messenger.ui.ImageRef
import galledor.messenger.ui.LocalFile

/**
 * Кеш фото профиля людей.
 *
 * Файлы лежат в папке core/avatars, имена файлов и их версии с сервера —
 * в SharedPreferences. Своё фото сначала сохраняется на телефоне, затем
 * отправляется на сервер; пока версии с сервера у него нет, отправка
 * повторяется при следующем вызове [uploadMineIfNeeded].
 */
class Avatars(
    ctx: Context,
    private val net: AvatarNet,
    private val scope: CoroutineScope,
    // обработка выбранного снимка; null — своё фото не сохранить.
    private val files: AttachmentFiles?,
    // чьё это устройство; null — вход не выполнен.
    private val myId: () -> String?,
    // фото изменились — перечитать.
    private val changed: () -> Unit,
) {
    private val dir = File(ctx.filesDir, "core/avatars").also {
        // папку не создать — это должно быть видно в логе, а не молчать.
        if (!it.isDirectory && !it.mkdirs())
            CoreLog.e("PEOPLE", "папка фото профиля не создана")
    }
    /**
     * Holds two JSON strings under "files" and "versions". save rewrites both from the maps, and
     * clear empties them.
     */
    private val prefs = ctx.getSharedPreferences("core.avatars", Context.MODE_PRIVATE)
    // имя файла в [dir] по человеку.
    private val fileOf = HashMap<String, String>()
    // версия сохранённого файла с сервера: совпала — файл свеж и заново не качается.
    private val versions = HashMap<String, Long>()
    /**
     * Users with a download, upload or removal in flight. When add returns false, a second job for
     * the same user is refused rather than queued.
     */
    private val loading = HashSet<String>()
    // поколение сессий: [clear] отсекает закачки и отправки старой сессии.
    private var generation = 0

    init {
        // списка нет (чистая установка) или не читается —
        // пусто, фото само скачается заново.
        try {
            // If "files" parses but "versions" fails, fileOf keeps its entries with no versions.
            // Those photos are then downloaded again, or re-sent if one is the own photo.
            prefs.getString("files", null)?.let { json ->
                JSONObject(json).let { for (k in it.keys()) fileOf[k] = it.getString(k) }
            }
            prefs.getString("versions", null)?.let { json ->
                JSONObject(json).let { for (k in it.keys()) versions[k] = it.getLong(k) }
            }
        } catch (e: JSONException) {
            CoreLog.e("PEOPLE", "список фото профиля не прочитан (${e.message})" +
                " — фото скачаются заново")
        }
    }

    /** Ref на готовый файл фото или null. */
    fun ref(user: String): ImageRef? {
        // A listed name whose file is missing counts as no photo. ensure will then download it
        // again, and minePending treats it as nothing to send.
        val f = fileOf[user]?.let { File(dir, it) }?.takeIf { it.isFile } ?: return null
        return ImageRef(Uri.fromFile(f).toString())
    }

    /** Своё фото есть на телефоне, но версии с сервера у него ещё нет — отправка не завершена. */
    private fun minePending(user: String): Boolean =
        user == myId() && user !in versions && ref(user) != null

    /**
     * Держать у [user] файл фото версии [version]: версия ≤ 0 — фото на
     * сервере нет, сохранённое удаляется; иначе, если файла нет или он
     * другой версии, — скачать. Сбой — только в лог, повтор при следующей
     * сверке.
     */
    fun ensure(user: String, version: Long) {
        if (user.isEmpty()) return
        // своё фото ещё не отправлено на сервер — не трогать.
        if (minePending(user)) return
        // Acts only when something is stored, so repeated calls with 0 do not save or notify
        // again.
        if (version <= 0) {
            if (user in fileOf || user in versions) {
                drop(user)
                save()
                CoreLog.i("PEOPLE", "фото ${short(user)} удалено (на сервере нет)")
                changed()
            }
            return
        }
        // Example: if versions[u] is 5, the server says 5 and the file exists, nothing happens. If
        // the server says 6, a download starts.
        if (versions[user] == version && ref(user) != null) return
        // While a download for this user runs, a newer version is not queued. The next sync
        // notices the mismatch again.
        if (!loading.add(user)) return
        val gen = generation
        scope.launch {
            try {
                val bytes = net.download(user)
                // Checked again after the suspension: the own photo may have been picked during
                // the download, and writing now would replace that unsent file.
                if (gen != generation || minePending(user)) {
                    CoreLog.i("PEOPLE", "фото ${short(user)}: скачано, но уже не нужно — пропуск")
                } else if (bytes == null) {
                    CoreLog.i("PEOPLE", "фото ${short(user)}: сервер не отдал (404) — сохранённое " +
                        (if (user in fileOf) "остаётся" else "отсутствует") +
                        ", повторю при следующей сверке")
                } else {
                    // write records the version, so the next ensure with the same number stops at
                    // the freshness check.
                    write(user, bytes, version)
                    CoreLog.i("PEOPLE", "фото ${short(user)} обновлено (${bytes.size} байт)")
                    changed()
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below does not swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                CoreLog.e("PEOPLE", "фото ${short(user)} не скачано (${e.javaClass.simpleName} " +
                    "${e.message}) — повторю при следующей сверке")
            } finally {
                loading.remove(user)
            }
        }
    }

    /**
     * Сохранить выбранное своё фото на телефоне и начать его отправку на
     * сервер. Сбой отправки тихий: [uploadMineIfNeeded] повторит её позже.
     */
    suspend fun saveMine(src: LocalFile) {
        val me = myId() ?: throw AttachmentError.NoPass()
        val bytes = (files ?: throw AttachmentError.Unreadable(
            "фото профиля: обработка снимков не подключена",
        )).profilePhoto(src)
        // A null version removes the server version. This makes minePending true, so ensure leaves
        // the photo alone until an upload records one.
        write(user = me, bytes = bytes, version = null)
        CoreLog.i("PEOPLE", "своё фото сохранено на телефоне (${bytes.size} байт) — отправляю")
        changed()
        // Returns at once if an upload is already running. That upload then sees the changed file
        // name and starts another.
        uploadMineIfNeeded()
    }

    /**
     * Отправить своё фото на сервер, если оно есть на телефоне, а версии
     * с сервера у него ещё нет. Сбой — только в лог: следующий вызов
     * попробует ещё раз.
     */
    fun uploadMineIfNeeded() {
        val me = myId() ?: return
        val file = fileOf[me]?.let { File(dir, it) }?.takeIf { it.isFile } ?: return
        // A stored version means the server already has this file.
        if (versions[me] != null || !loading.add(me)) return
        val gen = generation
        // Names carry a version or a timestamp, so a newly picked photo gets a different name.
        val was = file.name // подмену поймать хотя бы именем
        scope.launch {
            var more = false
            try {
                // The bytes are read on the IO dispatcher before the call, so the upload sends the
                // file as it was at that moment.
                val v = net.upload(withContext(Dispatchers.IO) { file.readBytes() })
                when {
                    gen != generation -> {
                        CoreLog.i("PEOPLE", "своё фото отправлено, но на телефоне уже стёрто" +
                            " — без записи")
                    }
                    fileOf[me] != was -> {
                        // пока отправляли, выбрано новое своё фото — отправить и его.
                        CoreLog.i("PEOPLE", "пока отправлял, выбрано новое своё фото — отправляю его")
                        more = true
                    }
                    else -> {
                        // From here on, ensure treats the own photo like any other user's.
                        versions[me] = v
                        save()
                        CoreLog.i("PEOPLE", "своё фото сохранено на сервере (${file.length()} байт)")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // сбой — только в лог; следующий вход отправит файл ещё раз.
                CoreLog.e("PEOPLE", "своё фото не отправлено (${e.javaClass.simpleName} " +
                    "${e.message}) — повторю при следующем входе")
                // пока отправляли, выбрано новое своё фото — отправить и его.
                if (gen == generation && fileOf[me] != was) more = true
            } finally {
                loading.remove(me)
            }
            // Called after finally so loading no longer holds me. Otherwise loading.add(me) would
            // refuse the retry.
            if (more) uploadMineIfNeeded()
        }
    }

    /**
     * Убрать своё фото с сервера и с телефона. Ошибки — [ProfilePhotoError]
     * с текстом для пользователя.
     */
    @Throws(ProfilePhotoError::class)
    suspend fun removeMine() {
        val me = myId()
            ?: throw ProfilePhotoError(T("Нет входа — фото не удалено",
                "Not signed in — the photo was not removed"))
        // своё фото ещё отправляется — удалять сейчас нельзя.
        if (!loading.add(me))
            throw ProfilePhotoError(T("Фото ещё отправляется — повторите через несколько секунд",
                "The photo is still uploading — try again in a few seconds"))
        val gen = generation
        // Compared after the request to detect a photo picked while the removal ran.
        val was = fileOf[me]
        var more = false
        try {
            try {
                // The server is asked first. Any failure throws before the local file is touched,
                // so the user can simply retry.
                net.remove()
            } catch (e: CancellationException) {
                throw e
            } catch (e: AttachmentError.NoPass) {
                throw ProfilePhotoError(T("Нет входа — фото не удалено",
                    "Not signed in — the photo was not removed"))
            } catch (e: ServerError) {
                CoreLog.e("PEOPLE", "своё фото не удалено: сервер ответил ${e.code}")
                throw ProfilePhotoError(T("Сервер не удалил фото (${e.code}) — попробуйте ещё раз",
                    "The server did not remove the photo (${e.code}) — try again"))
            } catch (e: IOException) {
                CoreLog.e("PEOPLE", "своё фото не удалено: нет связи (${e.javaClass.simpleName} " +
                    "${e.message})")
                throw ProfilePhotoError(T("Нет связи — фото не удалено. Попробуйте ещё раз",
                    "No connection — the photo was not removed. Try again"))
            } catch (e: Exception) {
                // иная ошибка — фото на телефоне тоже остаётся.
                CoreLog.e("PEOPLE", "своё фото не удалено: непредвиденная ошибка " +
                    "${e.javaClass.simpleName} ${e.message}")
                throw ProfilePhotoError(T("Фото не удалено: ошибка в приложении " +
                    "(${e.javaClass.simpleName}). Попробуйте ещё раз",
                    "The photo was not removed: app error (${e.javaClass.simpleName}). " +
                    "Try again"))
            }
            // loading освобождается в finally при любом исходе, иначе своё
            // фото больше не отправится.
            if (gen != generation) {
                // пока шёл запрос, кеш на телефоне стёрт через clear().
                CoreLog.i("PEOPLE", "своё фото удалено на сервере, на телефоне уже стёрто" +
                    " («Выйти»)")
                // uploadMineIfNeeded returns early when no own file is listed, so after clear this
                // usually does nothing.
                more = true
            } else if (fileOf[me] != was) {
                // пока удаляли, выбрано новое своё фото — его оставить и отправить.
                CoreLog.i("PEOPLE", "своё фото удалено на сервере; пока удаляли, выбрано " +
                    "новое — оставляю и отправляю")
                more = true
            } else {
                // The same photo is still stored, so it is removed locally to match the server.
                drop(me)
                save()
                CoreLog.i("PEOPLE", "своё фото удалено (сервер: 204)")
                changed()
            }
        } finally {
            loading.remove(me)
        }
        if (more) uploadMineIfNeeded()
    }

    /** Полный сброс кеша фото на телефоне. */
    fun clear() {
        // Bumped first, so jobs that resume after this point compare unequal and skip their
        // writes.
        generation++
        dir.listFiles()?.forEach { if (!it.delete()) CoreLog.e("PEOPLE", "файл фото не удалён: ${it.name}") }
        fileOf.clear()
        versions.clear()
        // The stored lists are wiped directly, rather than by saving the empty maps.
        prefs.edit().clear().apply()
        CoreLog.i("PEOPLE", "фото профиля на телефоне стёрты")
        changed()
    }

    /** Уникальный файл на каждую версию; прежний файл удаляется. */
    private suspend fun write(user: String, bytes: ByteArray, version: Long?) {
        // '/' в id не должен стать путём.
        val name = user.replace('/', '_') + "." + (version ?: System.currentTimeMillis()) + ".jpg"
        // целиком или ничего: обрыв посреди записи не оставит битый jpeg.
        withContext(Dispatchers.IO) {
            // Example of the name built above: user "a/b" with version 7 gives "a_b.7.jpg". The
            // own photo gets the current milliseconds instead of a version.
            val a = AtomicFile(File(dir, name))
            val out = a.startWrite()
            try {
                out.write(bytes)
                a.finishWrite(out)
            } catch (e: IOException) {
                // failWrite discards the partial file. The maps have not changed yet, and the
                // rethrow lets the caller log the failure.
                a.failWrite(out)
                throw e
            }
        }
        // The maps point to the new name only after the file is complete.
        val old = fileOf.put(user, name)
        if (version != null) versions[user] = version else versions.remove(user)
        // The same version downloaded again gives the same name and was replaced in place, so
        // deleting it would remove the new file.
        if (old != null && old != name && !File(dir, old).delete())
            CoreLog.e("PEOPLE", "прежний файл фото не удалён: $old")
        save()
    }

    /**
     * Removes the file and both map entries but does not persist them, so callers follow it with
     * save.
     */
    private fun drop(user: String) {
        fileOf.remove(user)?.let { if (!File(dir, it).delete()) CoreLog.e("PEOPLE", "файл фото не удалён: $it") }
        versions.remove(user)
    }

    /**
     * Both whole maps are serialized each time. apply writes them in the background.
     */
    private fun save() {
        // JSONObject сам экранирует ключи и значения.
        prefs.edit()
            .putString("files", JSONObject(fileOf).toString())
            .putString("versions", JSONObject(versions).toString())
            .apply()
    }

    /** В лог — только начало id. */
    private fun short(id: String) = id.take(8)
}

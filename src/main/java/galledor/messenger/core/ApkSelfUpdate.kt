/*
 * Checks a server-supplied `latest.json` for a newer APK, downloads it with the system
 * DownloadManager, checks its length and SHA-256, and hands it to the Android package installer,
 * publishing every stage as a SelfUpdateState on a StateFlow. Control comes in through
 * onVersionSignal and recheck, which read the manifest, through start, which begins or retries,
 * and through the callbacks onInstallResult and onForeground. Manifest reading, progress polling
 * and file checking each run as coroutines on the supplied scope. The DownloadManager id is stored
 * in SharedPreferences with the versionCode it belongs to, so a later instance can pick the
 * download up again, reuse it or remove it. Files live in dir, named PREFIX plus versionCode, and
 * files that are not newer are deleted when the object is constructed.
 */
package galledor.messenger.core

import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import galledor.messenger.ui.SelfUpdateState

/**
 * Самообновление APK: читает `latest.json`, скачивает файл через DownloadManager,
 * сверяет размер и SHA-256 и передаёт файл установщику Android.
 */
class ApkSelfUpdate(
    /** versionCode собственной сборки; ставим только строго больше. */
    private val ownVersionCode: Long,
    /** Куда качать. */
    private val dir: File,
    private val prefs: SharedPreferences,
    private val source: ManifestSource,
    private val downloads: ApkDownloads,
    private val installer: ApkInstaller,
    /** На переднем плане? Если нет, окно установщика отложу до возврата. */
    private val foreground: () -> Boolean,
    /** В роуминге ли телефон; в роуминге не качаю. */
    private val roaming: () -> Boolean,
    /** Разрешён ли `http://` для данного адреса. */
    private val plainHttpOk: (String) -> Boolean,
    private val scope: CoroutineScope,
    private val pollMs: Long = 500,
    /** Вызывается при каждом возвращении на передний план. */
    private val onShown: () -> Unit = {},
) : SelfUpdater {

    /** Последний прочитанный `latest.json`. */
    private var manifest: UpdateManifest? = null

    /** Адрес `latest.json`, последний присланный сервером. */
    private var manifestUrl: String? = null

    // Starts as Unavailable and is written only by this class; the UI observes it through the
    // read-only state.
    private val _state = MutableStateFlow<SelfUpdateState>(SelfUpdateState.Unavailable)
    override val state: StateFlow<SelfUpdateState> = _state

    /** Подтверждение установки, которое не успели открыть — приложение было не на экране. */
    private var pendingConfirm: Intent? = null

    // fetchJob stops two manifest reads from running at once. pollJob holds the single
    // DownloadManager polling loop, and it is cancelled before a new loop starts and on cancel.
    private var fetchJob: Job? = null
    private var pollJob: Job? = null

    init {
        // Runs before anything else can read prefs or dir, so fetch and begin never see a
        // remembered download or file for a version that is not newer.
        cleanOld()
    }

    // True while a download, a check or an install is under way, or while the install permission
    // is awaited. Ready, Failed and Unavailable count as idle. While this is true, fetch, begin
    // and onVersionSignal leave the state alone.
    private fun running(): Boolean = when (_state.value) {
        is SelfUpdateState.Downloading,
        is SelfUpdateState.Verifying,
        is SelfUpdateState.Installing,
        is SelfUpdateState.NeedsInstallPermission,
        -> true
        else -> false
    }

    // A blank URL is stored as null. If the server says no update is due, an idle non-Unavailable
    // state drops the manifest and returns to Unavailable, and an update already under way is left
    // to finish.
    override fun onVersionSignal(manifestUrl: String?, updateDue: Boolean) {
        this.manifestUrl = manifestUrl?.takeIf { it.isNotBlank() }
        if (!updateDue) {
            if (!running() && _state.value != SelfUpdateState.Unavailable) {
                manifest = null
                _state.value = SelfUpdateState.Unavailable
                CoreLog.i("UPDATE", "сервер: обновление не нужно — самообновление не предлагаю")
            }
            return
        }
        fetch()
    }

    override fun recheck() {
        fetch()
    }

    /**
     * Прочитать `latest.json`. Вернёт `true`, если начал читать; иначе уже идёт работа
     * или читать нечего.
     *
     * [andThen] вызывается, когда манифест готов к скачиванию: прочитан более новый
     * или при ошибке чтения остался прежний.
     */
    private fun fetch(andThen: (() -> Unit)? = null): Boolean {
        // The URL is captured once, so a later onVersionSignal cannot change which address this
        // read uses.
        val url = manifestUrl
        // With no URL, the state is reset to Unavailable only when idle. The call returns false,
        // so start falls through to begin.
        if (url == null) {
            // Без адреса «Обновить» откроет ссылку.
            if (!running()) _state.value = SelfUpdateState.Unavailable
            CoreLog.i(
                "UPDATE",
                "сервер не прислал update_manifest_url — самообновления нет, «Обновить» откроет ссылку",
            )
            return false
        }
        // These guards run before the URL check, so an unacceptable URL cannot knock a running
        // download back to Unavailable.
        if (running()) return false
        if (fetchJob?.isActive == true) return false
        if (!UpdateManifest.secureUrl(url, plainHttpOk)) {
            CoreLog.e("UPDATE", "update_manifest_url не https или не разобран — не читаю; «Обновить» откроет ссылку")
            _state.value = SelfUpdateState.Unavailable
            return false
        }
        // The read runs on scope. parse gets the same plainHttpOk rule, presumably for URLs inside
        // the manifest.
        fetchJob = scope.launch {
            val parsed = try {
                UpdateManifest.parse(source.fetch(url), plainHttpOk)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope ends the coroutine instead
                // of being logged as a failed read.
                throw e
            } catch (e: Exception) {
                CoreLog.e(
                    "UPDATE",
                    "latest.json не прочитан: ${e.javaClass.simpleName} ${e.message}" +
                        if (manifest == null) " — «Обновить» откроет ссылку"
                        else " — остаётся прежний (${manifest?.versionName})",
                )
                // Прежний манифест не трогаю.
                if (manifest == null && !running()) _state.value = SelfUpdateState.Unavailable
                // After a failed read with an earlier manifest, andThen still runs, so Retry goes
                // on with the old manifest. Without a manifest nothing continues.
                manifest?.let { andThen?.invoke() }
                return@launch
            }

            // Only a strictly newer versionCode is accepted. With ownVersionCode 42, a manifest
            // with 42 or 41 ends here.
            if (!parsed.newerThan(ownVersionCode)) {
                // Пришёл тот же или более старый.
                CoreLog.i(
                    "UPDATE",
                    "latest.json: ${parsed.versionName} (${parsed.versionCode}) не новее своей " +
                        "($ownVersionCode) — не ставлю",
                )
                // Clearing the manifest makes a later begin fail with "could not check" instead of
                // downloading an old build.
                manifest = null
                if (!running()) _state.value = SelfUpdateState.Unavailable
                return@launch
            }

            manifest = parsed
            // Уже идёт скачивание или установка — состояние не трогаю.
            if (running()) return@launch

            // A remembered id for this same versionCode whose DownloadManager status is still
            // pending, paused or running means the download survived a restart, so polling resumes
            // and the state does not go to Ready.
            val known = downloadFor(parsed)?.takeIf { downloads.query(it)?.let { i -> i.status in RUNNING } == true }
            if (known != null) {
                CoreLog.i("UPDATE", "скачивание ${parsed.versionName} уже идёт (после перезапуска) — показываю ход")
                // Progress shows 0 until the first poll reports the real byte count.
                _state.value = SelfUpdateState.Downloading(0, parsed.sizeBytes)
                poll(parsed, known)
                return@launch
            }

            // Without andThen the state waits in Ready for start(). From Retry, andThen is begin,
            // and it runs straight away.
            _state.value = SelfUpdateState.Ready(parsed.versionName, parsed.sizeBytes)
            CoreLog.i(
                "UPDATE",
                "есть ${parsed.versionName} (${parsed.versionCode}), ${parsed.sizeBytes} байт — " +
                    if (andThen != null) "продолжаю «Повторить»" else "жду «Обновить сейчас»",
            )
            andThen?.invoke()
        }
        return true
    }

    override fun start() {
        // «Повторить» при [SelfUpdateState.Failed] сначала перечитывает `latest.json`,
        // потом начинает скачивание.
        if (fetchJob?.isActive == true) {
            CoreLog.i("UPDATE", "«Обновить» / «Повторить» ещё раз — latest.json ещё читается, жду")
            return
        }
        // In Failed with a URL, the manifest is read again and begin is chained after it. If fetch
        // declines, for example because the URL was rejected, begin runs directly with whatever
        // manifest remains.
        if (_state.value is SelfUpdateState.Failed && manifestUrl != null) {
            if (fetch(andThen = ::begin)) {
                CoreLog.i("UPDATE", "«Повторить» — перечитываю latest.json")
                return
            }
            // fetch не начал читать — пробую начать сразу
        }
        begin()
    }

    private fun begin() {
        // With no manifest there is nothing to download, so the state goes to Failed and the next
        // start becomes a Retry.
        val m = manifest ?: run {
            fail(
                T("Не удалось узнать о новой версии — проверьте связь и попробуйте ещё раз",
                    "Could not check for the new version — check the connection and try again"),
                "«Обновить»: latest.json не прочитан — скачивать нечего (экран при Unavailable должен открывать ссылку)",
            )
            return
        }
        // Stops a second tap from enqueuing a second download while one is running or being
        // checked.
        if (running()) {
            CoreLog.i("UPDATE", "«Обновить» ещё раз — уже идёт (${_state.value::class.java.simpleName}), второй раз не начинаю")
            return
        }

        // A remembered download for this version that is still active is resumed. Otherwise its
        // record is removed unless it succeeded, and the prefs are cleared, so the file on disk
        // decides what happens next.
        val existing = downloadFor(m)
        if (existing != null) {
            val info = downloads.query(existing)
            if (info != null && info.status in RUNNING) {
                _state.value = SelfUpdateState.Downloading(info.doneBytes.coerceAtLeast(0), m.sizeBytes)
                poll(m, existing)
                return
            }
            // Успешную загрузку у DownloadManager не удаляю: её файл уже на месте.
            if (info == null || info.status != DownloadManager.STATUS_SUCCESSFUL) {
                downloads.remove(existing)
            }
            clearDownload()
        }

        val file = fileFor(m)
        // A file of exactly the expected size skips the download and goes to the hash check. A
        // file of the wrong size is deleted in download.
        if (file.isFile && file.length() == m.sizeBytes) {
            // Файл уже скачан — качать заново не нужно, сверяю.
            CoreLog.i("UPDATE", "файл ${m.versionName} уже скачан — сверяю без скачивания")
            verifyAndInstall(m, file)
            return
        }

        // Roaming is checked after the on-disk shortcut, so an already downloaded file can still
        // be installed while roaming.
        if (roaming()) {
            fail(
                T("В роуминге обновление не скачивается — подключитесь к Wi-Fi",
                    "The update is not downloaded while roaming — connect to Wi-Fi"),
                "в роуминге не качаю (П-249)",
            )
            return
        }

        download(m, file)
    }

    private fun download(m: UpdateManifest, file: File) {
        // mkdirs failing on a missing directory ends in Failed before DownloadManager is involved.
        if (!dir.isDirectory && !dir.mkdirs()) {
            fail(failText(), "папка обновлений ${dir.path} не создана")
            return
        }
        // DownloadManager writes to this exact path, so a leftover partial file is removed first.
        // Failure to remove it stops the update.
        if (file.exists() && !file.delete()) {
            fail(failText(), "недокачанный файл ${file.name} не удалён")
            return
        }

        // Any exception from enqueue becomes a Failed state with the exception class in the log.
        val id = try {
            downloads.enqueue(m.url, file, T("Шуховцев ${m.versionName}", "Galledor ${m.versionName}"))
        } catch (e: Exception) {
            fail(
                T("Скачивание не началось — нажмите «Повторить»", "The download did not start — tap Retry"),
                "DownloadManager не принял загрузку: ${e.javaClass.simpleName} ${e.message}",
            )
            return
        }
        // The id and versionCode are saved as a pair. downloadFor trusts the id only while the
        // versionCode matches the current manifest.
        prefs.edit()
            .putLong(KEY_ID, id)
            .putLong(KEY_CODE, m.versionCode)
            .apply()
        CoreLog.i(
            "UPDATE",
            "скачиваю ${m.versionName}: ${m.sizeBytes} байт, любая сеть (П-246)",
        )
        _state.value = SelfUpdateState.Downloading(0, m.sizeBytes)
        poll(m, id)
    }

    // Keeps a single loop: any previous polling job is cancelled before the new one starts.
    private fun poll(m: UpdateManifest, id: Long) {
        pollJob?.cancel()
        pollJob = scope.launch {
            // Последняя записанная в журнал пара (состояние, причина).
            var logged: Pair<Int, Int> = -1 to -1
            // The loop ends only through break on success or return on a missing or failed
            // download. Cancellation takes effect at delay.
            while (true) {
                val info = downloads.query(id)
                // A null query means DownloadManager no longer knows the id, for example if it was
                // removed elsewhere.
                if (info == null) {
                    // Загрузка исчезла из DownloadManager.
                    clearDownload()
                    fail(
                        T(
                            "Скачивание прервано — нажмите «Повторить»",
                            "The download was interrupted — tap Retry",
                        ),
                        "загрузки $id у DownloadManager больше нет",
                    )
                    return@launch
                }
                // A log line is written only when the status or the reason changes. A steady
                // running status with reason 0 is logged once, not every pollMs.
                if (logged != info.status to info.reason) {
                    // В журнал — только смена состояния или причины.
                    logged = info.status to info.reason
                    CoreLog.i(
                        "UPDATE",
                        "скачивание ${m.versionName}: состояние ${info.status}, причина ${info.reason}, " +
                            "${info.doneBytes} из ${info.totalBytes} байт",
                    )
                }
                // Pending, paused and running all update the Downloading progress. A totalBytes of
                // 0 or less means the size is not yet known, so the manifest size is shown
                // instead.
                when (info.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> break
                    DownloadManager.STATUS_FAILED -> {
                        // The failed record and the stored id are both dropped, so the next begin
                        // enqueues a new download.
                        downloads.remove(id)
                        clearDownload()
                        fail(
                            T(
                                "Не скачалось (код ${info.reason}) — проверьте связь и нажмите «Повторить»",
                                "The download failed (code ${info.reason}) — check the connection and tap Retry",
                            ),
                            "DownloadManager: ошибка ${info.reason}",
                        )
                        return@launch
                    }
                    else -> {
                        // Ещё качается, ждёт или на паузе — показываю ход.
                        _state.value = SelfUpdateState.Downloading(
                            info.doneBytes.coerceAtLeast(0), info.totalBytes.takeIf { it > 0 } ?: m.sizeBytes,
                        )
                    }
                }
                // With the default pollMs of 500, progress refreshes twice a second.
                delay(pollMs)
            }
            // On success the stored id is cleared but the DownloadManager record is left, and the
            // file goes on to the check.
            clearDownload()
            verifyAndInstall(m, fileFor(m))
        }
    }

    private fun verifyAndInstall(m: UpdateManifest, file: File) {
        // Verifying is set before the coroutine launches, so running() is already true and a
        // second start cannot slip in.
        _state.value = SelfUpdateState.Verifying
        scope.launch {
            val fault = try {
                // Hashing reads the whole file, so it runs on the IO dispatcher. The checks go
                // from cheapest to costliest: existence, then length, then SHA-256, and the first
                // mismatch becomes the fault text.
                withContext(Dispatchers.IO) {
                    when {
                        !file.isFile -> "файла нет"
                        file.length() != m.sizeBytes -> "размер ${file.length()} из ${m.sizeBytes}"
                        UpdateManifest.sha256Of(file) != m.sha256 -> "SHA-256 не совпал"
                        else -> null
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                "файл не прочитан: ${e.message}"
            }

            // Any fault deletes the file, so the next Retry downloads again instead of re-checking
            // the same bytes.
            if (fault != null) {
                // Файл, не прошедший сверку, удаляю.
                if (file.exists() && !file.delete()) {
                    CoreLog.e("UPDATE", "повреждённый файл ${file.name} не удалён")
                }
                fail(
                    T(
                        "Файл новой версии повреждён — он удалён. Нажмите «Повторить», чтобы скачать заново",
                        "The update file is damaged and was deleted. Tap Retry to download it again",
                    ),
                    "сверка ${m.versionName} не прошла: $fault — файл удалён",
                )
                return@launch
            }
            CoreLog.i(
                "UPDATE",
                "файл ${m.versionName} сверен: размер и SHA-256 совпали",
            )
            // Reached only after the size and hash both match the manifest.
            install(m, file)
        }
    }

    private suspend fun install(m: UpdateManifest, file: File) {
        // Without the permission the state waits in NeedsInstallPermission, which running() counts
        // as busy. onForeground resumes once the permission is granted.
        if (!installer.canInstall()) {
            _state.value = SelfUpdateState.NeedsInstallPermission
            CoreLog.i("UPDATE", "нет разрешения «Установка неизвестных приложений» — жду, пока человек включит")
            return
        }
        _state.value = SelfUpdateState.Installing
        try {
            // The expected hash goes to the installer too. An UpdateManifestError from it is
            // treated as a damaged file and the file is deleted. On success the state stays
            // Installing until onInstallResult arrives.
            installer.install(file, m.sha256)
            CoreLog.i("UPDATE", "файл ${m.versionName} передан установщику Android")
        } catch (e: CancellationException) {
            throw e
        } catch (e: UpdateManifestError) {
            // Установщик отверг файл — удаляю его.
            if (file.exists() && !file.delete()) {
                CoreLog.e("UPDATE", "подменённый файл ${file.name} не удалён")
            }
            fail(
                T(
                    "Файл новой версии повреждён — он удалён. Нажмите «Повторить», чтобы скачать заново",
                    "The update file is damaged and was deleted. Tap Retry to download it again",
                ),
                "установщик: ${e.message}",
            )
        } catch (e: Exception) {
            fail(
                T(
                    "Установка не началась (${e.javaClass.simpleName}) — нажмите «Повторить»",
                    "The installation did not start (${e.javaClass.simpleName}) — tap Retry",
                ),
                "установщик: ${e.javaClass.simpleName} ${e.message}",
            )
        }
    }

    // Receives PackageInstaller results for the session started by install.
    override fun onInstallResult(status: Int, message: String?, confirm: Intent?) {
        when (status) {
            // Success is only logged, and the state stays Installing.
            PackageInstaller.STATUS_SUCCESS -> {
                CoreLog.i("UPDATE",
                    "установщик: установлено",
                )
            }

            // If the confirmation window cannot be shown now because the app is in the background,
            // it is kept in pendingConfirm and shown by onForeground.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (confirm == null) {
                    fail(failText(), "установщик просит подтверждения, но окна не прислал")
                } else if (foreground()) {
                    showConfirm(confirm)
                } else {
                    // Приложение не на экране — окно покажу при возврате.
                    pendingConfirm = confirm
                    CoreLog.i("UPDATE",
                        "установщик просит подтверждения; приложение не на экране — окно покажу при возврате",
                    )
                }
            }

            else -> {
                // A conflict is detected from the message text: `UPDATE_INCOMPATIBLE`, or
                // "signatures" in any letter case. A null message counts as empty.
                val conflict = "UPDATE_INCOMPATIBLE" in (message ?: "") ||
                    (message ?: "").contains("signatures", ignoreCase = true)
                // The file is deleted only for a conflict or STATUS_FAILURE_INVALID. Other
                // failures, such as aborted or storage, keep it, so Retry can reuse it without
                // downloading.
                manifest?.let { m ->
                    // Чужая подпись или повреждённый файл (статус 4) — файл удаляю.
                    val bad = conflict || status == PackageInstaller.STATUS_FAILURE_INVALID
                    if (bad) {
                        val f = fileFor(m); if (f.exists() && !f.delete()) {
                            CoreLog.e("UPDATE", "файл ${f.name} не удалён")
                        }
                    }
                }
                // Every other status, including an aborted one, ends in Failed, so the next start
                // re-reads the manifest.
                fail(
                    installFailText(status, conflict),
                    "установщик Android: статус $status${if (conflict) " (подпись не та)" else ""} ${message ?: ""}",
                )
            }
        }
    }

    // An exception while opening the installer window is turned into Failed, not thrown to the
    // caller.
    private fun showConfirm(intent: Intent) {
        try {
            installer.showConfirm(intent)
            CoreLog.i("UPDATE", "окно установщика Android показано")
        } catch (e: Exception) {
            fail(failText(), "окно установщика не открылось: ${e.javaClass.simpleName} ${e.message}")
        }
    }

    // Only a download can be cancelled. The check and install stages cannot be interrupted here.
    override fun cancel() {
        when (_state.value) {
            is SelfUpdateState.Downloading -> {
                pollJob?.cancel()
                // Polling stops first, then the DownloadManager record, the stored id and the
                // partial file are removed, and the state returns to Ready with the same manifest.
                downloadFor(manifest)?.let(downloads::remove)
                clearDownload()
                manifest?.let { m ->
                    val f = fileFor(m); if (f.exists() && !f.delete()) {
                        CoreLog.e("UPDATE", "недокачанный файл ${f.name} не удалён")
                    }
                }
                ready("скачивание отменено человеком")
            }

            // В остальных состояниях отмена ничего не делает.
            else -> {
                CoreLog.i("UPDATE",
                    "«Отмена» в состоянии ${_state.value::class.java.simpleName} — без действий",
                )
            }
        }
    }

    override fun openInstallPermissionSettings() {
        try {
            installer.openPermissionSettings()
            CoreLog.i("UPDATE",
                "открыты настройки «Установка неизвестных приложений»",
            )
        } catch (e: Exception) {
            fail(
                T(
                    "Настройки Android не открылись — откройте «Установка неизвестных приложений» вручную",
                    "Android settings did not open — open “Install unknown apps” manually",
                ),
                "настройки разрешения не открылись: ${e.javaClass.simpleName} ${e.message}",
            )
        }
    }

    // onShown runs on every return. A deferred installer window is handled first, and nothing else
    // happens on that return.
    override fun onForeground() {
        onShown()
        pendingConfirm?.let {
            pendingConfirm = null
            showConfirm(it)
            return
        }
        val m = manifest
        // The permission was granted while the app was away. The file is checked again instead of
        // installed at once, because it sat on disk in the meantime.
        if (_state.value == SelfUpdateState.NeedsInstallPermission && m != null && installer.canInstall()) {
            // Разрешение только что выдано — продолжить само, не заставляя нажимать ещё раз.
            CoreLog.i(
                "UPDATE",
                "разрешение на установку включено — продолжаю (сверка заново)",
            )
            verifyAndInstall(m, fileFor(m))
        }
    }

    /** Возврат в [SelfUpdateState.Ready] (без манифеста — в Unavailable) без ошибки. */
    private fun ready(why: String) {
        // With a manifest the state goes back to Ready for the same version, and without one to
        // Unavailable.
        val m = manifest
        _state.value = if (m != null) SelfUpdateState.Ready(m.versionName, m.sizeBytes) else SelfUpdateState.Unavailable
        CoreLog.i("UPDATE", why)
    }

    // Every failure path goes through here. The Failed state is what makes the next start re-read
    // the manifest as a Retry.
    private fun fail(text: String, log: String) {
        CoreLog.e("UPDATE", log)
        _state.value = SelfUpdateState.Failed(text)
    }

    /** Общий текст неудачи для человека. */
    private fun failText(): String = T(
        "Обновление не получилось — нажмите «Повторить»",
        "The update did not work — tap Retry",
    )

    /** Текст для человека по статусу установщика Android. */
    private fun installFailText(status: Int, conflict: Boolean): String = when {
        // The conflict test comes first, so a signature problem wins over whatever status came
        // with it.
        conflict -> T(
            "Файл подписан не нашим ключом — не установлен. Напишите в поддержку",
            "The file is not signed with our key — not installed. Please contact support",
        )
        status == PackageInstaller.STATUS_FAILURE_ABORTED -> T(
            "Установка отменена. Нажмите «Повторить», когда будете готовы",
            "The installation was cancelled. Tap Retry when you are ready",
        )
        status == PackageInstaller.STATUS_FAILURE_STORAGE -> T(
            "Не хватает места на телефоне — освободите место и нажмите «Повторить»",
            "Not enough storage — free some space and tap Retry",
        )
        status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> T(
            "Эта версия не подходит для вашего телефона — напишите в поддержку",
            "This version does not fit your phone — please contact support",
        )
        status == PackageInstaller.STATUS_FAILURE_INVALID -> T(
            "Файл новой версии повреждён — он удалён. Нажмите «Повторить»",
            "The update file is damaged and was deleted. Tap Retry",
        )
        status ==
            PackageInstaller.STATUS_FAILURE_BLOCKED -> T(
                "Android не разрешил установку. Нажмите «Повторить»; если повторится — напишите в поддержку",
                "Android blocked the installation. Tap Retry; if it happens again, contact support",
            )
        else -> T(
            "Не установлено (Android: код $status) — нажмите «Повторить»",
            "Not installed (Android code $status) — tap Retry",
        )
    }

    // For versionCode 43 this gives dir/galledor-43.apk. cleanOld parses this same name back
    // into a number.
    private fun fileFor(m: UpdateManifest): File = File(dir, "$PREFIX${m.versionCode}.apk")

    // Returns null with no manifest, with a stored versionCode for another version, or when no id
    // is stored, read as -1.
    private fun downloadFor(m: UpdateManifest?): Long? {
        m ?: return null
        if (prefs.getLong(KEY_CODE, -1) != m.versionCode) return null
        return prefs.getLong(KEY_ID, -1).takeIf { it >= 0 }
    }

    // The id and versionCode are always removed together, so downloadFor never pairs an id with
    // the wrong version.
    private fun clearDownload() =
        prefs.edit().remove(KEY_ID).remove(KEY_CODE).apply()

    /** Убрать чужие файлы и файлы не новее запущенной версии, а также её загрузку в DownloadManager. */
    private fun cleanOld() {
        // Only a remembered download for a version not newer than this build is removed. With
        // ownVersionCode 42, a stored 41 or 42 is dropped and a stored 43 is kept.
        val code = prefs.getLong(KEY_CODE, -1).takeIf { it in 0..ownVersionCode }
        if (code != null) {
            prefs.getLong(KEY_ID, -1).takeIf { it >= 0 }?.let(downloads::remove)
            clearDownload()
        }
        // A missing directory gives null, and nothing happens. With ownVersionCode 42,
        // `galledor-42.apk` and `notes.txt` are deleted and `galledor-43.apk` is kept.
        dir.listFiles()?.forEach { f ->
            val built = f.name.removePrefix(PREFIX).removeSuffix(".apk").toLongOrNull()
            if (!f.name.startsWith(PREFIX) || built == null || built <= ownVersionCode) {
                val ok = f.delete()
                if (ok) {
                    CoreLog.i("UPDATE",
                        "старый файл обновления ${f.name} удалён",
                    )
                } else {
                    CoreLog.e("UPDATE",
                        "старый файл обновления ${f.name} не удалён",
                    )
                }
            }
        }
    }

    companion object {
        private const val KEY_CODE = "download_code"
        private const val KEY_ID = "download_id"

        /**
         * The DownloadManager statuses that mean the download is still in progress. Successful and
         * failed are left out on purpose, so callers handle them separately.
         */
        private val RUNNING = setOf(
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_PENDING,
        )

        /**
         * The file name prefix, shared by fileFor and cleanOld.
         */
        const val PREFIX = "galledor-"
    }
}

/*
 * Signs the user in with a phone number and a one-time code, keeps them signed in, and signs them
 * out. The state flows carry the current step of sign-in, the code delivery status, the
 * read-receipt setting, the update window and the demo flag to the screens. requestCode creates a
 * server-side attempt, saves it to preferences and starts a polling job that watches code
 * delivery. The authId field links the polling job to that attempt. confirm saves the pass and
 * moves to NeedsName, and setName moves to SignedIn. signOut and revokedByOtherDevice both end in
 * wipeLocalData. The signingOut flag lets revokedByOtherDevice ignore a revocation that the
 * device's own sign-out caused.
 */
package galledor.messenger.core

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import galledor.messenger.ui.AccountPort
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.AuthState
import galledor.messenger.ui.CodeChannel
import galledor.messenger.ui.CodeDelivery
import galledor.messenger.ui.DeliveryFailure
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.SelfUpdateState
import galledor.messenger.ui.UpdateInfo

/**
 * Аккаунт и вход поверх `core` — реализация [AccountPort]: вход по коду с выбранного канала,
 * сохранение пропуска, восстановление незавершённого входа после перезапуска, отзыв сессии
 * ([revokedByOtherDevice]), выход и удаление аккаунта.
 */
class CoreAccount(
    private val ctx: Context,
    private val api: AuthApi,
    private val sig: Signaling,
    private val names: Names,
    private val scope: CoroutineScope,
    /** Чат-ядро: стирание диалогов ([wipeAll], [signOut] со стиранием у всех). */
    private val chat: CoreChat,
    /** Очистка локальных данных приложения при выходе и отзыве сессии. */
    private val onWipeLocal: () -> Unit,
    /** Ядро аватаров: после входа подтягиваем свой аватар. */
    private val avatars: Avatars? = null,
    /** Версия своего приложения; сравнивается с версиями из конфига сервера ([UpdateInfo]). */
    private val appVersion: String = "0.8.28",
    /** Вызывается в самом начале выхода, до отзыва сессии на сервере. */
    private val beforeSignOut: () -> Unit = {},
    /** Самообновление: получает сигнал версии через [SelfUpdater.onVersionSignal]. */
    private val selfUpdater: SelfUpdater? = null,
    /** Источник времени для сохранённой попытки входа. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AccountPort {

    // Holds the installation deviceId and the read-receipt setting. wipeLocalData removes only
    // readReceipts, so deviceId survives sign-out.
    private val prefs = ctx.getSharedPreferences("core.account", Context.MODE_PRIVATE)

    // A saved pass means SignedIn at construction. restorePending in init can then replace this
    // with WaitingCode only when no pass exists.
    private val _state =
        MutableStateFlow<AuthState>(if (PassStore.load(ctx) != null) AuthState.SignedIn else AuthState.SignedOut)
    override val state: Flow<AuthState> = _state

    // Reset to Sent every time startPolling begins, so a failure from an earlier attempt does not
    // carry over.
    private val _delivery = MutableStateFlow<CodeDelivery>(CodeDelivery.Sent)
    override val codeDelivery: Flow<CodeDelivery> = _delivery

    // A missing key reads as true. wipeLocalData removes the key and sets the flow to true, so the
    // stored value and the flow agree.
    private val _read = MutableStateFlow(prefs.getBoolean("readReceipts", true))
    override val readReceipts: Flow<Boolean> = _read

    // Null means there is no update window. Only applyConfig writes it, through updateInfo.
    private val _update = MutableStateFlow<UpdateInfo?>(null)
    override val updateRequired: Flow<UpdateInfo?> = _update

    /** Флаг демо-аккаунта из конфига сервера: не сохраняется, сбрасывается при выходе. */
    private val _demo = MutableStateFlow(false)
    // Stays false until applyConfig reads demo_account. wipeLocalData resets it to false.
    override val demoAccount: Flow<Boolean> = _demo

    /** Опрос состояния доставки кода во время входа. */
    private var pollJob: Job? = null

    /** Идёт выход: «replaced» в это время — свой выход, не вход на другом телефоне. */
    private var signingOut = false

    // Незавершённая попытка входа переживает перезапуск приложения.
    private val pending = PendingAuth(ctx.getSharedPreferences("core.auth_pending", Context.MODE_PRIVATE))
    // The polling loop runs only while this equals the id it was started with. Setting it to null
    // or to a new id ends the old loop at its next check.
    private var authId: String? = null
    // Stays set after confirm and is passed to names.setMyPhone, which stores it as the user's own
    // number.
    private var pendingPhone: String? = null

    /** Постоянный идентификатор установки, отправляется в `auth/start`. */
    private val deviceId: String

    /** Пригласительный пропуск: токен и момент истечения с 30-секундным запасом. */
    private var ticket: Pair<String, Long>? = null
    // Returns the empty string when there is no ticket or its expiry has passed. That empty string
    // is sent as invite_ticket in auth/channels and auth/start.
    private fun getTicketValue(): String {
        val t = ticket
        if (t == null || t.second <= System.currentTimeMillis()) return ""
        return t.first
    }

    /** Номер разработчика из `auth/config`; пустое значение — null. */
    @Volatile
    private var developerPhone: String? = null

    // Null until the auth/config request launched in init completes, and also when the server
    // sends no developer_phone.
    override val developerPhoneE164: String? get() = developerPhone

    // Runs after the property initializers above it, so pending, prefs and _state already exist
    // when restorePending uses them.
    init {
        // The id is generated once and persisted, so later launches reuse it. A UUID string is
        // stored under deviceId.
        var id = prefs.getString("deviceId", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("deviceId", id).apply()
        }
        deviceId = id

        restorePending()

        // Настройки входа из `auth/config`; ошибка вход не блокирует.
        scope.launch {
            try {
                val cfg = api.call("GET", "auth/config")
                // optString gives an empty string for a missing key; takeIf turns that into null.
                val devPhone = cfg.optString("developer_phone").takeIf { it.isNotEmpty() }
                developerPhone = devPhone
                // Logs only when the key is present and false. A missing registration_open is not
                // treated as closed.
                if (cfg.has("registration_open") && !cfg.optBoolean("registration_open"))
                    CoreLog.i("AUTH", "регистрация закрыта (срок вышел)")
            } catch (e: Exception) {
                // The log tag is the server error code when there is one, otherwise the exception
                // class name.
                val tag = (e as? ServerError)?.code ?: e.javaClass.simpleName
                CoreLog.i("AUTH", "настройки входа не получены: $tag — повторю при следующем запуске")
            }
        }
    }

    /** Применяет конфиг сервера: окно обновления, флаг демо-аккаунта, сигнал самообновлению. */
    fun applyConfig(conf: JSONObject?) {
        // A null conf makes updateInfo return null, which clears the window. The same call then
        // sets demo to false.
        _update.value = updateInfo(conf, appVersion, langCode)

        // Logs only when the flag changes, but assigns it every time.
        val demo = conf?.optBoolean("demo_account", false) ?: false
        if (demo != _demo.value) {
            CoreLog.i("AUTH", if (demo) "демо-аккаунт для проверки магазина — пометка на экране"
                else "не демо-аккаунт")
        }
        _demo.value = demo
        // Runs after _update is assigned, so the second argument reflects this config. A null conf
        // passes a null manifest url.
        selfUpdater?.onVersionSignal(conf?.let { it.str("update_manifest_url") }, _update.value != null)

        _update.value?.let { u ->
            CoreLog.i(
                "AUTH", "версия $appVersion, на сервере ${u.latestVersion}" +
                    (if (u.required) " (обязательная)" else "") + " — окно обновления",
            )
        }
    }

    // On success the ticket and its expiry are stored in memory only. An invite_disabled error
    // clears the ticket and returns normally. Every other failure is rethrown as the AuthError
    // that authError produces.
    override suspend fun submitInvite(code: String) {
        val resp = try {
            api.call("POST", "auth/invite", JSONObject().put("code", code))
        } catch (e: Exception) {
            // Гейт приглашения на сервере выключен — вход без кода.
            if (e is ServerError && e.code == "invite_disabled") {
                // Clearing the ticket makes getTicketValue return "", so later requests carry an
                // empty invite_ticket.
                ticket = null
                CoreLog.i("AUTH", "код приглашения на сервере выключен — вход без кода")
                return
            }
            throw authError(e)
        }
        val tok = resp.optString("invite_ticket")
        // An empty or missing invite_ticket counts as a failure, even though the request itself
        // succeeded.
        if (tok.isEmpty()) throw AuthError.Unknown(T("Сервер не вернул пропуск", "The server did not return a pass"))
        val ttl = resp.optInt("expires_in", 1800)
        // The expiry keeps a 30-second margin. Example: expires_in 1800 puts the expiry 1770 s
        // from now. The default is 1800 when the key is missing. A ttl below 30 gives an expiry in
        // the past, so the ticket reads as empty straight away.
        ticket = tok to (System.currentTimeMillis() + (ttl - 30) * 1000L)
        CoreLog.i("AUTH", "код приглашения принят")
    }

    // Keeps only entries marked available whose channel matches a CodeChannel name, ignoring case.
    // Unknown channel names are dropped, and a missing channels array returns an empty list.
    override suspend fun availableChannels(phone: String): List<CodeChannel> {
        val resp = try {
            api.call("POST", "auth/channels", JSONObject().put("phone", phone).put("invite_ticket", getTicketValue()))
        } catch (e: Exception) { throw authError(e) }
        val arr = resp.optJSONArray("channels") ?: return emptyList()
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }
        return items.filter { it.optBoolean("available") }
            .mapNotNull { o -> CodeChannel.entries.find { it.name.equals(o.optString("channel"), ignoreCase = true) } }
    }

    // The one-argument overload always asks for the TELEGRAM channel.
    override suspend fun requestCode(phone: String) { requestCode(phone, CodeChannel.TELEGRAM) }

    /** Восстанавливает ожидание кода после перезапуска приложения. Код повторно не запрашивает. */
    private fun restorePending() {
        // With nothing saved the constructor leaves the state decided by the pass check.
        val p = pending.load() ?: return
        // Вход уже сохранён — попытка не нужна.
        if (PassStore.load(ctx) != null) {
            CoreLog.i("AUTH", "сохранённая попытка входа не нужна: вход уже есть — удалена")
            pending.clear()
            return
        }
        val now = clock()
        // Попытка «из будущего» (больше минуты) или уже истёкшая — удаляем.
        if (p.startedAt > now + 60_000L || now >= p.startedAt + p.expiresInSec * 1000L) {
            CoreLog.i("AUTH", "сохранённая попытка входа просрочена — удалена")
            pending.clear()
            return
        }
        authId = p.authId
        pendingPhone = p.phone
        // The resend countdown is recomputed from the current time, not taken from the saved
        // value.
        _state.value = waitingCode(p, now)
        CoreLog.i("AUTH",
            "ожидание кода восстановлено после запуска (способ ${p.channel.name.lowercase()}, осталось ${(p.startedAt + p.expiresInSec * 1000L - now) / 1000} с)")
        // Only delivery polling resumes; no new code is sent.
        startPolling(p.authId)
    }

    // Rounds the seconds left until resend upward and never below 0. Example: 1500 ms left gives
    // (1500 + 999) / 1000 = 2 s, and −200 ms gives 0. The absolute deadline is passed as well.
    private fun waitingCode(p: PendingAuth.Attempt, now: Long): AuthState.WaitingCode {
        val deadline = p.startedAt + p.resendAfterSec * 1000L
        return AuthState.WaitingCode(
            p.phone,
            p.channel,
            p.codeLength,
            (((deadline - now + 999L) / 1000L)).coerceAtLeast(0L).toInt(),
            p.attemptsLeft,
            deadline,
        )
    }

    // An empty phone acts as a cancel. Otherwise the server attempt is created, saved, shown as
    // WaitingCode and polled. A failed auth/start throws before any field changes.
    override suspend fun requestCode(phone: String, channel: CodeChannel) {
        // Пустой номер — отмена входа: опрос останавливается, сохранённая попытка удаляется.
        if (phone.isEmpty()) {
            // Nulling authId also ends a loop that is between checks, in case cancel comes too
            // late.
            pollJob?.cancel()
            authId = null; pendingPhone = null
            pending.clear()
            _state.value = AuthState.SignedOut
            return
        }
        // The lowercase enum name is the wire form; availableChannels matches the server's names
        // back to the enum ignoring case.
        val channelRaw = channel.name.lowercase()
        val req = JSONObject()
            .put("phone", phone)
            .put("channel", channelRaw)
            .put("platform", "android")
            .put("invite_ticket", getTicketValue())
            .put("device_id", deviceId)
            .put("app_version", appVersion)
        val resp = try {
            api.call("POST", "auth/start", req)
        } catch (e: Exception) {
            throw authError(e, channel)
        }
        // An empty auth_id throws before authId is replaced, so any earlier attempt's polling
        // keeps running.
        val newAuthId = resp.optString("auth_id")
        if (newAuthId.isEmpty()) throw AuthError.Unknown(
            T("Сервер не вернул номер попытки входа", "The server did not return a sign-in attempt"),
        )

        authId = newAuthId
        pendingPhone = phone
        // Defaults apply when the server omits a field: the channel's own code length, 60 s before
        // resend, 300 s until expiry.
        val codeLength = resp.optInt("code_length", channel.codeLength)
        val resendAfter = resp.optInt("resend_after", 60)
        val expiresIn = resp.optInt("expires_in", PendingAuth.DEFAULT_EXPIRES_IN_SEC)
        val sentAt = clock()
        // Попытку сохраняем, чтобы ожидание кода пережило перезапуск приложения.
        val attempt = PendingAuth.Attempt(newAuthId, phone, channel, codeLength, resendAfter, expiresIn, sentAt, null)
        // Saved before the state changes, so a restart right after this call still finds the
        // attempt.
        pending.save(attempt)

        _state.value = waitingCode(attempt, sentAt)

        startPolling(newAuthId)
    }

    // Cancels the previous job first, so only one loop exists at a time. The newAuthId check in
    // the loop covers the case where cancellation has not yet taken effect.
    private fun startPolling(newAuthId: String) {
        pollJob?.cancel()
        _delivery.value = CodeDelivery.Sent
        // Starts as sent with no reason, so a first status of plain "sent" is neither logged nor
        // re-emitted.
        var lastLogged: Pair<String, String?>? = "sent" to null
        var lastFail: String? = null      // последний сбой — чтобы не повторять его в логе
        fun parse(st: JSONObject): Pair<String, String?> = st.optString("delivery", "sent") to
            st.optString("reason").takeIf { it.isNotEmpty() }
        pollJob = scope.launch {
            while (authId == newAuthId) {
                // Сбой сети опрос не останавливает; останавливает только auth_not_found от сервера.
                val st: JSONObject
                try {
                    // The delay sits inside the try, so the first status request happens 3 s after
                    // start. Cancellation is rethrown so that cancelling the job ends the loop
                    // rather than counting as a failed request.
                    delay(3000)
                    st = api.call("GET", "auth/status", query = mapOf("auth_id" to newAuthId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val tagName = (e as? ServerError)?.code ?: e.javaClass.simpleName
                    // Only auth_not_found stops polling on error. It clears the saved attempt but
                    // leaves the screen state as it is.
                    if (tagName == "auth_not_found") {
                        pending.clear()
                        CoreLog.e("AUTH", "сервер не знает попытку входа (auth_not_found) — сохранённая запись удалена, опрос остановлен")
                        return@launch
                    }
                    // The same failure is logged once until a success resets lastFail or a
                    // different error appears.
                    if (tagName != lastFail) {
                        lastFail = tagName
                        CoreLog.e("AUTH", "состояние доставки кода не получено: $tagName — спрошу снова через 3 с")
                    }
                    continue
                }
                lastFail = null
                val (delivery, reason) = parse(st)

                // В лог и в состояние — только смена доставки или причины.
                if (delivery to reason != lastLogged) {
                    lastLogged = delivery to reason
                    val mark = if (reason != null) " ($reason)" else ""
                    CoreLog.i("AUTH", "доставка кода: $delivery$mark")
                    // An unknown failure reason maps to NOT_DELIVERED. Any delivery value other
                    // than delivered or failed maps to Sent.
                    _delivery.value = when (delivery) {
                        "delivered" -> CodeDelivery.Delivered
                        "failed" -> CodeDelivery.Failed(
                            DeliveryFailure.entries.find { it.name.equals(reason.orEmpty(), ignoreCase = true) }
                                ?: DeliveryFailure.NOT_DELIVERED,
                        )
                        else -> CodeDelivery.Sent
                    }
                }
                // Only failed ends the loop. After delivered it keeps polling until authId
                // changes.
                if (delivery == "failed") return@launch   // доставка не удалась — опрос больше не нужен
            }
        }
    }

    // Needs an attempt from requestCode or restorePending. Without one it throws AuthNotFound
    // before any request is made.
    override suspend fun confirm(code: String) {
        val idAuth = authId ?: throw AuthError.AuthNotFound

        val resp = try {
            api.call("POST", "auth/confirm", JSONObject().put("auth_id", idAuth).put("code", code))
        } catch (e: Exception) {
            val err = authError(e)
            // A wrong code keeps the attempt but stores the server's remaining tries for that
            // authId. The error cases below end it.
            if (err is AuthError.CodeInvalid) pending.setAttemptsLeft(idAuth, err.attemptsLeft)
            // код на сервере больше не годится — сохранённую попытку удаляем.
            else if (err == AuthError.CodeExpired || err == AuthError.TooManyAttempts || err == AuthError.AuthNotFound)
                pending.clear()
            throw err
        }
        val userId = resp.optString("user_id")
        val token = resp.optString("token")
        if (userId.isEmpty() || token.isEmpty()) throw AuthError.Unknown(
            T("Сервер не вернул пропуск", "The server did not return a pass"),
        )

        // The attempt is finished before the pass is saved. If saving then fails, authId is
        // already null and a new code has to be requested.
        pollJob?.cancel()
        authId = null
        pending.clear()
        // Свой номер для сопоставления контактов.
        pendingPhone?.let { names.myPhone = it }
        if (!PassStore.save(ctx, PassStore.Pass(userId, token))) {
            throw AuthError.Unknown(
                T("Не удалось сохранить вход на телефоне", "Could not save the sign-in on this phone"),
            )
        }
        // Временные медиа прежнего аккаунта стираем при входе.
        MediaCache.wipe(ctx).let { failed ->
            if (failed.isNotEmpty()) CoreLog.e("AUTH",
                "вход: временные медиа прежнего аккаунта не стёрты: $failed")
        }
        // Disconnecting first makes the socket reconnect with the new token.
        sig.disconnect()   // вход на новом пропуске: прежний сеанс сокета не годится
        sig.connect(token)
        CoreLog.i("AUTH", "вход: $userId")

        // needs_name=false — имя на сервере уже есть: подтягиваем его, ждём не дольше 5 с.
        val hasName = !resp.optBoolean("needs_name", false)
        // The 5 s limit covers fetchOwnName's own 10 s wait for the connection, so the overall
        // wait is 5 s at most.
        if (hasName && withTimeoutOrNull(5000L) { fetchOwnName(userId) } == null) {
            CoreLog.e("AUTH", "имя профиля с сервера не получено за 5 с — экран без вписанного имени")
        }
        val written = if (hasName) ", вписано: ${names.profileName(userId) != null}" else ""
        CoreLog.i("AUTH", "вход: экран «Ваш профиль» (имя на сервере ${if (hasName) "есть" else "нет"}$written)")
        // Always NeedsName, even when the name was fetched. Only setName moves on to SignedIn.
        _state.value = AuthState.NeedsName
    }

    /** Ждёт подключения сигналинга не дольше 10 с. */
    private suspend fun awaitOnline(): Boolean = withTimeoutOrNull(10_000) {
        while (sig.userId.value == null) delay(250)
        true
    } != null

    /** Своё имя и аватар с сервера; ошибки только в лог. */
    private suspend fun fetchOwnName(myId: String) {
        if (!awaitOnline()) {
            CoreLog.e("AUTH", "имя профиля с сервера не получено: нет соединения")
            return
        }
        try {
            val resp = sig.request(JSONObject().put("type", "profile.get")
                .put("user_ids", JSONArray(listOf(myId))))
            val arr = resp.optJSONArray("profiles") ?: return
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Only the entry for the user's own id is used, and an empty display_name is
                // skipped.
                if (o.optString("user_id") != myId) continue
                o.optString("display_name").takeIf { it.isNotEmpty() }?.let { names.setProfileName(myId, it) }
                // A missing photo_version reads as 0 through optLong.
                avatars?.ensure(myId, o.optLong("photo_version"))
            }
        } catch (e: ServerError) {
            CoreLog.e("AUTH", "имя профиля с сервера не получено: ${e.code}")
        }
    }

    // Checks the trimmed name for 1 to 40 characters. The log reports the length before trimming.
    override suspend fun setName(name: String) {
        val n = name.trim()
        CoreLog.i("AUTH", "«Ваш профиль»: сохраняю имя (${name.length} знаков)")
        if (n.isEmpty() || n.length > 40) throw AuthError.Unknown(
            T("Имя — от 1 до 40 знаков.", "Name must be 1 to 40 characters."),
        )
        // Ждём подключения; если его нет, запрос ниже вернёт ошибку.
        awaitOnline()
        try {
            sig.request(JSONObject().put("type", "profile.set")
                .put("display_name", n))
        } catch (e: ServerError) {
            CoreLog.e("AUTH", "имя не сохранено: ${e.code}")
            // For offline and timeout the error message is passed to the user. Every other code
            // gets the generic retry text.
            val msg = e.message?.takeIf { e.code == "offline" || e.code == "timeout" }
                ?: T("Имя не сохранено. Попробуйте ещё раз.", "Name not saved. Please try again.")
            throw AuthError.Unknown(msg)
        }
        // Имя пишем локально только после ответа сервера.
        sig.userId.value?.let { uid -> names.setProfileName(uid, n) }
        CoreLog.i("AUTH", "имя профиля сохранено")
        _state.value = AuthState.SignedIn
    }

    // Always throws and never changes state.
    override suspend fun signIn(inviteToken: String) {
        // Вход по ссылке больше не используется — только по номеру телефона.
        throw AuthError.Unknown(
            T(
                "Вход по ссылке больше не используется — войдите по номеру телефона.",
                "Sign-in by link is no longer used — sign in with your phone number.",
            ),
        )
    }

    override suspend fun setReadReceipts(on: Boolean) {
        // Persisted first and then published. The flow starts from this key on the next launch.
        prefs.edit().putBoolean("readReceipts", on).apply()
        _read.value = on
        CoreLog.i("SETTINGS", "отчёты о прочтении: $on")
    }

    // Only conversations are wiped; the sign-in state does not change.
    override suspend fun wipeAll() { CoreLog.i("AUTH", "«Стереть все диалоги»"); chat.wipeAllConversations() }

    override suspend fun signOut(wipeAll: Boolean) {
        // Wipes everywhere before signing out. If that wipe throws, signOut is not reached.
        if (wipeAll) { CoreLog.i("AUTH", "«Выйти и стереть у всех»"); chat.wipeEverywhereBeforeSignOut() }
        signOut()
    }

    // The server logout is best-effort. The local wipe and SignedOut always follow unless
    // beforeSignOut or the wipe itself throws, and the finally block resets signingOut in every
    // case.
    override suspend fun signOut() {
        // Флаг выхода ставим первым: «replaced» во время выхода не считается входом на другом телефоне.
        signingOut = true
        try {
        beforeSignOut()
        val pass = PassStore.load(ctx)
        if (pass != null) {
            // The logout call uses the saved pass token. Without a pass, no request is made.
            try { api.call("POST", "auth/logout", bearer = pass.token); CoreLog.i("AUTH", "выход: сессия отозвана на сервере") }
            // Выходим локально всегда, даже если отзыв на сервере не прошёл; сбой оставляем в логе.
            catch (e: Exception) {
                val tagName = (e as? ServerError)?.code ?: e.javaClass.simpleName
                CoreLog.i("AUTH", "выход: сервер не подтвердил отзыв ($tagName) — выхожу на телефоне; сессия отзовётся при следующем входе")
            }
        }
        // Local data is wiped whether or not the server confirmed the logout.
        wipeLocalData()
        _state.value = AuthState.SignedOut
        } finally { signingOut = false }
    }

    /** Снос всего локального, что относится к аккаунту. Общий для выхода ([signOut]) и отзыва сессии. */
    private fun wipeLocalData() {
        // Clearing the pass first makes revokedByOtherDevice treat later revocations as having
        // nothing to revoke.
        PassStore.clear(ctx)
        sig.signOut()
        pollJob?.cancel()
        // Together with the cancel above this ends any code polling and drops the attempt both in
        // memory and in preferences.
        authId = null
        pending.clear()
        names.clearAll()   // сиротских имён контактов на экране входа быть не должно
        _demo.value = false
        prefs.edit().remove("readReceipts").apply()
        // Matches the default that a missing key reads as, so the next account starts with
        // receipts on.
        _read.value = true
        // The injected app-level cleanup runs last, after the account's own state is cleared.
        onWipeLocal()
    }

    // Самообновление: переходники к [selfUpdater]; без него нажатие — ошибка в лог, а не молчание.

    override val selfUpdate: Flow<SelfUpdateState> = selfUpdater?.state ?: flowOf(SelfUpdateState.Unavailable)

    // When selfUpdater is null the call falls through to noSelfUpdate, which logs an error.
    override fun startSelfUpdate() { selfUpdater?.start() ?: noSelfUpdate("startSelfUpdate") }
    override fun cancelSelfUpdate() { selfUpdater?.cancel() ?: noSelfUpdate("cancelSelfUpdate") }
    override fun openInstallPermissionSettings() {
        selfUpdater?.openInstallPermissionSettings() ?: noSelfUpdate("openInstallPermissionSettings")
    }

    // Only logs; no state changes and nothing is thrown.
    private fun noSelfUpdate(what: String) {
        CoreLog.e("UPDATE", "$what: самообновления в этой сборке нет — экран должен был открыть ссылку")
    }

    // Each call sends a fresh random delete_id. Any reply type other than account.deleted throws
    // ServerError before anything local is removed. On success, signOut sets signingOut, so a
    // revocation the server sends during it is ignored.
    override suspend fun deleteAccount() {
        val resp = sig.request(JSONObject().put("type", "account.delete")
            .put("delete_id", UUID.randomUUID().toString()))
        if (resp.optString("type") != "account.deleted")
            throw ServerError("unexpected", resp)
        CoreLog.i("AUTH", "аккаунт удалён на сервере")
        signOut()
    }

    /**
     * Сервер отозвал сессию: вход на другом телефоне или удаление аккаунта. Локальные данные стираются,
     * экран переходит в соответствующее состояние. Во время своего выхода и без пропуска ничего не делает.
     */
    fun revokedByOtherDevice(cause: RevokeCause = RevokeCause.OTHER_DEVICE) {
        // Ignored during signOut, including the one that deleteAccount starts.
        if (signingOut) { CoreLog.i("AUTH", "«replaced» во время «Выйти» — это свой выход, не вход на другом телефоне"); return }
        // Нет пропуска — нечего отзывать.
        if (PassStore.load(ctx) == null) return
        // Both causes wipe the same local data and differ only in the final state shown.
        when (cause) {
            RevokeCause.ACCOUNT_DELETED -> {
                wipeLocalData()
                CoreLog.i("AUTH", "аккаунт удалён (сервер закрыл соединение: account deleted) — переписка на этом телефоне стёрта, экран «Аккаунт удалён» (Д-181)")
                _state.value = AuthState.AccountDeleted
            }
            RevokeCause.OTHER_DEVICE -> {
                wipeLocalData()
                CoreLog.i("AUTH", "вход на другом телефоне — пропуск недействителен, переписка на этом телефоне стёрта (ADR-174)")
                _state.value = AuthState.Revoked
            }
        }
    }

    companion object {
        /** Сравнение версий по частям через точку; нечисловые и недостающие части — ноль. */
        fun older(a: String, b: String): Boolean {
            // Parts that are not numbers read as 0. Example: "1.x" is read as 1.0.
            fun parsed(s: String) = s.split('.').map { it.toIntOrNull() ?: 0 }
            val ca = parsed(a)
            val cb = parsed(b)
            val n = maxOf(ca.size, cb.size)
            for (i in 0 until n) {
                val x = ca.getOrElse(i) { 0 }
                val y = cb.getOrElse(i) { 0 }
                // The first differing part decides. Example: "1.2" against "1.10" compares 2 with
                // 10, so it returns true. "1.0" against "1" is equal and returns false.
                if (x != y) return x < y
            }
            return false
        }

        /**
         * Собирает [UpdateInfo] из конфига сервера и своей версии, без сети. Версия ниже `min_version` —
         * обязательное обновление, ниже `latest_version` — необязательное; без `update_url` — null.
         */
        fun updateInfo(conf: JSONObject?, appVersion: String, lang: String): UpdateInfo? {
            // Without update_url there is never an update window, whatever the versions are.
            val link = conf?.let { it.str("update_url") }.orEmpty()
            if (conf == null || link.isEmpty()) return null

            val minVersion = conf.str("min_version").orEmpty()
            val suppliedVersion = conf.str("latest_version").orEmpty()
            // The English note is chosen only when lang is exactly "en". An empty note becomes
            // null.
            val version = conf.str(if (lang == "en") "whats_new_en" else "whats_new")
                ?.ifEmpty { null }

            // The min_version check comes first. Example: app 0.8.28, min 0.9, latest 1.0 gives a
            // required update that shows 1.0. With latest empty it shows 0.9.
            return if (minVersion.isNotEmpty() && older(appVersion, minVersion)) {
                UpdateInfo(null, link, true, suppliedVersion.ifEmpty { minVersion }, version)
            } else if (suppliedVersion.isNotEmpty() && older(appVersion, suppliedVersion)) {
                // An optional update carries update_remind_hours only when the key is present;
                // otherwise the field is null.
                UpdateInfo(
                    null, link, false, suppliedVersion, version,
                    if (conf.has("update_remind_hours")) conf.optInt("update_remind_hours") else null,
                )
            } else null
        }
    }
}

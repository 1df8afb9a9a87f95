/*
 * Defines the contract between the UI and the account and authentication core. Auth state and
 * flags are exposed as Flows, and actions are suspend calls that may throw AuthError or
 * JSONException. Optional features have defaults, so a core can leave them out. Invites,
 * self-update and install settings only log to Diagnostics. Code channels default to telegram and
 * call, and read receipts report true. Both signOut(true) and deleteAccount wipe before signing
 * out.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONException
import galledor.messenger.core.ServerError

/** Аккаунт и авторизация. */
interface AccountPort {
    val state: Flow<AuthState>
    val developerPhoneE164: String?

    val demoAccount: Flow<Boolean> get() = flowOf(false)

    /** По умолчанию ядро инвайты не поддерживает — только запись в диагностику. */
    @Throws(AuthError::class)
    suspend fun submitInvite(code: String) {
        Diagnostics.log("auth.submitInvite", "not supported by core")
    }

    /**
     * This member is abstract. The channel overload falls back to it, so it is the only code
     * request a minimal core must implement.
     */
    @Throws(AuthError::class, JSONException::class)
    suspend fun requestCode(phone: String)

    /** Доступные способы доставки кода. По умолчанию — telegram и call. */
    @Throws(AuthError::class, JSONException::class)
    suspend fun availableChannels(phone: String): List<CodeChannel> =
        listOf(CodeChannel.TELEGRAM, CodeChannel.CALL)

    /** По умолчанию канал не учитывается. */
    @Throws(AuthError::class, JSONException::class)
    suspend fun requestCode(phone: String, channel: CodeChannel) = requestCode(phone)

    @Throws(AuthError::class)
    suspend fun confirm(code: String)

    /** Как доставляется код; по умолчанию событий нет. */
    val codeDelivery: Flow<CodeDelivery> get() = emptyFlow()

    @Throws(AuthError::class)
    suspend fun signIn(inviteToken: String)

    @Throws(AuthError::class, JSONException::class)
    suspend fun setName(name: String)

    /** Завершить сессию. */
    suspend fun signOut(): Unit

    /** Перегрузка с флагом вайпа: при [wipeAll] сначала стирает данные, затем выходит. */
    @Throws(JSONException::class, ServerError::class)
    suspend fun signOut(wipeAll: Boolean) {
        // The wipe runs while the session is still active. If wipeAll throws, the exception
        // propagates and signOut is never reached, so the session stays open.
        if (wipeAll) wipeAll()
        signOut()
    }

    /** "Удалить мои данные" — wipe, затем logout. */
    suspend fun deleteAccount() { wipeAll(); signOut() }

    /** Стереть данные аккаунта. */
    suspend fun wipeAll()

    /** Отчёты о прочтении; по умолчанию включены. */
    val readReceipts: Flow<Boolean> get() = flowOf(true)

    /**
     * The default ignores the value, so readReceipts keeps emitting true unless both members are
     * overridden together.
     */
    suspend fun setReadReceipts(on: Boolean) {}

    // ---- Авто-обновление ----
    // Дефолты — unavailable или запись в диагностику.

    /** Требуемое обновление. */
    val updateRequired: Flow<UpdateInfo?>

    /** Состояние автообновления. */
    val selfUpdate: Flow<SelfUpdateState> get() = flowOf(SelfUpdateState.Unavailable)
    /**
     * Without an override, selfUpdate stays Unavailable, so these calls only leave a diagnostic
     * record.
     */
    fun startSelfUpdate() {
        Diagnostics.log("auth.startSelfUpdate", "not supported by core")
    }
    fun cancelSelfUpdate() {
        Diagnostics.log("auth.cancelSelfUpdate", "not supported by core")
    }

    /** Системные настройки «разрешить установку из этого источника». */
    fun openInstallPermissionSettings() {
        Diagnostics.log("auth.openInstallPermissionSettings", "not supported by core")
    }
}

/*
 * The activity builds the Compose UI over Stores assembled from the application's core, then acts
 * on launch intents: a call push shows the call screen over the lock screen and may accept the
 * call, and a message push opens its chat. OverLockGate watches call updates and switches the
 * over-lock display through showOverLock. hideKeyboardForCall saves the window's soft-input mode
 * before forcing the keyboard hidden, and showOverLock(false) restores it. ScreenAwake gets the
 * same call updates and keeps the screen lit through keepScreenOn. onCreate must assign stores and
 * overLock before the intent handlers run, because both handlers use them.
 */
package galledor.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import galledor.messenger.core.CoreChat
import galledor.messenger.core.CoreLog
import galledor.messenger.core.FieldTrials
import galledor.messenger.core.ScreenAwake
import galledor.messenger.ui.AppearanceStore
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.GalledorRoot
import galledor.messenger.ui.Stores

class MainActivity : ComponentActivity() {

    /**
     * Assigned once in onCreate and read by both intent handlers and the first-frame log; reading
     * it before onCreate throws UninitializedPropertyAccessException.
     */
    internal lateinit var stores: Stores
        private set

    /**
     * ScreenAwake is handed keepScreenOn as its callback, so the window flag only changes in
     * response to the call updates fed to it in onCreate.
     */
    internal val screenAwake = ScreenAwake(::keepScreenOn)

    // Показ поверх экрана блокировки на время звонка: следит за обновлениями
    // звонка и зовёт showOverLock.
    private lateinit var overLock: OverLockGate

    // Режим окна до «спрятать клавиатуру для звонка», чтобы вернуть его,
    // когда показ поверх блокировки снимается.
    private var keyboardModeBeforeCall: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Экспериментальные параметры из интента — только на первом создании,
        // при пересоздании они уже применены.
        if (savedInstanceState == null) FieldTrials.fromIntent(this, intent)
        enableEdgeToEdge()
        Diagnostics.init(this, null)
        val core = (application as MessengerApp).core
        stores = Stores(core.call, core.chat, core.people, core.account, core.history,
            appearance = AppearanceStore(this), context = this,
            voice = core.voice,
            connTest = core.connTest, diagCall = core.diagCall)

        setContent { GalledorRoot(stores = stores) }

        // Registered after stores is assigned, so the listener can read stores.auth when the first
        // frame is drawn.
        logFirstFrame()

        // Must exist before handleCallIntent below, which calls overLock.callOpened.
        overLock = OverLockGate(lifecycleScope, core.call.updates, ::showOverLock)
        // Экран не гаснет, пока идёт разговор.
        lifecycleScope.launch { core.call.updates.collect { screenAwake.update(it) } }

        // savedInstanceState is non-null on recreation, so handleCallIntent then uses callOpened
        // with 0L and leaves the keyboard mode untouched.
        handleCallIntent(intent, isRecreation = savedInstanceState != null)
        // Только первый запуск: при пересоздании чат из пуша уже открыт.
        if (savedInstanceState == null) handleChatIntent(intent)
    }

    // Одна строка в лог после отрисовки первого кадра: какой экран входа на нём.
    private fun logFirstFrame() {
        val decor = window.decorView
        decor.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so the line is logged once per activity
                // instance; returning true lets the frame draw.
                decor.viewTreeObserver.removeOnPreDrawListener(this)
                CoreLog.i(
                    "START",
                    "первый кадр: вход " + stores.auth.value::class.simpleName
                )
                return true
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent instead of the one that started the activity.
        setIntent(intent)
        FieldTrials.fromIntent(this, intent) // как в onCreate
        // A new intent is never a recreation, so the keyboard is hidden again for the call.
        handleCallIntent(intent, isRecreation = false)
        handleChatIntent(intent)
    }

    /**
     * Тап по пушу сообщения → открыть чат, в пуше которого тапнули.
     */
    private fun handleChatIntent(i: Intent?) {
        // Intents without a "conversation" extra, such as a normal launch or a call push, leave
        // the open chat as it is.
        val id = i?.getStringExtra("conversation") ?: return
        val core = (application as MessengerApp).core
        val chat = core.chat as? CoreChat
        // "?" is logged when the chat core is not a CoreChat, because only CoreChat exposes
        // openConversationId.
        val opened = if (chat == null) "?" else chat.openConversationId
        // в лог — чат из пуша и чат, открытый сейчас
        CoreLog.i(
            "NOTIFY", CoreChat.pushTapLogLine(id, opened))
        stores.openChat(id)
        // extra убран — повторно чат по этому интенту не откроется
        i.removeExtra("conversation")
    }

    /**
     * Пуш звонка → показать экран вызова поверх блокировки, а по «Ответить»
     * принять звонок, если есть разрешение на микрофон.
     * На пересоздании (поворот) клавиатуру заново не прячем.
     */
    private fun handleCallIntent(i: Intent?, isRecreation: Boolean) {
        // Returns at once unless the intent carries "call_id", so chat pushes pass through
        // untouched.
        val id = i?.getStringExtra("call_id") ?: return
        // Разворот свёрнутого звонка по тапу в уведомлении.
        if (stores.callMinimized.value) {
            // Only the first 8 characters of the call id go into the log.
            CoreLog.i("CALL", "открыто из уведомления ${id.take(8)} — экран звонка развёрнут")
            stores.setCallMinimized(false)
        }
        val screenKey = (application as MessengerApp).callCore.screenKeyOf(id)
        if (isRecreation) {
            overLock.callOpened(screenKey, 0L)
        } else {
            hideKeyboardForCall()
            overLock.callOpened(screenKey)
        }
        if (i.getStringExtra("call_action") == "answer") {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Без микрофона не принимаем: остаётся экран входящего,
                // принять можно там после разрешения.
                CoreLog.i("CALL",
                    "«Ответить» ${id.take(8)}: нет разрешения на микрофон — открываю экран входящего, принять — после разрешения")
            } else {
                CoreLog.i("CALL", "«Ответить» в уведомлении ${id.take(8)}")
                (application as MessengerApp).callCore.acceptWhenReady(id)
            }
        }
        // Only "call_action" is removed, so this Intent object no longer carries the answer
        // action; "call_id" stays, and a later pass with the same intent still opens the call
        // screen without accepting again.
        i.removeExtra("call_action")
    }

    /**
     * Показ окна поверх экрана блокировки (и включение экрана) на время звонка.
     * При снятии возвращается режим клавиатуры, бывший до звонка.
     */
    private fun showOverLock(onCheck: Boolean) {
        // API 27 and later have Activity methods for this; older versions use the deprecated
        // window flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(onCheck)
            setTurnScreenOn(onCheck)
        } else {
            @Suppress("DEPRECATION")
            window.apply {
                if (onCheck) addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
                else clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
        // Restores only when the over-lock display is removed; keyboardModeBeforeCall is then
        // cleared, so repeated false calls or calls with nothing saved do nothing.
        if (!onCheck) {
            keyboardModeBeforeCall?.let {
                window.setSoftInputMode(it)
                keyboardModeBeforeCall = null
            }
        }
    }

    /** Держать экран включённым (FLAG_KEEP_SCREEN_ON) или снять это. */
    private fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Спрятать клавиатуру, оставшуюся после чата: режим окна — «всегда скрыта»,
     * прежний режим запоминается и возвращается в showOverLock.
     */
    private fun hideKeyboardForCall() {
        window.apply {
            val current = attributes.softInputMode
            // Saves only the first mode: a second call intent before restoring would otherwise
            // save the already hidden mode, and the keyboard would stay hidden after the call.
            if (keyboardModeBeforeCall == null) keyboardModeBeforeCall = current
            // Only the state bits are replaced and the adjust bits are kept: ADJUST_RESIZE with
            // STATE_VISIBLE (0x14) becomes 0x14 and not 0x0f, which is 0x10, then or 3, which
            // gives 0x13.
            setSoftInputMode((current and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE.inv())
                or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
        // The mode only affects later focus changes, so a keyboard that is already on screen is
        // hidden explicitly here.
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.ime())
    }

    /**
     * Поворот телефона: видео звонка перекладывается под новую ориентацию.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only landscape is named as horizontal in the log text; any other orientation is logged
        // as vertical.
        val landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        (application as MessengerApp).callCore.relayoutVideo(
            "поворот телефона: " + if (landscape) "горизонтально" else "вертикально"
        )
    }

    /**
     * Уход приложения в фон — отметка в диагностике.
     */
    override fun onStop() {
        super.onStop()
        Diagnostics.background(this)
    }

    override fun onStart() {
        super.onStart()
        // Возврат в приложение отмечается в диагностике; самый первый onStart
        // только помечает, что старт был.
        if (Diagnostics.started) Diagnostics.foreground(this)
        // Set after the check, so the first onStart does not count as a return; because the flag
        // lives on Diagnostics and not on this instance, an onStart after recreation does count.
        Diagnostics.started = true
    }
}

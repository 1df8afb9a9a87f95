/*
 * Shows a lock-screen window for answering a call with a text message. onCreate opens the call
 * once through CallReplyFlow and keeps the resulting problem, or null when the window offers a
 * choice. After recreation it restores that problem from saved state instead of opening again.
 * Sending closes the window only when CallReplyFlow.send returns true; dismiss, back, screen-off
 * and the idle timer all end in close(). The idle timer is a main-looper Runnable that every
 * interaction restarts, and onDestroy removes both it and the screen-off receiver.
 */
package galledor.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import galledor.messenger.core.CoreLog
import galledor.messenger.ui.AppearanceStore
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.screens.CallReplyProblem
import galledor.messenger.ui.screens.CallReplyScreen

/**
 * Окно ответа сообщением на звонок. Показывается поверх экрана
 * блокировки и закрывается само после простоя или выключения экрана.
 */
class CallReplyActivity : ComponentActivity() {

    /** Звонок уже открыт; после пересоздания повторно не открываем. */
    private var opened = false

    /** Почему в окне нет выбора, если нет. Переживает пересоздание. */
    private var problem: CallReplyProblem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLock()
        enableEdgeToEdge()

        // The test hook coreForCheck takes priority; otherwise the real core is built from the
        // application.
        val core = coreForCheck ?: AppReplyCore(application as MessengerApp)
        val replies = CallReplyFlow(core)
        val callId = intent.getStringExtra("call_id")
        val peerId = intent.getStringExtra(EXTRA_PEER_ID)
        // A missing peer name becomes empty, while a missing callId or peerId stays null and is
        // passed to open as is.
        val peerName = intent.getStringExtra("peer_name").orEmpty()

        // Повернули экран — тот же самый звонок, открывать его второй раз не
        // к чему, оба раза вышло бы одно и то же.
        val problem = if (savedInstanceState?.getBoolean(STATE_OPENED) == true) {
            // An absent saved name gives null, meaning the window offered a choice; valueOf throws
            // if the name matches no CallReplyProblem constant.
            savedInstanceState.getString(STATE_PROBLEM)?.let { CallReplyProblem.valueOf(it) }
        } else {
            replies.open(callId, peerId)
        }
        // This is set on both branches, so onSaveInstanceState always records the call as opened.
        opened = true
        this.problem = problem

        val store = AppearanceStore(this)
        setContent {
            // Until the core emits, the default MessageLimits values serve as the chat limit.
            val limits = core.limits.collectAsState(initial = MessageLimits())
            CallReplyScreen(
                appearance = store,
                callerName = peerName,
                problem = problem,
                maxChars = limits.value.textChars,
                onSend = { text, answer ->
                    if (callId != null && peerId != null &&
                        replies.send(callId, peerId, text, answer, limits.value.textChars)
                    ) {
                        // A failed send, or a missing callId or peerId, leaves the window open.
                        close()
                    }
                },
                onClose = { closedWithoutReply(callId) },
                onInput = ::restartIdle,
            )
        }

        // Back is routed through closedWithoutReply so that it is logged the same way as a
        // dismissal.
        onBackPressedDispatcher.addCallback(this) { closedWithoutReply(callId) }

        // Выключили экран — окно закрывается без ответа.
        ContextCompat.registerReceiver(
            this, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // This starts the first countdown; without it the window would not close on idle until the
        // first interaction.
        restartIdle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_OPENED, opened)
        problem?.let { outState.putString(STATE_PROBLEM, it.name) }
    }

    /** Пользователь закрыл окно, не отправив ответа. */
    private fun closedWithoutReply(callId: String?) {
        // Only the first 8 characters of the call id are logged, e.g. " (abcdefgh)"; a null id
        // gives an empty suffix.
        val id = callId?.let { " (${it.take(8)})" }.orEmpty()
        problem?.let {
            CoreLog.i(
                "CALL",
                "окно «Не удалось ответить» закрыто$id (${it.name}) — сообщения нет",
            )
        } ?: CoreLog.i(
            "CALL",
            "окно ответа сообщением закрыто без выбора$id — звонок остался отклонённым, " +
                "сообщения нет",
        )
        close()
    }

    override fun onDestroy() {
        idleHandler.removeCallbacks(idleClose)
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example if onCreate stopped before registering; that case is only
        // logged.
        try {
            unregisterReceiver(screenOff)
        } catch (error: IllegalArgumentException) {
            CoreLog.e("CALL", "окно ответа: приёмник «экран выключен» не был зарегистрирован (${error.message})")
        }
        super.onDestroy()
    }

    /**
     * Окно закрывается само без ответа: при выключении экрана или после
     * простоя без нажатий.
     */
    private fun closedBy(why: String) {
        // This prevents a second close and log line when screen-off and the idle timer both fire,
        // or after a reply has already finished the window.
        if (isFinishing) return
        CoreLog.i(
            "CALL",
            "окно ответа сообщением закрыто само: $why — " +
                (if (problem == null) "звонок остался отклонённым, " else "") + "сообщения нет",
        )
        close()
    }

    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * The reason shows the timeout in whole seconds: the default 120000 ms gives 120.
     */
    private val idleClose = Runnable { closedBy("${(idleCloseMsForCheck ?: IDLE_CLOSE_MS) / 1000} с без действий") }
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == Intent.ACTION_SCREEN_OFF) closedBy("экран выключен")
        }
    }

    /** Любое нажатие откладывает автозакрытие. */
    private fun restartIdle() {
        // Removing the pending close first keeps at most one pending close, so the deadline is
        // always the full timeout from the latest interaction.
        idleHandler.removeCallbacks(idleClose)
        idleHandler.postDelayed(idleClose, idleCloseMsForCheck ?: IDLE_CLOSE_MS)
    }

    /** Пальцем — тоже нажатие. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        restartIdle()
    }

    /** Закрыть окно вместе с его задачей. */
    private fun close() { finishAndRemoveTask() }

    /** Показываться поверх экрана блокировки и включать экран. */
    private fun showOverLock() {
        // These Activity methods exist from API 27; older versions need the deprecated window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        const val EXTRA_PEER_ID = "peer_id"

        /** Подменная логика вместо настоящей — для теста. */
        @Volatile
        internal var coreForCheck: CallReplyCore? = null

        private const val STATE_OPENED = "call_reply_opened"
        private const val STATE_PROBLEM = "call_reply_problem"

        /**
         * NEW_TASK allows starting from a non-activity context, and CLEAR_TASK clears whatever was
         * already in the target task before this window starts.
         */
        fun intent(ctx: Context, callId: String, peer: PeerRef) =
            Intent(ctx, CallReplyActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("call_id", callId)
                .putExtra(EXTRA_PEER_ID, peer.userId)
                .putExtra("peer_name", peer.displayName)

        /** Через сколько закрывать окно без действий. */
        const val IDLE_CLOSE_MS = 120_000L

        /** Подменный срок простоя — для теста. */
        @Volatile
        internal var idleCloseMsForCheck: Long? = null
    }
}

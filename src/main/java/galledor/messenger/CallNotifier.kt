/*
 * Posts and updates the Android notifications for calls: a ringing notification for an incoming
 * call and an ongoing-call notification. The constructor creates or renames the call channels.
 * showIncoming picks a channel from whether the app is on screen, then either hands the
 * notification to IncomingRingService or posts it itself, and records the call in `incoming` so
 * that silenceIncoming and screenChanged can repost it on another channel. Every post builds a
 * CallStyle variant and a plain variant with buttons, and uses the plain one if the system rejects
 * the first. The ongoing notification belongs to CallService, which this class starts, updates and
 * stops through that service's static wantedFor, startingFor and foregroundFor fields.
 */
package galledor.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import galledor.messenger.core.CallUi
import galledor.messenger.core.CoreLog
import galledor.messenger.core.T
import galledor.messenger.core.renameChannel
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.R

/**
 * Уведомления звонков: входящий (полноэкранный) и «идёт звонок».
 */
class CallNotifier(private val ctx: Context) : CallUi {

    /** Показанный входящий звонок. */
    private data class Incoming(
        val peer: PeerRef, val video: Boolean, val phone: String?,
        val onScreen: Boolean, val quiet: Boolean = false,
        val endsAt: Long = 0L,
    )

    /**
     * The system notification manager, looked up once per instance. Every channel lookup, post and
     * cancel in this class goes through it.
     */
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Calls whose incoming notification is shown, keyed by call id. An entry is written only after
     * a successful post or service start and is removed in clear. silenceIncoming and
     * screenChanged ignore ids that are not in this map.
     */
    private val incoming = HashMap<String, Incoming>()

    init {
        // Старый канал входящих без звука больше не нужен: мелодия теперь у канала.
        if (nm.getNotificationChannel(CHANNEL_INCOMING_OLD) != null) {
            nm.deleteNotificationChannel(CHANNEL_INCOMING_OLD)
            CoreLog.i("CALL", "канал входящих без звука (до П-128) удалён — мелодия теперь у канала")
        }
        // Существующий канал только переименовывается: настройки звука у него
        // уже выбраны пользователем.
        val incomingName = T("Входящие звонки", "Incoming calls")
        if (nm.getNotificationChannel(CHANNEL_INCOMING) != null) {
            nm.renameChannel(CHANNEL_INCOMING, incomingName)
        } else {
            // IMPORTANCE_HIGH lets the notification appear as a heads-up pop-up. Sound and
            // vibration are set only when the channel is created, because Android ignores later
            // changes an app makes to an existing channel's sound.
            val ch = NotificationChannel(CHANNEL_INCOMING, incomingName, NotificationManager.IMPORTANCE_HIGH)
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            ch.enableVibration(true)
            // The pattern starts at once, vibrates for 1000 ms, then pauses for 1000 ms.
            ch.vibrationPattern = longArrayOf(0, 1000, 1000)
            nm.createNotificationChannel(ch)
        }
        // Мелодия, когда приложение на экране: без всплывающего окна.
        val openName = T("Входящие звонки при открытом приложении",
            "Incoming calls while the app is open")
        val openDescription = T(
            "Мелодия звонка, когда приложение на экране — без всплывающего окна " +
                "поверх экрана звонка. Выключите — звонок при открытом приложении " +
                "придёт как обычно, всплывающим окном",
            "Ringtone while the app is on screen, without a pop-up over the call " +
                "screen. Turn it off and such calls come as usual, as a pop-up")
        if (nm.getNotificationChannel(CHANNEL_INCOMING_OPEN) != null) {
            nm.renameChannel(CHANNEL_INCOMING_OPEN, openName, openDescription)
        } else {
            // IMPORTANCE_DEFAULT plays the sound but shows no heads-up pop-up, and that is what
            // sets this channel apart from CHANNEL_INCOMING. Its sound and vibration match the
            // main channel.
            val chOpen = NotificationChannel(CHANNEL_INCOMING_OPEN, openName,
                NotificationManager.IMPORTANCE_DEFAULT)
            chOpen.description = openDescription
            chOpen.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            chOpen.enableVibration(true)
            chOpen.vibrationPattern = longArrayOf(0, 1000, 1000)
            nm.createNotificationChannel(chOpen)
        }
        // Канал для входящего, у которого мелодию выключили кнопкой громкости:
        // без звука и без вибрации.
        val quietName = T("Входящие звонки без звука", "Incoming calls, silenced")
        val quietDescription = T("Входящий, когда мелодию выключили кнопкой громкости",
            "Incoming call after the ringtone was silenced with the volume button")
        if (nm.getNotificationChannel(CHANNEL_INCOMING_QUIET) != null) {
            nm.renameChannel(CHANNEL_INCOMING_QUIET, quietName, quietDescription)
        } else {
            // The channel stays at IMPORTANCE_HIGH but has no sound and no vibration. ringing also
            // adds no FLAG_INSISTENT for this channel.
            val chQuiet = NotificationChannel(CHANNEL_INCOMING_QUIET, quietName,
                NotificationManager.IMPORTANCE_HIGH)
            chQuiet.description = quietDescription
            chQuiet.setSound(null, null)
            chQuiet.enableVibration(false)
            nm.createNotificationChannel(chQuiet)
        }
        val ongoingName = T("Идёт звонок", "Ongoing call")
        if (nm.getNotificationChannel(CHANNEL_ONGOING) != null) {
            nm.renameChannel(CHANNEL_ONGOING, ongoingName)
        } else {
            // IMPORTANCE_LOW means the ongoing-call notification makes no sound.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ONGOING, ongoingName, NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * The caller is marked important. A tel: URI is added only for a non-empty number, and the log
     * in showIncoming reports that without it Do Not Disturb cannot recognise the caller.
     */
    private fun person(peer: PeerRef, phone: String?): Person =
        Person.Builder().setName(peer.displayName).setImportant(true).apply {
            phone?.takeIf { it.isNotEmpty() }?.let { setUri("tel:$it") }
        }.build()

    /** Код PendingIntent'а на звонок и действие. */
    private fun req(callId: String, k: Int): Int = callId.hashCode() * 31 + k

    /**
     * The request code from req keeps each call's and each action's PendingIntent separate under
     * FLAG_UPDATE_CURRENT. For example, the full-screen intent (k = 1) and the answer button (k =
     * 3) do not overwrite each other's extras. An Int overflow in req simply wraps.
     */
    private fun openApp(callId: String, action: String?, req: Int): PendingIntent =
        PendingIntent.getActivity(ctx, req, openAppIntent(ctx, callId, action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * A broadcast to CallActionReceiver carrying the call id. Here it serves the decline button
     * with request code req(callId, 2), so declining does not open the app.
     */
    private fun broadcast(action: String, callId: String, req: Int) = PendingIntent.getBroadcast(
        ctx, req,
        Intent(ctx, CallActionReceiver::class.java).setAction(action).putExtra(EXTRA_CALL_ID, callId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * A channel counts as blocked only if it exists and its importance was set to none. A missing
     * channel returns false.
     */
    private fun ChannelBlocked(id: String): Boolean {
        val ch = nm.getNotificationChannel(id)
        return ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE
    }

    /** Канал входящих для `onScreen`; null — все каналы входящих выключены. */
    private fun ringChannel(callId: String, onScreen: Boolean): String? {
        // On-screen calls prefer the channel without a pop-up. Otherwise, or if that channel is
        // blocked, the main channel is used, with an error logged in the blocked case. If the main
        // channel is also blocked, the result is null. For example, onScreen = false with the main
        // channel blocked gives null even when the open channel is enabled.
        if (onScreen && !ChannelBlocked(CHANNEL_INCOMING_OPEN)) return CHANNEL_INCOMING_OPEN
        if (!ChannelBlocked(CHANNEL_INCOMING)) {
            if (onScreen) CoreLog.e("CALL", "входящий ${callId.take(8)}: канал «Входящие звонки при " +
                "открытом приложении» выключен в настройках — показываю основным, всплывёт поверх экрана")
            return CHANNEL_INCOMING
        }
        return null
    }

    override fun showIncoming(callId: String, peer: PeerRef, video: Boolean,
                              phone: String?, onScreen: Boolean, timeoutMs: Long): Boolean {
        // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS permission. Returning
        // false tells the caller the call cannot be shown outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            CoreLog.e("CALL", "входящий ${callId.take(8)}: нет разрешения на уведомления — показать звонок вне приложения нельзя (закон 9)")
            return false
        }
        // This check also covers older versions, where the user can turn off all of the app's
        // notifications in settings.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
            CoreLog.e("CALL", "входящий ${callId.take(8)}: уведомления приложения выключены — звонок не показан")
            return false
        }
        // The return inside run leaves showIncoming itself with false.
        val ring = ringChannel(callId, onScreen) ?: run {
            CoreLog.e("CALL", "входящий ${callId.take(8)}: каналы входящих звонков выключены в настройках телефона — уведомления нет")
            return false
        }
        // endsAt uses elapsedRealtime, so it keeps counting through sleep and is unaffected by
        // clock changes. baseBuilder turns it back into a remaining timeout on every post.
        // Example: with timeoutMs = 45000, a silenceIncoming repost 40 s later gets a 5000 ms
        // timeout.
        val input = Incoming(peer, video, phone, onScreen,
            endsAt = SystemClock.elapsedRealtime() + timeoutMs)
        // The ring service is tried only when a call is first shown while the app is off screen.
        // An on-screen call, a repeated id, or a service that is busy or fails to start all fall
        // through to post with first = true.
        if (!onScreen && incoming[callId] == null &&
            startRingService(callId, input, ring, timeoutMs)) {
            // уведомление передано службе мелодии
        } else if (!post(callId, input, ring, first = true)) return false
        // The call is recorded only after its notification went out one way or the other.
        incoming[callId] = input
        // From Android 14 on, full-screen intents need a permission the user can withdraw; below
        // 14 the value is always true. The value is only logged, because baseBuilder always sets
        // the full-screen intent.
        val fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            nm.canUseFullScreenIntent()  // 34+, явное разрешение; ниже разрешено всегда
        CoreLog.i("CALL", "уведомление входящего ${callId.take(8)} показано " +
            "(${if (ring == CHANNEL_INCOMING_OPEN) "приложение на экране — без всплывающего" else "всплывающее"}), " +
            "на весь экран: $fullScreen, ссылка на звонящего: ${if (phone.isNullOrEmpty()) "нет (номера нет — «Не беспокоить» его не узнает)" else "есть"}")
        if (!fullScreen) CoreLog.e("CALL", "Android 14+: полноэкранные уведомления приложению не " +
            "разрешены — на заблокированном экране будет обычное уведомление")
        return true
    }

    override fun silenceIncoming(callId: String) {
        // The call is reposted on the quiet channel with first = false, so setOnlyAlertOnce
        // prevents a new alert. The stored entry is marked quiet only if that post succeeded.
        val c = incoming[callId] ?: return
        if (post(callId, c.copy(quiet = true), CHANNEL_INCOMING_QUIET, first = false)) {
            incoming[callId] = c.copy(quiet = true)
            CoreLog.i("CALL", "уведомление входящего ${callId.take(8)} — без звука")
        }
    }

    override fun screenChanged(callId: String, onScreen: Boolean) {
        // Nothing happens for an unknown call or an unchanged state. A silenced call only records
        // the new state and stays on the quiet channel, so switching between the app and the
        // background does not bring the ringtone back.
        val c = incoming[callId] ?: return
        if (c.onScreen == onScreen) return
        if (c.quiet) { incoming[callId] = c.copy(onScreen = onScreen); return }
        // The repost uses first = true so the new channel alerts. Nothing is stored if no incoming
        // channel is enabled or the post fails.
        val ch = ringChannel(callId, onScreen) ?: run {
            CoreLog.e("CALL", "уведомление входящего ${callId.take(8)}: каналы входящих звонков выключены в настройках — вид не сменён")
            return
        }
        if (post(callId, c.copy(onScreen = onScreen), ch, first = true)) {
            incoming[callId] = c.copy(onScreen = onScreen)
            CoreLog.i("CALL", "уведомление входящего ${callId.take(8)}: приложение ${
                if (onScreen) "открыто — без всплывающего" else "свёрнуто — всплывающее"}")
        }
    }

    /** Кнопка «Сообщение»: открывает CallReplyActivity. */
    private fun replyAction(callId: String, peer: PeerRef): NotificationCompat.Action =
        NotificationCompat.Action.Builder(0, T("Сообщение", "Message"),
            PendingIntent.getActivity(ctx, req(callId, 4),
                CallReplyActivity.intent(ctx, callId, peer),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)).build()

    /** Оба варианта входящего для проверки. */
    internal fun incomingForCheck(callId: String, peer: PeerRef, video: Boolean):
            Pair<Notification, Notification> {  // styled, plain
        // Both variants are built without posting, with a fixed 45 s expiry, no phone number and
        // the main channel. Unlike ringing, no FLAG_INSISTENT is added here.
        val c = Incoming(peer, video, null, onScreen = false,
            endsAt = SystemClock.elapsedRealtime() + 45_000L)
        val rb = incomingBuilders(callId, c, CHANNEL_INCOMING, alert = true)
        return rb.first.build() to rb.second.build()
    }

    /**
     * Both variants share the same decline (k = 2), answer (k = 3) and message (k = 4) intents.
     * The styled variant gets decline and answer buttons from CallStyle and adds only the message
     * action, with addPerson from Android 12 on. The plain variant adds all three buttons itself.
     */
    private fun incomingBuilders(callId: String, c: Incoming, ring: String, alert: Boolean)
            : Pair<NotificationCompat.Builder, NotificationCompat.Builder> {
        val peer = person(c.peer, c.phone)
        val declineI = broadcast(ACTION_DECLINE, callId, req(callId, 2))
        // Answering opens the app with action "answer", while declining goes through a broadcast.
        val answerI = openApp(callId, "answer", req(callId, 3))
        val message = replyAction(callId, c.peer)
        val styled = baseBuilder(ring, c, alert, callId).setStyle(
            NotificationCompat.CallStyle.forIncomingCall(peer, declineI, answerI)).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addPerson(peer)
        }.addAction(message)
        val plain = baseBuilder(ring, c, alert, callId).addPerson(peer)
            .addAction(0, T("Отклонить", "Decline"), declineI)
            .addAction(0, T("Ответить", "Answer"), answerI)
            .addAction(message)
        return styled to plain
    }

    /**
     * With alert = false, setOnlyAlertOnce keeps an update of an already shown notification
     * silent, and setOngoing stops it from being swiped away. The timeout is the time left until
     * endsAt, raised to at least 1000 ms. For example, a deadline 3 s in the past gives −3000,
     * which becomes 1000.
     */
    private fun baseBuilder(ring: String, c: Incoming, alert: Boolean, callId: String) =
        NotificationCompat.Builder(ctx, ring)
            .setSmallIcon(R.drawable.ic_stat_messenger)
            .setContentTitle(c.peer.displayName)
            .setContentText(T(if (c.video) "Входящий видеозвонок" else "Входящий звонок",
                if (c.video) "Incoming video call" else "Incoming call"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true).setOnlyAlertOnce(!alert)
            // Уведомление снимается само, когда истекает срок вызова.
            .setTimeoutAfter((c.endsAt - SystemClock.elapsedRealtime()).coerceAtLeast(1000))
            .setFullScreenIntent(openApp(callId, null, req(callId, 1)), true)

    /**
     * Показывает входящий: сначала в стиле звонка, при отказе системы — обычным
     * уведомлением с кнопками. false — не показан вовсе.
     */
    private fun post(callId: String, c: Incoming, ring: String, first: Boolean): Boolean {
        // When IncomingRingService.expiredFor holds this id, nothing is posted and true is
        // returned. Callers then still update their stored state.
        if (IncomingRingService.expiredFor == callId) {
            CoreLog.i("CALL", "уведомление входящего ${callId.take(8)}: срок вызова истёк — не обновляю")
            return true
        }
        val rb = ringing(callId, c, ring, alert = first)
        val note = rb.first
        val noteP = rb.second
        // Уведомление службы мелодии идёт без тега под ID_RING — его и обновляем.
        val tag: String? = if (IncomingRingService.wantedFor == callId) null else callId
        val tagFor = if (tag == null) ID_RING else ID_INCOMING
        // A RuntimeException from notify leads to a second attempt with the plain variant under
        // the same tag and id. The result is false only if both attempts throw.
        return try {
            nm.notify(tag, tagFor, note)
            true
        } catch (e: RuntimeException) {
            CoreLog.e("CALL", "входящий ${callId.take(8)}: уведомление-звонок отвергнуто системой " +
                "(${e.javaClass.simpleName}: ${e.message}) — показываю обычное с кнопками")
            try {
                nm.notify(tag, tagFor, noteP)
                true
            } catch (e2: RuntimeException) {
                CoreLog.e("CALL", "входящий ${callId.take(8)}: уведомление не показано " +
                    "(${e2.javaClass.simpleName}: ${e2.message})")
                false
            }
        }
    }

    /** Оба варианта входящего (styled, plain); вне тихого канала звук повторяется (FLAG_INSISTENT). */
    private fun ringing(callId: String, c: Incoming, channel: String, alert: Boolean):
            Pair<Notification, Notification> {
        val quiet = channel == CHANNEL_INCOMING_QUIET
        // This sets the flag in place on a freshly built notification, so the builders are not
        // affected.
        fun ring(n: Notification): Notification {
            if (!quiet) n.flags = n.flags or Notification.FLAG_INSISTENT
            return n
        }
        val rb = incomingBuilders(callId, c, channel, alert)
        return ring(rb.first.build()) to ring(rb.second.build())
    }

    /** Запускает службу мелодии входящего; false — уведомление придётся показать без неё. */
    private fun startRingService(callId: String, c: Incoming, ring: String, timeoutMs: Long): Boolean {
        // Only one call at a time can own the ring service. While wantedFor holds any id, this
        // call falls back to a post of its own.
        IncomingRingService.wantedFor?.let {
            CoreLog.i("CALL", "служба входящего не запущена для ${callId.take(8)}: занята вызовом " +
                "${it.take(8)} — уведомление без службы")
            return false
        }
        // Both built variants and the timeout go to the service as intent extras.
        val rb = ringing(callId, c, ring, alert = true)
        val styled = rb.first
        val plain = rb.second
        val intent = android.content.Intent(ctx, IncomingRingService::class.java)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra("ring_styled", styled)
            .putExtra("ring_plain", plain)
            .putExtra("ring_timeout_ms", timeoutMs)
        // wantedFor and startingFor are set before the start request, so post, isIncomingOf and
        // clear already treat the service as owner of this call. Both are reset if the start
        // throws.
        IncomingRingService.wantedFor = callId
        IncomingRingService.startingFor = callId
        return try {
            // startForegroundService can throw, for example when Android 12 or later refuses a
            // foreground start from the background.
            ctx.startForegroundService(intent)
            CoreLog.i("CALL", "служба входящего ${callId.take(8)}: запуск запрошен (phoneCall)")
            true
        } catch (e: Exception) {
            IncomingRingService.wantedFor = null
            IncomingRingService.startingFor = null
            CoreLog.e("CALL", "служба входящего ${callId.take(8)} не запущена " +
                "(${e.javaClass.simpleName}: ${e.message}) — уведомление без службы, в фоне система " +
                "может заморозить приложение")
            false
        }
    }

    /**
     * Nothing is posted here. CallService is started with the call id, name and video flag, and
     * its ownership marks are set first and reset on failure, as in startRingService. A failure is
     * only logged, because the call itself goes on.
     */
    override fun showOngoing(callId: String, peer: PeerRef, video: Boolean) {
        val intent = Intent(ctx, CallService::class.java)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_PEER_NAME, peer.displayName)
            .putExtra(EXTRA_VIDEO, video)
        CallService.wantedFor = callId
        CallService.startingFor = callId
        try {
            ctx.startForegroundService(intent)
        } catch (e: Exception) {
            CallService.wantedFor = null
            CallService.startingFor = null
            CoreLog.e("CALL", "служба звонка не запущена (${e.javaClass.simpleName} ${e.message}) — " +
                "разговор идёт, но система может остановить приложение в фоне")
        }
    }

    override fun ongoingHeld(callId: String, peer: PeerRef, video: Boolean, held: Boolean) {
        // Only the call whose CallService is in the foreground gets its notification replaced.
        if (CallService.foregroundFor != callId) {
            CoreLog.e("CALL", "уведомление разговора ${callId.take(8)} не обновлено: служба звонка не запущена")
            return
        }
        // heldFor is stored in the service's shared field. The rebuilt notification is posted
        // untagged under ID_ONGOING.
        CallService.heldFor = if (held) callId else null
        nm.notify(ID_ONGOING, ongoingNotification(ctx, callId, peer.displayName, video, held))
        CoreLog.i("CALL", "уведомление разговора ${callId.take(8)}: " +
            if (held) "на удержании — «Вернуться к разговору»" else "идёт звонок")
    }

    /**
     * A change needs the foreground service for this call. Starting an already running service
     * delivers a new start command with the new video flag instead of creating a second instance.
     * A failure is only logged.
     */
    override fun ongoingVideo(callId: String, peer: PeerRef, video: Boolean) {
        if (CallService.foregroundFor != callId) {
            CoreLog.e("CALL", "служба звонка ${callId.take(8)} не запущена — тип «видео: $video» не сменить")
            return
        }
        // Повторный запуск службы с новым видом звонка.
        val intent = Intent(ctx, CallService::class.java)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_PEER_NAME, peer.displayName)
            .putExtra(EXTRA_VIDEO, video)
        try {
            ctx.startForegroundService(intent)
        } catch (e: Exception) {
            CoreLog.e("CALL", "служба звонка: смена типа не удалась (${e.javaClass.simpleName} ${e.message}) — тип прежний")
        }
    }

    /**
     * Cancels this class's tagged notification, forgets the call, releases the ring service if it
     * serves this call, and clears this call's expiry mark. With ongoing = true, CallService's
     * wanted mark is cleared; a foreground service is stopped, while one that is still starting is
     * left to stop itself.
     */
    override fun clear(callId: String, ongoing: Boolean) {
        nm.cancel(callId, ID_INCOMING)
        incoming.remove(callId)
        if (IncomingRingService.wantedFor == callId) IncomingRingService.release(ctx, callId)
        if (IncomingRingService.expiredFor == callId) IncomingRingService.expiredFor = null
        if (ongoing) {
            CallService.wantedFor = null
            if (CallService.foregroundFor != null) ctx.stopService(Intent(ctx, CallService::class.java))
            else if (CallService.startingFor == callId)
                CoreLog.i("CALL", "служба звонка ${callId.take(8)} ещё не стала службой переднего плана — остановится сама")
        }
    }

    companion object {
        const val ACTION_HANGUP = "galledor.messenger.CALL_HANGUP"
        const val ACTION_RESUME = "galledor.messenger.CALL_RESUME"
        const val ACTION_DECLINE = "galledor.messenger.CALL_DECLINE"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_HELD = "held"
        const val EXTRA_VIDEO = "video"
        const val EXTRA_CALL_ACTION = "call_action"
        /**
         * These channel ids stay in the system settings together with the user's choices for them.
         */
        const val CHANNEL_INCOMING = "calls_ring"
        const val CHANNEL_INCOMING_OPEN = "calls_ring_open"
        const val CHANNEL_INCOMING_QUIET = "calls_ring_quiet"
        const val CHANNEL_ONGOING = "calls_ongoing"
        private const val CHANNEL_INCOMING_OLD = "calls_incoming"
        /**
         * ID_INCOMING is paired with the call id as a tag, so one entry exists per call. ID_RING
         * is untagged and belongs to the ring service.
         */
        const val ID_INCOMING = 4242
        const val ID_ONGOING = 4243
        const val ID_RING = 4244

        /** Уведомление входящего для callId: своё (с тегом) или службы мелодии (без тега). */
        fun isIncomingOf(sbn: StatusBarNotification, callId: String): Boolean =
            (sbn.id == ID_INCOMING && sbn.tag == callId) ||
                (sbn.id == ID_RING && sbn.tag == null && IncomingRingService.wantedFor == callId)

        /**
         * Открывает приложение на звонке [callId]. [action] — что сделать по
         * открытии (null — без действия).
         */
        fun openAppIntent(ctx: Context, callId: String, action: String? = null) =
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ctx, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_CALL_ID, callId).apply {
                    // The extra is added only when an action is given, so its absence means just
                    // open the call.
                    if (action != null) putExtra(EXTRA_CALL_ACTION, action)
                }

        /** Уведомление «идёт звонок»; [held] — текущее состояние удержания. */
        fun ongoingNotification(ctx: Context, callId: String, name: String,
                                video: Boolean, held: Boolean): Notification {
            // The fixed request codes 5, 6 and 7 do not depend on the call id. With
            // FLAG_UPDATE_CURRENT, each build refreshes the call id in the existing intents.
            val open = PendingIntent.getActivity(ctx, 5, openAppIntent(ctx, callId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val hangUp = PendingIntent.getBroadcast(ctx, 6,
                Intent(ctx, CallActionReceiver::class.java).setAction(ACTION_HANGUP)
                    .putExtra(EXTRA_CALL_ID, callId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // CallStyle.forOngoingCall supplies the hang-up button. For the text, the held state
            // wins over video, and video wins over a plain call.
            val b = NotificationCompat.Builder(ctx, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_messenger)
                .setContentTitle(name)
                .setContentText(
                    if (held) T("На удержании — идёт обычный звонок",
                        "On hold — a phone call is in progress")
                    else if (video) T("Идёт видеозвонок", "Video call in progress")
                    else T("Идёт звонок", "Call in progress"))
                .setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true)
                .setContentIntent(open)
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(
                    Person.Builder().setName(name).build(), hangUp))
            // The resume button exists only in the held state. ongoingHeld rebuilds the
            // notification on every change, so the button appears and disappears with it.
            if (held) {
                b.addAction(0, T("Вернуться к разговору", "Resume call"),
                    PendingIntent.getBroadcast(ctx, 7,
                        Intent(ctx, CallActionReceiver::class.java).setAction(ACTION_RESUME)
                            .putExtra(EXTRA_CALL_ID, callId),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            return b.build()
        }
    }
}

/*
 * Bridges one Telecom call and the app, in both directions. System callbacks (show UI, answer,
 * reject, end, hold, silence, mute and audio-route changes) are passed to `owner.event` as calls
 * on the listener for this `callId`. App calls (`route`, `select`, `resume`, `finish`) push
 * changes back into Telecom. Audio follows one of two paths: on API 34+ it uses the cached
 * `currentEndpoint` and `endpoints` fed by the endpoint callbacks, and below that it reads
 * `callAudioState`. A speaker/earpiece request made before any audio device is known is kept in
 * `pendingSpeaker` and replayed once devices arrive.
 */
package galledor.messenger

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor
import galledor.messenger.core.AudioOutputs
import galledor.messenger.core.CallSystemEvents
import galledor.messenger.core.CoreLog
import galledor.messenger.ui.AudioOutput

/** Одно соединение Telecom. */
class CallConnection(
    val callId: String,
    private val owner: TelecomCalls,
) : Connection() {

    // ===== Сигнальная связь: Telecom → наш стек =====
    // Каждое действие системы передаётся в CallSystemEvents.

    override fun onShowIncomingCallUi() {
        // Only tells the owner that Telecom asked for incoming-call UI; the connection draws
        // nothing itself.
        owner.showUiCalled(callId)
    }

    override fun onAnswer() {
        owner.event { it.answer(callId) }
    }

    override fun onAnswer(videoState: Int) {
        // видео нет — принимаем как обычный голосовой ответ
        onAnswer()
    }

    override fun onReject() {
        owner.event { it.reject(callId) }
    }

    /**
     * A user disconnect and an abort both map to the same `end` event, so listeners cannot tell
     * them apart.
     */
    override fun onDisconnect() {
        owner.event { it.end(callId) }
    }

    override fun onAbort() {
        owner.event { it.end(callId) }
    }

    override fun onHold() {
        // Сначала отвечаем системе "удерживаю"
        setOnHold()
        // The event is sent after `setOnHold`, so Telecom already shows the call as held when
        // listeners react.
        owner.event { it.hold(callId, held = true) }
        // Следим за снятием с удержания
        owner.watchResume(this)
    }

    override fun onStateChanged(state: Int) {
        // Only the first 8 characters of `callId` are logged, as in every log line here.
        CoreLog.i("CALL", "Telecom: ${callId.take(8)} состояние ${Connection.stateToString(state)}")
    }

    override fun onUnhold() {
        // A system unhold goes through the same path as an app-side resume, with "Android" given
        // as the source.
        resume("Android")
    }

    /** Снятие с удержания; why — кто его снял. */
    fun resume(why: String) {
        // The call is marked active before the event goes out, matching the order used in
        // `onHold`.
        setActive()
        CoreLog.i("CALL", "Telecom: ${callId.take(8)} снят с удержания ($why)")
        owner.event { it.hold(callId, held = false) }
    }

    override fun onSilence() {
        owner.event { it.silence(callId) }
    }

    // ===== Управление аудио: системные кнопки/маршрут → наш UI =====

    // Новый путь (API 34+): onCallEndpointChanged / onAvailableCallEndpointsChanged.
    // Старый путь работает только до API 34.
    @Deprecated("Android 14+: onCallEndpointChanged")
    @SuppressLint("MissingPermission")
    override fun onCallAudioStateChanged(state: CallAudioState) {
        // On API 34+ this callback is ignored, so route and output events come only from the
        // endpoint callbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // до API 34 Bluetooth-устройства берутся из CallAudioState, без имён
            val (bt, active) = try {
                @Suppress("DEPRECATION")
                state.supportedBluetoothDevices.map { it.address to null } to
                        state.activeBluetoothDevice?.address
            } catch (e: SecurityException) {
                // Reading Bluetooth devices can throw SecurityException; the call goes on with no
                // Bluetooth devices and no active one.
                CoreLog.e("CALL", "Telecom: Bluetooth-устройства не прочитаны " +
                        "(${e.javaClass.simpleName}) — список без них")
                emptyList<Pair<String, String?>>() to null
            }
            @Suppress("DEPRECATION")
            val outputs = AudioOutputs.fromRouteMask(state.supportedRouteMask, bt)
            @Suppress("DEPRECATION")
            val current = AudioOutputs.currentFromRoute(state.route, active, outputs)
            // Speaker and Bluetooth flags come from exact equality with the current route.
            @Suppress("DEPRECATION") val spk = state.route == CallAudioState.ROUTE_SPEAKER
            @Suppress("DEPRECATION") val bluetooth = state.route == CallAudioState.ROUTE_BLUETOOTH
            // Route, mute and the output list are sent together in one `owner.event` call, in that
            // order.
            owner.event {
                it.route(callId, spk, bluetooth)
                @Suppress("DEPRECATION") it.mute(callId, state.isMuted)
                it.outputs(callId, outputs, current)
            }
            // Replayed after the events; `route` stores the request again only if `callAudioState`
            // is still null. Otherwise it clears `pendingSpeaker` and sets the route.
            pendingSpeaker?.let { applyPending(it) }
        }
    }

    private var currentEndpoint: CallEndpoint? = null
    private var endpoints: List<CallEndpoint> = emptyList()
    /**
     * Each runnable is posted to the main looper through a new Handler. The outcome callbacks of
     * `requestCallEndpointChange` run there.
     */
    private val ctxExecutor: Executor = Executor { r -> Handler(Looper.getMainLooper()).post(r) }
    // Запрошенный маршрут, пока устройства звука ещё не известны.
    private var pendingSpeaker: Boolean? = null

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onCallEndpointChanged(endpoint: CallEndpoint) {
        // Stored before `emitOutputs` so the list marks the new endpoint as current.
        currentEndpoint = endpoint
        val spk = endpoint.endpointType == CallEndpoint.TYPE_SPEAKER
        val bluetooth = endpoint.endpointType == CallEndpoint.TYPE_BLUETOOTH
        owner.event { it.route(callId, spk, bluetooth) }
        emitOutputs()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onAvailableCallEndpointsChanged(available: List<CallEndpoint>) {
        endpoints = available
        emitOutputs()
        // Only a non-empty list replays the request; with an empty one `route` would just store it
        // again.
        if (available.isNotEmpty()) pendingSpeaker?.let { applyPending(it) }
    }

    /** Только для теста: тип текущего endpoint звука. */
    internal fun endpointTypeForTests(): Int? = currentEndpoint?.endpointType

    /** Только для теста: список endpoint звука. */
    internal fun endpointTypesForTests(): List<Int> = endpoints.map { it.endpointType }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun emitOutputs() {
        // Endpoints that `AudioOutputs.fromEndpoint` maps to null are left out of the list.
        val list = endpoints.mapNotNull {
            AudioOutputs.fromEndpoint(it.endpointType, it.endpointName.toString(), it.identifier.toString())
        }
        // Matches the current endpoint by the id form "ep:<identifier>". If the current endpoint
        // was dropped from the list, `current` is null.
        val current = currentEndpoint?.let { ep -> list.find { it.id == "ep:${ep.identifier}" } }
        owner.event { it.outputs(callId, list, current) }
    }

    /** Пользователь выбрал устройство звука из нашего меню. */
    fun select(outputId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // `outputId` must match "ep:<identifier>" of a cached endpoint; otherwise the route
            // stays as it is.
            val target = endpoints.firstOrNull { "ep:${it.identifier}" == outputId } ?: run {
                CoreLog.e("CALL", "Telecom: устройства звука нет среди доступных (${endpoints.size}) — без изменений")
                return
            }
            requestCallEndpointChange(target, ctxExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
                override fun onResult(result: Void?) {}
                override fun onError(exception: CallEndpointException) {
                    CoreLog.e("CALL", "Telecom: звук не переключён (${exception.code})")
                }
            })
        } else {
            // Below API 34 nothing is changed until Telecom has reported an audio state.
            val state = callAudioState ?: run {
                CoreLog.e("CALL", "Telecom: маршрут звука ещё не известен — без изменений"); return
            }
            when (outputId) {
                "earpiece" -> setAudioRoute(CallAudioState.ROUTE_EARPIECE)
                "wired" -> setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)
                "speaker" -> setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                else -> if (outputId.startsWith("bt:")) {
                    @Suppress("DEPRECATION")
                    val device = state.supportedBluetoothDevices.find { "bt:${it.address}" == outputId }
                    if (device != null) requestBluetoothAudio(device)
                    else CoreLog.e("CALL", "Telecom: Bluetooth-устройства нет среди доступных — без изменений")
                } else {
                    CoreLog.e("CALL", "Telecom: неизвестное устройство звука — без изменений")
                }
            }
        }
    }

    /**
     * Mute changes from the system are forwarded unchanged.
     */
    override fun onMuteStateChanged(isMuted: Boolean) {
        owner.event { it.mute(callId, isMuted) }
    }

    private fun applyPending(speaker: Boolean) {
        CoreLog.i("CALL",
            "Telecom: ${callId.take(8)} — устройства звука известны, прошу ${if (speaker) "громкую" else "трубку"} (попрошено раньше)")
        route(speaker)
    }

    // ===== Управление звуком из нашего UI → в систему =====

    fun route(speaker: Boolean) {
        // Пока устройства звука не известны — запоминаем запрос и применяем, когда они появятся.
        val notYet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34+, devices count as known once the endpoint list is non-empty; below that,
            // once `callAudioState` exists.
            endpoints.isEmpty()
        } else {
            callAudioState == null
        }
        if (notYet) {
            // Only the latest request is kept. For example, `route(true)` then `route(false)`
            // before devices appear leaves false.
            pendingSpeaker = speaker
            CoreLog.i("CALL",
                "Telecom: ${callId.take(8)} — устройства звука ещё не известны, ${if (speaker) "громкую" else "трубку"} применю с ними")
            return
        }
        // Cleared before routing, so a replayed request is applied once and not stored again.
        pendingSpeaker = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            routeByEndpoint(speaker)
            return
        }
        // With speaker=false, a mask containing ROUTE_BLUETOOTH picks Bluetooth. A mask without it
        // picks the combined wired-or-earpiece route.
        val supported = callAudioState?.supportedRouteMask ?: 0
        val r = if (speaker) CallAudioState.ROUTE_SPEAKER else when {
            (supported and CallAudioState.ROUTE_BLUETOOTH) != 0 -> CallAudioState.ROUTE_BLUETOOTH
            // Без Bluetooth — проводная гарнитура или трубка
            else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
        }
        @Suppress("DEPRECATION")
        setAudioRoute(r)
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun routeByEndpoint(speaker: Boolean) {
        // Order of preference when the speaker is not wanted: Bluetooth, then wired headset, then
        // earpiece.
        val earpiece = listOf(
            CallEndpoint.TYPE_BLUETOOTH,
            CallEndpoint.TYPE_WIRED_HEADSET,
            CallEndpoint.TYPE_EARPIECE,
        )
        val order = if (speaker) listOf(CallEndpoint.TYPE_SPEAKER) else earpiece
        // Takes the first wanted type that is present. For example, endpoints [earpiece, speaker,
        // wired] with speaker=false give wired.
        val target = order.firstNotNullOfOrNull { wanted -> endpoints.find { it.endpointType == wanted } }
        // `pendingSpeaker` is already cleared at this point, so a request with no matching device
        // is dropped.
        if (target == null) {
            CoreLog.e("CALL", "Telecom: нет устройства для «${if (speaker) "громкая" else "трубка"}» (${endpoints.size} доступно)")
            return
        }
        requestCallEndpointChange(target, ctxExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
            override fun onResult(result: Void?) {}
            override fun onError(exception: CallEndpointException) {
                CoreLog.e("CALL", "Telecom: звук не переключён (${exception.code})")
            }
        })
    }

    /** Звонок завершён в нашей логике — отчитываемся системе. */
    fun finish(reason: String?) {
        // `causeOf` turns the app's reason string into a DisconnectCause code. The disconnect is
        // reported before `destroy` releases the connection.
        setDisconnected(DisconnectCause(owner.causeOf(reason)))
        destroy()
        CoreLog.i("CALL", "Telecom: ${callId.take(8)} завершён у системы")
    }
}

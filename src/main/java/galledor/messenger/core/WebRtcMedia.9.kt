/*
 * Manages a call's audio route and camera. It publishes two StateFlows: the selectable audio
 * outputs with the current one, and the video state. While watching is on, device callbacks, the
 * API 31+ communication-device listener or the older SCO broadcast receiver all lead into
 * refreshOutputs, which rebuilds the pair and publishes it only when it changes. setOutput and
 * applySpeakerOwn change the route with setCommunicationDevice on API 31+, or with the
 * speakerphone and Bluetooth SCO flags on older versions, and then refresh. When routeBySystem is
 * non-null, refreshing and selecting are skipped.
 */
package galledor.messenger.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.AudioOutputKind
import java.util.concurrent.Executor

class WebRtcMedia(private val ctx: Context) : CallMedia {

    private val main = Handler(Looper.getMainLooper())
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * switchCamera updates frontCamera here once the capturer reports the switch.
     */
    private val _video = MutableStateFlow(VideoInfo(false, false, true, false))

    /**
     * Set only when videoSpeakerIfNeeded turns the speaker on itself. It is cleared by
     * dropAutoSpeaker or when setOutput picks a non-speaker output.
     */
    private var autoSpeaker = false
    /**
     * On versions before API 31, true once Bluetooth SCO has been requested. The legacy refresh
     * counts Bluetooth as current only when scoConnected also confirms it.
     */
    private var btSco = false
    /**
     * Id of the output picked from the list. The speaker toggle and scoFailed clear it, and
     * reapplyOwnOutput reuses it while it is still listed.
     */
    private var chosenId: String? = null
    /**
     * Holds the API 31 listener instance so that watchOutputs(false) can remove the same object.
     */
    private var commListener: Any? = null
    private var scoConnected = false
    private var speakerOn = false
    /**
     * Makes watchOutputs idempotent, so listeners are never registered twice.
     */
    private var watching = false

    override fun switchCamera() {
        // A null capturer, or one that is not a camera capturer, only logs and leaves the video
        // state untouched.
        val cam = capturer as? CameraVideoCapturer ?: run {
            CoreLog.i("CALL", "смена камеры: камера не идёт"); return
        }
        cam.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) {
                // The result is posted to main, so the renderer mirror and the flow update run on
                // the main looper.
                main.post {
                    localRenderer.setMirror(front)
                    _video.value = _video.value.copy(frontCamera = front)
                    CoreLog.i("CALL", "камера: " + if (front) "передняя" else "задняя")
                }
            }
            override fun onCameraSwitchError(e: String) {
                main.post { CoreLog.e("CALL", "смена камеры не удалась: " + e) }
            }
        })
    }

    /** Если внешнего выхода нет и громкая выключена — включаем громкую и помечаем её как автоматическую. */
    private fun videoSpeakerIfNeeded() {
        // Example: the speaker is off and a wired headset is plugged in, so nothing changes.
        // Without a headset the speaker turns on and autoSpeaker marks it as automatic.
        if (!speaker && !externalOutput()) {
            speaker = true
            autoSpeaker = true
        }
    }

    /** Подключён ли внешний выход: проводные или Bluetooth-наушники, USB-гарнитура. */
    internal var externalOutput: () -> Boolean = {
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            // A2DP counts as external too, so a media-only Bluetooth device also prevents the
            // automatic speaker.
            it.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET)
        }
    }

    /**
     * The list of outputs and the selected one. The selected one is null when no listed entry
     * matches the active route.
     */
    private val _outputs = MutableStateFlow<Pair<List<AudioOutput>, AudioOutput?>>(Pair(emptyList(), null))

    private var capturer: VideoCapturer? = null
    /**
     * Records the last applySpeakerOwn request as "speaker" or "clear".
     */
    internal var commRequestForTests: String? = null
        private set

    internal fun audioModeForTests(): Int = audio.mode

    internal fun communicationDeviceTypeForTests(): Int? =
        if (Build.VERSION.SDK_INT >= 31) audio.communicationDevice?.type else null

    internal fun earpieceForTests(): Boolean =
        Build.VERSION.SDK_INT >= 31 &&
            audio.availableCommunicationDevices.any {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }

    override val outputs: StateFlow<Pair<List<AudioOutput>, AudioOutput?>> = _outputs

    /**
     * Any device being added or removed rebuilds the published list.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            refreshOutputs()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            refreshOutputs()
        }
    }

    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to the ERROR state, which is never treated as connected.
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR)
            // Only CONNECTED sets the flag and cancels the timeout. Other states leave
            // scoConnected as it is but still trigger a refresh.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                scoConnected = true
                main.removeCallbacks(scoTimeout)
            }
            refreshOutputs()
        }
    }

    // Bluetooth SCO не подтвердил подключение вовремя — возвращаем звук в трубку.
    private val scoTimeout = Runnable {
        // Example: setOutput picks Bluetooth and posts this runnable for 4000 ms. If the CONNECTED
        // broadcast arrives first, the runnable is removed. Otherwise btSco is still true with
        // scoConnected false, so the code falls back.
        if (btSco && !scoConnected) {
            scoFailed("нет подтверждения за 4 с"); refreshOutputs()
        }
    }

    private fun scoFailed(why: String) {
        CoreLog.e("CALL",
            "звук: Bluetooth не подключился (" + why + ") — звук в трубке")
        btSco = false
        audio.isBluetoothScoOn = false
        audio.stopBluetoothSco()
        // Clearing the choice stops reapplyOwnOutput from retrying Bluetooth.
        chosenId = null
    }

    private fun watchOutputs(on: Boolean) {
        if (on == watching) return
        watching = on
        val am = audio
        if (on) {
            am.registerAudioDeviceCallback(deviceCallback, main)
            if (Build.VERSION.SDK_INT >= 31) {
                val listener = AudioManager.OnCommunicationDeviceChangedListener { refreshOutputs() }
                am.addOnCommunicationDeviceChangedListener(
                    Executor { r -> main.post(r) }, listener)
                commListener = listener
            } else {
                @Suppress("DEPRECATION")
                ctx.registerReceiver(scoReceiver,
                    IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
            }
            // Takes an initial snapshot so the list is correct before any device event arrives.
            refreshOutputs()
        } else {
            am.unregisterAudioDeviceCallback(deviceCallback)
            if (Build.VERSION.SDK_INT >= 31) {
                (commListener as? AudioManager.OnCommunicationDeviceChangedListener)
                    ?.let { am.removeOnCommunicationDeviceChangedListener(it) }
            } else {
                @Suppress("DEPRECATION") ctx.unregisterReceiver(scoReceiver)
            }
            commListener = null
            // Cancels any pending SCO timeout so it cannot fire after watching stops.
            main.removeCallbacks(scoTimeout)
        }
    }

    private fun refreshOutputs() {
        // Под Telecom выходы придут от системы, а не от нас.
        if (routeBySystem != null) return
        val (list, selected) = if (Build.VERSION.SDK_INT >= 31) {
            val list = AudioOutputs.fromDevices(audio.availableCommunicationDevices
                .map { Triple(it.type, it.id, it.productName?.toString()) })
            val active = audio.communicationDevice
            // Matches the exact "dev:" id first, then the first entry of the same kind. Example:
            // active device 7 is not listed but is Bluetooth, so the first Bluetooth entry is
            // chosen. With no active device the result is null.
            val current = active?.let { cur ->
                list.firstOrNull { it.id == "dev:" + cur.id }
                    ?: AudioOutputs.kindOfDevice(cur.type)?.let { kind -> list.firstOrNull { it.kind == kind } }
            }
            list to current
        } else {
            @Suppress("DEPRECATION")
            val list = AudioOutputs.fromDevices(
                audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .map { Triple(it.type, it.id, it.productName?.toString()) })
            @Suppress("DEPRECATION") val speakerOn = audio.isSpeakerphoneOn
            // The legacy selection comes from the speakerphone flag and from SCO being both
            // requested and confirmed.
            list to AudioOutputs.legacyCurrent(list, speakerOn, btSco && scoConnected)
        }
        // Pair equality compares the list and the selected entry, so unchanged snapshots do not
        // re-emit.
        if (_outputs.value != (list to selected)) {
            _outputs.value = list to selected
        }
    }

    private fun applySpeakerOwn(on: Boolean) {
        chosenId = null        // тумблер перебивает выбор списка
        commRequestForTests = if (on) "speaker" else "clear"
        if (Build.VERSION.SDK_INT >= 31) {
            if (on) {
                // If no built-in speaker is found, or the system refuses it, this is only logged
                // and the route stays as it was.
                val dev = audio.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                if (dev != null) {
                    val ok = audio.setCommunicationDevice(dev)
                    if (!ok) CoreLog.e("CALL", "звук: громкая не включена системой")
                } else CoreLog.e("CALL", "звук: громкой нет среди устройств связи")
            } else {
                // Turning off clears the explicit device and hands routing back to the system
                // default.
                audio.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION") run {
                // SCO is stopped before switching the speakerphone on, so both routes are never
                // requested together.
                if (on && btSco) {
                    audio.isBluetoothScoOn = false
                    audio.stopBluetoothSco()
                    btSco = false
                }
                audio.isSpeakerphoneOn = on
            }
        }
        refreshOutputs()
    }

    override fun setOutput(id: String) {
        if (routeBySystem != null) {    // под Telecom выбирает система
            CoreLog.e("CALL", "звук: выбор устройства через медиа при Telecom — пропуск (выбирает система)"); return
        }
        // The id must be in the last published list, otherwise nothing changes.
        val target = _outputs.value.first.firstOrNull { it.id == id } ?: run {
            CoreLog.e("CALL", "звук: устройства нет среди устройств связи — без изменений"); return
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // The device is looked up again because the published list can be stale. If it has
            // vanished, the code refreshes and stops.
            val dev = audio.availableCommunicationDevices.firstOrNull { "dev:" + it.id == id }
            if (dev == null) {
                CoreLog.e("CALL", "звук: устройство пропало до выбора — без изменений")
                refreshOutputs(); return
            }
            val ok = audio.setCommunicationDevice(dev)
            // A refusal is only logged. The state updates below still run.
            if (!ok) CoreLog.e("CALL", "звук: система не переключила на " + AudioOutputs.describe(target))
        } else {
            @Suppress("DEPRECATION") when (target.kind) {
                AudioOutputKind.SPEAKER -> applySpeakerOwn(true)
                AudioOutputKind.BT -> if (btSco && scoConnected) {
                    CoreLog.i("CALL", "звук: Bluetooth уже подключён — без изменений")
                } else {
                    // Clearing scoConnected means only a new CONNECTED broadcast confirms this
                    // attempt. The timeout is re-armed and replaces any pending one.
                    audio.isSpeakerphoneOn = false
                    scoConnected = false
                    audio.startBluetoothSco()
                    audio.isBluetoothScoOn = true
                    btSco = true
                    main.removeCallbacks(scoTimeout)
                    main.postDelayed(scoTimeout, 4_000)
                }
                else -> {
                    // Any other kind stops SCO if it was active and turns the speakerphone off.
                    if (btSco) {
                        audio.isBluetoothScoOn = false
                        audio.stopBluetoothSco()
                        btSco = false
                    }
                    audio.isSpeakerphoneOn = false
                }
            }
        }
        // Remembers whether the speaker was chosen, so reapplyOwnOutput can restore it.
        speakerOn = target.kind == AudioOutputKind.SPEAKER
        if (!speakerOn) autoSpeaker = false
        chosenId = id
        refreshOutputs()
    }

    override fun dropAutoSpeaker() { autoSpeaker = false }

    /**
     * If the chosen id is still listed, setOutput runs again. Otherwise the speaker toggle state
     * is reapplied, which also clears chosenId.
     */
    private fun reapplyOwnOutput() {
        val id = chosenId
        if (id != null && _outputs.value.first.any { it.id == id }) {
            setOutput(id)
        } else {
            applySpeakerOwn(speakerOn)
        }
    }

    /**
     * Views are returned only in video mode and when the matching frame flag is set, otherwise
     * null.
     */
    override fun remoteView(): View? = if (remoteFrame && _video.value.isVideo) remoteRenderer else null
    override fun localView(): View? = if (localFrame && _video.value.isVideo) localRenderer else null
}

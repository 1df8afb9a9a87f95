/*
 * Runs the video side of a WebRTC call. It switches between voice and video, starts and stops the
 * camera capturer together with the local video track, and publishes the result in a VideoInfo
 * state flow. Sinks on the remote track report the first frame and shape changes back through the
 * main-looper handler; each change relayouts the remote renderer and adds to a 50-line shape log.
 * Audio device and mode listeners are registered and removed as a pair through watchTrail, and
 * their callbacks run on the same handler.
 */
package galledor.messenger.core

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class WebRtcMedia(private val ctx: Context) : CallMedia {

    private val TAG = "CALL"

    private val _video = MutableStateFlow(VideoInfo())

    private val main = Handler(Looper.getMainLooper())

    /**
     * Kept as a Lazy so code can check isInitialized and avoid creating the renderer just to read
     * its size or relayout it.
     */
    private val remoteRendererLazy = lazy { renderer() }
    private val remoteRenderer by remoteRendererLazy

    private var pc: PeerConnection? = null
    private var videoTrack: VideoTrack? = null
    /** Трек/окно СОБЕСЕДНИКА — чтобы узнать, дошло ли до окна хоть что-то. */
    private var remoteVideo: VideoTrack? = null

    private var remoteWatch: FrameWatch? = null

    private var remoteShapeWatch: ShapeWatch? = null
    private var remoteShape: VideoShape? = null
    private var capturer: org.webrtc.VideoCapturer? = null
    private var isCaller = false
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Incremented each time the caller sends a new offer that adds video.
     */
    private var generation = 0  // поколение предложения

    private var routeRelayNode: String? = null

    /** Лог раскладки видео собеседника: последние 50 строк. */
    private val videoShapeLines = java.util.Collections.synchronizedList(mutableListOf<String>())


    /**
     * Old sinks are removed from remoteVideo before new ones are added to t. Each callback
     * compares itself with the current field, so an event queued by a replaced watcher is ignored.
     */
    private fun watchRemote(t: VideoTrack) {
        remoteShapeWatch?.let { remoteVideo?.removeSink(it) }
        remoteShapeWatch = ShapeWatch(main) { w, shape ->
            if (w === remoteShapeWatch) remoteShapeChanged(shape)
        }.also { t.addSink(it) }
        remoteWatch?.let { remoteVideo?.removeSink(it) }
        remoteWatch = FrameWatch(main) { w ->
            if (w === remoteWatch && !remoteFrame) {
                remoteFrame = true
                CoreLog.i(TAG, "видео: первый кадр собеседника — его окно есть")
            }
        }.also { t.addSink(it) }
    }

    private fun unwatchRemote(endOfCall: Boolean) {
        remoteWatch?.let { remoteVideo?.removeSink(it) }
        remoteWatch = null
        remoteShapeWatch?.let { remoteVideo?.removeSink(it) }
        remoteShapeWatch = null
        // Without endOfCall the first-frame flag and last shape survive, so watching again in the
        // same call neither logs a first frame again nor loses the old shape to compare with.
        if (endOfCall) {
            remoteFrame = false
            remoteShape = null
        }
    }

    internal fun getVideoShapeLines(): List<String> = videoShapeLines

    private fun shapeLine(text: String) {
        val line = CoreLog.format("VIDEO", text)
        videoShapeLines += line
        // Trims from the front so the log keeps at most 50 lines; adding the 51st removes the
        // oldest.
        if (videoShapeLines.size > 50) videoShapeLines.removeAt(0)
        CoreLog.line(line)
    }

    internal fun remoteShapeChanged(s: VideoShape) {
        val old = remoteShape
        remoteShape = s
        // Logs the renderer size as width×height only if the renderer already exists; otherwise
        // the box is logged as absent rather than creating it.
        val box = if (remoteRendererLazy.isInitialized())
            "${remoteRenderer.width}×${remoteRenderer.height}" else "нет"
        shapeLine(VideoShape.line(s, old, box))
        relayoutRemote()
    }

    private fun remoteViewSized(ow: Int, oh: Int, w: Int, h: Int) {
        shapeLine("вид собеседника: рамка ${ow}×${oh} → ${w}×${h}")
    }

    private fun relayoutRemote() {
        if (remoteRendererLazy.isInitialized()) {
            remoteRenderer.requestLayout()
            (remoteRenderer.parent as? View)?.requestLayout()
        }
    }

    private val relayoutLater = Runnable {
        relayoutRemote()
        shapeLine("раскладка вида собеседника обновлена (после анимации поворота)")
    }

    /**
     * Does nothing in voice mode. It relayouts now and again after 450 ms; removing the pending
     * runnable first means three calls within 450 ms leave one delayed relayout, after the last
     * call.
     */
    override fun relayoutVideo(why: String) {
        if (!_video.value.isVideo) return
        relayoutRemote()
        shapeLine("раскладка вида собеседника обновлена принудительно ($why)")
        main.removeCallbacks(relayoutLater)
        main.postDelayed(relayoutLater, 450)
    }

    private val trailDevices = TrailDevices(audio)
    private var trailDevicesPrimed = false
    private var trailModeListener: Any? = null
    private var trailMode: Int? = null

    /** Следит за аудиоустройствами и сменой режима звука (режим — с API 31). */
    private fun watchTrail(on: Boolean) {
        // trailModeListener doubles as the registered flag, which is why devices below API 31
        // store Unit instead of a listener: registration and removal each happen only once per
        // on/off switch.
        if (on && trailModeListener == null) {
            trailDevicesPrimed = false

            audio.registerAudioDeviceCallback(trailDevices, main)
            trailMode = audio.mode

            trailModeListener = if (Build.VERSION.SDK_INT >= 31) {
                val l = AudioManager.OnModeChangedListener { mode ->
                    main.post {
                        // A mode is reported only when it differs from the last known one;
                        // trailMode then records it.
                        if (trailMode == null || mode != trailMode) {
                            CallAudioTrail.mode(trailMode, mode)
                            trailMode = mode
                        }
                    }
                }
                // The executor posts to the main handler, so the listener is invoked there.
                audio.addOnModeChangedListener({ run -> main.post(run) }, l)
                l
            } else Unit
        } else if (!on && trailModeListener != null) {
            audio.unregisterAudioDeviceCallback(trailDevices)
            if (Build.VERSION.SDK_INT >= 31) {
                (trailModeListener as? AudioManager.OnModeChangedListener)
                    ?.let { audio.removeOnModeChangedListener(it) }
            }
            trailModeListener = null
            trailMode = null
        }
    }

    private fun cameraLost(why: String) {
        val st = _video.value
        // Losing the camera while video is off or the camera is already off changes no state.
        if (!st.isVideo || !st.cameraOn) {
            CoreLog.i(TAG, "видео: камера остановлена ($why) — она и так выключена")
            return
        }
        // paused marks that the system, not the user, stopped the camera, so resumeCamera can
        // restart it later.
        _video.value = st.copy(cameraOn = false, paused = true)
        CoreLog.e(TAG, "видео: камеру остановила система ($why) — собеседнику " +
            "«приостановлена»; снова — когда приложение будет на экране")
    }

    override fun resumeCamera() {
        val st = _video.value
        // Only a system pause is undone; a camera the user turned off stays off.
        if (!st.paused) return
        val cap = capturer
        if (cap == null) {
            CoreLog.e(TAG, "видео: камера приостановлена, но захвата нет — снова не запускаю")
            return
        }
        // If video was turned off meanwhile, only the pause mark is cleared and the camera stays
        // stopped.
        if (!st.isVideo) {
            _video.value = st.copy(paused = false)   // режим видео уже снят
            return
        }
        cap.startCapture(1280, 720, 30)
        _video.value = st.copy(cameraOn = true, paused = false)
        CoreLog.i(TAG, "видео: камера снова идёт (была приостановлена системой)")
    }

    override fun upgradeToVideo() {
        // An existing video track means video already ran in this call, so only the camera is
        // restarted. Otherwise only the caller creates the track and sends a new offer, while the
        // callee waits for the caller's offer.
        val conn = pc ?: return
        if (videoTrack != null) {
            cameraBack()
        } else if (isCaller) {
            // If the route plan says the current relay node drops video, that route is abandoned
            // before video starts.
            if (RoutePlan.dropsOnVideo(routeRelayNode)) routeAbandon("video")
            startVideo()
            prioritizeAudio()
            generation++
            makeOffer()
            CoreLog.i(TAG, "видео: включаю, новое предложение (поколение $generation)")
        } else {
            CoreLog.i(TAG, "видео: согласие есть, жду предложение звонящего")
            return
        }
        // Speaker handling runs only if pc still refers to the connection captured at the start.
        if (conn === pc) videoSpeakerIfNeeded()
    }

    private fun cameraBack() {
        val cap = capturer
        // With a track but no capturer, the state switches to video with the camera off instead of
        // stopping.
        if (cap == null) {
            CoreLog.e(TAG, "видео: дорожка есть, захвата камеры нет — снова видео без своей камеры")
            _video.update { it.copy(isVideo = true, cameraOn = false) }
            return
        }
        videoTrack?.setEnabled(true)
        cap.startCapture(1280, 720, 30)
        _video.update { it.copy(isVideo = true, cameraOn = true, paused = false) }
        CoreLog.i(TAG, "видео: снова включаю — камера включена")
    }

    override fun downgradeToAudio() {
        if (!_video.value.isVideo) return
        videoTrack?.setEnabled(false)
        // An InterruptedException from stopCapture is only logged; the state still switches to
        // voice.
        try { capturer?.stopCapture() } catch (e: InterruptedException) {
            CoreLog.e(TAG, "видео: камера не остановлена: ${e.message}")
        }
        _video.update { it.copy(isVideo = false, cameraOn = false, paused = false) }
        setSpeaker(false)
        CoreLog.i(TAG, "видео выключено — разговор голосом")
    }

//  вкл. выкл. камеру; дорожка и захват меняются вместе


    override fun setCamera(on: Boolean) {
        val st = _video.value
        // Camera toggling is ignored outside video mode or without a capturer.
        if (!st.isVideo || capturer == null) {
            CoreLog.i(TAG, "камера: видео не идёт — без изменений")
            return
        }
        videoTrack?.setEnabled(on)
        val cap = capturer
        if (on) cap?.startCapture(1280, 720, 30)
        else try {
            cap?.stopCapture()
        } catch (e: InterruptedException) {
            CoreLog.e(TAG, "камера не остановлена: ${e.message}")
        }
        // Clearing paused lets a manual toggle override a system pause, so resumeCamera will not
        // restart the camera afterwards.
        _video.update { it.copy(cameraOn = on, paused = false) }
        CoreLog.i(TAG, if (on) "камера включена" else "камера выключена — разговор только голосом")
    }

}

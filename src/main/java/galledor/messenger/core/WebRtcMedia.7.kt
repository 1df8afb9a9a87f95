/*
 * Drives the media side of a call over one PeerConnection. Remote descriptions and ICE candidates
 * carry a generation number: a newer generation replaces the current one, and older material is
 * dropped. remoteSdp is the hub. Its success callback runs on the main looper and first checks
 * that the connection has not been replaced. It then drains the buffered remote candidates and,
 * after an answer, releases held own candidates. After an offer it may start the camera and then
 * answers. The camera is built as capturer, source, helper and track, and closeCamera tears these
 * down in reverse.
 */
package galledor.messenger.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.AddIceObserver
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SmCamera2Capturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer

/**
 * Because onLocalIce is a var it can be replaced after construction; held candidates go out
 * through whatever value it has when the answer is applied.
 */
class WebRtcMedia(
    private val ctx: Context,
    /** Разрешение на камеру выдано. */
    private val cameraGranted: () -> Boolean,
    /** Состояние видео в звонке. */
    private val _video: MutableStateFlow<VideoInfo>,
    /** Отправка своих ICE-кандидатов собеседнику. */
    var onLocalIce: (candidate: String, sdpMid: String, mlineIndex: Int, generation: Int) -> Unit,
) : CallMedia {

    /**
     * Success callbacks post here, so their state changes run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * While null, remoteSdp skips descriptions; callbacks compare against it to detect a replaced
     * connection.
     */
    private var pc: PeerConnection? = null

    override var cameraOpensForTests: Int = 0
        private set
    override var clearsForTests: Int = 0
        private set
    override var ownRelayNode: String? = null

    private var surfaceHelper: SurfaceTextureHelper? = null
    private var ownConnected = false

    /** Трассировка своего пути звонка. */
    private val ownTrace = OwnPathTrace()

    private var diagTrace: DiagCalleeTrace? = null

    /** Буфер удалённых кандидатов по поколениям. */
    private val pending = RemoteIceQueue<IceCandidate>()

    /**
     * A var, so addRemoteIce captures the current instance per candidate and late failures are
     * recorded there.
     */
    private var iceAddErrors = IceAddErrors()

    /** Поколение переговоров; кандидатов старых поколений не применяем. */
    private var generation: Int = 0

    /** Последнее поколение, на которое принят ответ собеседника. */
    private var negotiatedGeneration: Int = 0

    /** Свои кандидаты придерживаются до принятия ответа. */
    private var holdLocalIce: Boolean = false

    /**
     * Own candidates paired with the generation they were made for, flushed in arrival order once
     * an answer is applied.
     */
    private val heldIce = mutableListOf<Pair<IceCandidate, Int>>()
    private val iceAddedForTests = mutableListOf<String>()
    private var remoteIceCount = 0
    private var videoSource: org.webrtc.VideoSource? = null
    private var videoTrack: org.webrtc.VideoTrack? = null
    private var capturer: VideoCapturer? = null

    private var localWatch: FrameWatch? = null

    /**
     * Each renderer is created and bound to the egl context only on first access, which
     * clearWindows relies on.
     */
    private val localRendererLazy: Lazy<SurfaceViewRenderer> =
        lazy { SurfaceViewRenderer(ctx).also { it.init(egl.eglBaseContext, null) } }
    private val remoteRendererLazy: Lazy<SurfaceViewRenderer> =
        lazy { SurfaceViewRenderer(ctx).also { it.init(egl.eglBaseContext, null) } }

    private var isCaller = false

    /**
     * Only camera errors are logged; the other events are ignored.
     */
    private val cameraEvents = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {
            CoreLog.e("CALL", "камера: ошибка: $errorDescription")
        }
        override fun onCameraDisconnected() {}
        override fun onCameraFreezed(errorDescription: String?) {}
        override fun onCameraOpening(cameraName: String?) {}
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
    }

    override fun remoteSdp(type: String, sdp: String, generation: Int) {
        val p = pc ?: run {
            CoreLog.i("CALL", "медиа: SDP до старта — пропуск")
            return
        }
        // Example: with generation 2, an SDP of generation 1 is skipped, and one of generation 3
        // raises the field to 3 and prunes the queue before applying.
        if (generation < this.generation) {
            CoreLog.i("CALL", "медиа: SDP старого поколения $generation — пропуск")
            return
        }
        if (generation > this.generation) {
            this.generation = generation
            pending.prune(generation)
            CoreLog.i("CALL", "медиа: перезапуск соединения, поколение $generation")
        }
        // Повторный offer, а свой путь так и не соединился — считаем его неудачным.
        if (!isCaller && type == "offer" && generation > 1) {
            if (ownRelayNode != null && !ownConnected) {
                ownFailed("timeout")
            }
        }
        val desc = SessionDescription(
            if (type == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, sdp,
        )
        p.setRemoteDescription(object : Sdp() {
            override fun onSetSuccess() {
                main.post {
                    // The connection may have been replaced while the description was being set,
                    // and state must not be changed on behalf of the old one.
                    if (p !== pc) {
                        CoreLog.i("CALL", "медиа: SDP собеседника принято прежним соединением (путь сменён) — пропуск")
                        return@post
                    }
                    CoreLog.i("CALL", "медиа: SDP собеседника ($type, поколение ${this@WebRtcMedia.generation}) принято, кандидатов в буфере ${pending.size}")
                    if (type == "answer") negotiatedGeneration = this@WebRtcMedia.generation
                    if (type == "offer" && diagTrace != null) {
                        diagRestartRecoveryClock()
                    }
                    // Buffered candidates are pulled only now, because the connection has a remote
                    // description to attach them to.
                    for (c in pending.applied(generation)) addRemoteIce(p, c, generation, fromQueue = true)
                    if (type == "answer" && holdLocalIce) {
                        holdLocalIce = false
                        if (heldIce.isNotEmpty()) {
                            CoreLog.i("CALL", "медиа: новое соединение — отправляю кандидатов после ответа: ${heldIce.size}")
                        }
                        // This generation is the one recorded with each candidate and shadows the
                        // field.
                        for ((c, generation) in heldIce) {
                            onLocalIce(c.sdp, c.sdpMid, c.sdpMLineIndex, generation)
                        }
                        heldIce.clear()
                    }
                    // Ищем именно «m=video» — строку медиа-секции.
                    if (type == "offer" && sdp.contains("m=video") && videoTrack == null && pc != null) {
                        // Собеседник включил видео — включаем своё вслед.
                        startVideo()
                        prioritizeAudio()
                        videoSpeakerIfNeeded()
                        CoreLog.i("CALL", "видео: собеседник включил — включаю свою камеру")
                    }
                    // The answer comes last, so a video track added just above is already on the
                    // connection when it is built.
                    if (type == "offer") makeAnswer()
                }
            }
            override fun onSetFailure(e: String?) {
                main.post { CoreLog.e("CALL", "медиа: SDP собеседника не принято: $e") }
            }
        }, desc)
    }

    override fun remoteIce(candidate: String, sdpMid: String, index: Int, generation: Int) {
        // Stale candidates are discarded before they are counted or traced.
        if (generation < this.generation) return
        val c = IceCandidate(sdpMid, index, candidate)
        remoteIceCount += 1
        ownTrace.remoteCandidate(candidate)
        // Logs on the 1st, 5th, 10th… candidate. For "… typ relay raddr …" the type is "relay";
        // without " typ " it is "?".
        if (remoteIceCount == 1 || remoteIceCount % 5 == 0) {
            CoreLog.i("CALL", "медиа: кандидатов собеседника получено $remoteIceCount (тип последнего: ${c.sdp.substringAfter(" typ ", "?").substringBefore(" ")})")
        }
        // Кандидата добавляем сразу, откладываем до описания или отбрасываем.
        val anchor = pc
        // The connection is read before the queue decides, so an ADD with no connection is logged
        // instead of added.
        when (pending.offer(c, generation, this.generation)) {
            RemoteIceQueue.Decision.ADD -> anchor?.let { addRemoteIce(it, c, generation, fromQueue = false) }
                ?: CoreLog.e("CALL", "медиа: кандидат поколения $generation без соединения при применённом описании — не добавлен")
            // Nothing to do here; pending.applied hands such candidates out after the next
            // accepted description.
            RemoteIceQueue.Decision.HOLD -> Unit
            RemoteIceQueue.Decision.DROP -> Unit
        }
    }

    private fun addRemoteIce(
        p: PeerConnection,
        c: IceCandidate,
        generation: Int,
        fromQueue: Boolean,
    ) {
        val type = RemoteIceQueue.type(c.sdp)
        // Captured so a failure reported later goes to the instance current at add time.
        val errors = iceAddErrors
        // Every attempt is recorded, including ones that later fail.
        iceAddedForTests += c.sdp
        p.addIceCandidate(
            c,
            object : AddIceObserver {
                override fun onAddSuccess() {}
                override fun onAddFailure(error: String?) {
                    errors.record(generation, type, fromQueue, error)
                }
            }
        )
    }

    /** Своё видео: открываем камеру и добавляем дорожку. */
    private fun startVideo() {
        val p = pc ?: return
        // An existing track is reused. Otherwise the camera is opened, and if that yields no
        // track, nothing is added.
        val track = videoTrack ?: run {
            openCamera()
            videoTrack ?: return
        }
        p.addTrack(track, listOf("stream0"))
    }

    private fun openCamera() {
        // Without permission no capturer is made and the call goes on with audio.
        if (!cameraGranted()) {
            CoreLog.e("CALL", "видео: нет разрешения на камеру — собеседник видит тёмный экран, разговор идёт")
            _video.value = _video.value.copy(true, false)
            return
        }
        val enumerator = Camera2Enumerator(ctx)
        // The first front camera is preferred, then any camera; with none the call goes on without
        // video.
        val front = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing)
            ?: enumerator.deviceNames.firstOrNull() ?: run {
            CoreLog.e("CALL", "видео: камера не найдена — без камеры")
            _video.value = _video.value.copy(true, false); return
        }
        val cap = SmCamera2Capturer(ctx, front, cameraEvents)
        val isFront = enumerator.isFrontFacing(front)
        // The source must exist before the capturer is initialized with its observer, and capture
        // starts only after initialize.
        val source = factory.createVideoSource(false).also { videoSource = it }
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", egl.getEglBaseContext())
        cap.initialize(surfaceHelper, ctx, source.capturerObserver)
        cap.startCapture(1280, 720, 30)
        capturer = cap
        cameraOpensForTests += 1
        // The track feeds both the local renderer and a first-frame watch.
        videoTrack = factory.createVideoTrack("video0", source).also {
            it.addSink(localRenderer)
            watchLocal(it)
        }
        localRenderer.setMirror(isFront)
        _video.value = VideoInfo(true, true, isFront)
        CoreLog.i("CALL", "видео: " + "камера " + (if (isFront) "передняя" else "задняя") + ", 1280×720, 30 к/с")
    }

    private fun closeCamera() {
        // stopCapture may throw InterruptedException; it is caught so the disposals below still
        // run.
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            CoreLog.e("CALL", "камера не остановлена: ${e.message}")
        }
        capturer?.dispose(); capturer = null
        // This must run before videoTrack is nulled, because the watch sink is removed through
        // videoTrack.
        unwatchLocal()
        videoTrack?.let { it.removeSink(localRenderer); it.dispose() }; videoTrack = null
        videoSource?.dispose(); videoSource = null
        surfaceHelper?.dispose(); surfaceHelper = null
        clearWindows(local = true, remote = false)
    }

    /** Следит за первым кадром своей камеры. */
    private fun watchLocal(t: org.webrtc.VideoTrack) {
        // Any previous watch sink is detached so only one watch reports.
        localWatch?.let { old -> videoTrack?.removeSink(old) }
        // The callback compares with localWatch, so a replaced watch does nothing, and localFrame
        // is set only once per watch.
        val watch = FrameWatch(main) { w ->
            if (w === localWatch && !localFrame) {
                localFrame = true
                CoreLog.i("CALL", "видео: первый кадр своей камеры — своё окно есть")
            }
        }
        t.addSink(watch)
        localWatch = watch
    }

    private fun unwatchLocal() {
        localWatch?.let { old -> videoTrack?.removeSink(old) }
        localWatch = null
        // Reset so the next camera start logs its first frame again.
        localFrame = false
    }

    /** Очищает уже созданные окна видео. */
    private fun clearWindows(local: Boolean, remote: Boolean) {
        // isInitialized keeps a renderer from being created just to be cleared.
        if (local && localRendererLazy.isInitialized()) {
            localRenderer.clearImage()
            clearsForTests += 1
        }
        if (remote && remoteRendererLazy.isInitialized()) {
            remoteRenderer.clearImage()
            clearsForTests += 1
        }
    }
}

/*
 * Reports changes in video stream shape, posting onChange to the main handler with the new width,
 * height and rotation.
 */
package galledor.messenger.core

import android.os.Handler
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Следит за формой потока по самим кадрам (ширина, высота, поворот) и сообщает о её смене
 * на главном потоке.
 */
class ShapeWatch(
    private val main: Handler,
    private val onChange: (ShapeWatch, VideoShape) -> Unit
) : VideoSink {

    @Volatile
    private var last: VideoShape? = null
    override fun onFrame(frame: VideoFrame) {
        val shape = VideoShape(
            frame.buffer.width,
            frame.buffer.height,
            frame.rotation
        )
        // Equal shapes are dropped, so onChange fires once per change; the first frame always
        // reports because last starts as null.
        if (shape == last) return
        last = shape
        main.post { onChange(this, shape) }
    }
}

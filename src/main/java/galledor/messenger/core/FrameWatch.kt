/*
 * Reports the first frame of a video stream, posting onFirst to the main handler once per watch.
 */
package galledor.messenger.core

import android.os.Handler
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Следит за первым кадром потока и сообщает о нём на главном потоке один раз. */
class FrameWatch(
    private val main: Handler,
    private val onFirst: (FrameWatch) -> Unit
) : VideoSink {

    @Volatile
    private var seen = false
    override fun onFrame(frame: VideoFrame) {
        // Frames arrive on the library's thread; only the first one is reported.
        if (seen) return
        seen = true
        main.post { onFirst(this) }
    }
}

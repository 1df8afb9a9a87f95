/*
 * Supplies a CallPort that reports available as false, with no current call. updates emits null
 * once and then completes. Every action only calls notYet with its label and "A4".
 */
package galledor.messenger.core

import android.view.View

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import galledor.messenger.ui.CallPort
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.MediaType

/** CallPort: звонков нет (available=false), все действия — заглушки. */
internal class NotYetCall : CallPort {
    override val available: Boolean = false
    override val current: CallSnapshot? = null
    override val updates: Flow<CallSnapshot?> = flowOf(null)
    override fun start(toUserId: String, media: MediaType) = notYet("звонок", "A4")
    override fun accept() = notYet("принять звонок", "A4")
    override fun reject() = notYet("отклонить звонок", "A4")
    override fun cancel() = notYet("отменить звонок", "A4")
    override fun end() = notYet("завершить звонок", "A4")
    override fun setMicMuted(muted: Boolean) = notYet("микрофон", "A4")
    override fun setSpeaker(on: Boolean) = notYet("громкая связь", "A4")
    override fun setCamera(on: Boolean) = notYet("камера", "A4")
    override fun switchCamera() = notYet("смена камеры", "A4")
    /**
     * Both video views are always null, so code that hosts them has to cope with having no view at
     * all.
     */
    override fun localVideoView(): View? = null
    override fun remoteVideoView(): View? = null
}

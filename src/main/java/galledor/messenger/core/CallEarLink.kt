/*
 * A call counts as live when a snapshot exists and is not ENDED; only the change from not live to
 * live reaches the voice player.
 */
package galledor.messenger.core

import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot

/**
 * Связывает снимки звонка с голосовым плеером и [callEar]: плееру
 * сообщается только начало звонка, уху — каждый снимок.
 */
internal class CallEarLink(
    private val voice: CoreVoicePlayer,
    private val callEar: CallEar,
) {
    private var was = false

    fun onCall(s: CallSnapshot?) {
        val now = s != null && s.phase != CallPhase.ENDED
        if (now && !was) voice.onCallStarted()
        was = now
        callEar.update(s)
    }
}

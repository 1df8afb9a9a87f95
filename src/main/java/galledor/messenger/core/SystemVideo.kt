/*
 * Holds the current video send and receive flags of a call plus a pause flag, with preset states
 * for call start.
 */
package galledor.messenger.core

/**
 * Что реально идёт в медиа-плоскости сейчас: отправка и приём видео, пауза.
 */
data class SystemVideo(val send: Boolean, val receive: Boolean, val paused: Boolean = false) {
    /** [initial] — состояние на старте вызова: видео в обе стороны или только аудио, без паузы. */
    companion object {
        val AUDIO = SystemVideo(false, false)
        val BOTH = SystemVideo(true, true)
        /**
         * A video call starts as BOTH and an audio call as AUDIO. Neither preset is paused.
         */
        fun initial(video: Boolean) = if (video) BOTH else AUDIO
    }
}

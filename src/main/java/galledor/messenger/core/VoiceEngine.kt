/*
 * A voice-message player contract. Callers start a file with a speed and titles, then pause,
 * resume, seek, change speed or output, or stop it, and read the position and duration in
 * milliseconds. The player reports ending, interruption and errors through events. It passes
 * outside transport commands on through remote. Both are settable and may be null.
 */
package galledor.messenger.core

import java.io.File

interface VoiceEngine {
    /** позиция в миллисекундах */
    val positionMs: Long
    /** длительность в миллисекундах */
    val durationMs: Long

    /**
     * Начать воспроизведение аудио файла с заданными параметрами.
     * [speed] — множитель скорости (например, 1.0f).
     */
    fun start(file: File, speed: Float, title: String, subtitle: String): Boolean

    /** Остановить воспроизведение. */
    fun stop()

    /** Поставить на паузу. */
    fun pause()

    /** Продолжить воспроизведение. */
    fun resume()

    /** Перейти к позиции в миллисекундах. */
    fun seekTo(ms: Long)

    /** Настроить скорость воспроизведения. */
    fun setSpeed(speed: Float)

    /** Переключить вывод на разговорный динамик (earpiece). */
    fun setEarpiece(on: Boolean)

    /** Указать, есть ли следующая аудиозапись. */
    fun setHasNext(has: Boolean)

    /** Колбэки плеера. */
    interface Events {
        fun onEnded()
        fun onInterrupted(why: String)
        fun onError(why: String)
    }
    var events: Events?

    /** Удалённые команды управления. */
    interface Remote {
        fun remotePause()
        fun remotePlay()
        fun remoteSeek(ms: Long)
        fun remoteNext()
    }
    var remote: Remote?
}

/*
 * The voice recorder's state as the chat screen shows it: whether a recording runs, whether it is
 * paused, and the seconds recorded so far (paused time not counted).
 */
package galledor.messenger.ui.screens

/** Состояние записи голосового. */
data class RecState(
    val isRecording: Boolean = false,
    val seconds: Double = 0.0,
    val paused: Boolean = false,
)

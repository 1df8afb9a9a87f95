package galledor.messenger.core

/** Состояние видео и камеры в звонке. */
data class VideoInfo(
    val isVideo: Boolean = false,
    val cameraOn: Boolean = false,
    val front: Boolean = true,
    val paused: Boolean = false,
)

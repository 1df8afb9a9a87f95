package galledor.messenger.core

/** Потолки отправки видео: [maxBps] — битрейт, [maxFps] — частота кадров. */
data class VpnVideoLimit(val maxBps: Int, val maxFps: Int)

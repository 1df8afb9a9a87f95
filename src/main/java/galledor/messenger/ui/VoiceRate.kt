package galledor.messenger.ui

/** Скорость голосового воспроизведения. */
enum class VoiceRate(val value: Float) { X1(1f), X1_5(1.5f), X2(2f) }

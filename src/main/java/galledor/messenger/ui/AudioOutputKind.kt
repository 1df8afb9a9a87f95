package galledor.messenger.ui

/** Type of an audio output device. */
enum class AudioOutputKind { EARPIECE, SPEAKER, WIRED, BLUETOOTH }

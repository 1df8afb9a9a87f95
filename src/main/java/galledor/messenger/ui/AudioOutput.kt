package galledor.messenger.ui

/** One selectable audio output. [name] is null when not known. */
data class AudioOutput(
    val id: String,
    val kind: AudioOutputKind,
    val name: String? = null,
)

package galledor.messenger.ui

data class LocalFile(val uri: String, val kind: MessageKind, val fileName: String? = null,
                     val durationSec: Double? = null, val original: Boolean = false)

package galledor.messenger.ui

/** What a message has to display for a downloadable / voice attachment. */
data class AttachmentRef(
    val attachmentId: String,
    val kind: MessageKind,
    /** Local media uri, or null when it is not available yet. */
    val localUri: String? = null,
    val downloadState: DownloadState = DownloadState.READY,
    val fileName: String? = null,
    val sizeBytes: Long? = null,
    val mime: String? = null,
    /** Audio: total length. Video: duration. */
    val durationSec: Double? = null,
    val pixelWidth: Int? = null,
    val pixelHeight: Int? = null,
    val downloadedBytes: Long? = null,
    /** Local preview image uri, if any. */
    val previewUri: String? = null,
    /** Outbound upload stage, or null when there is none. */
    val uploadPhase: UploadPhase? = null,
    val uploadedBytes: Long? = null,
    val downloadFailure: DownloadFailure? = null,
    /** Whether the voice note has been listened to, or null when unknown. */
    val listened: Boolean? = null,
)

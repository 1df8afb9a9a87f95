/*
 * Turns one AttachmentRef into what a file cell shows: a state key, a progress fraction, a
 * subtitle and a problem flag. Each function checks in the same order: an active upload phase
 * comes first, then whether a usable local copy exists (isLocal), and only then the download
 * state.
 */
package galledor.messenger.ui.screens

import android.net.Uri
import java.io.File
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.DownloadFailure
import galledor.messenger.ui.DownloadState
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.UploadPhase

/** Derives a file-cell's UI state from [AttachmentRef]. */
internal object AttachmentState {
    /**
     * No localUri means not local. A non-file URI, such as a content URI, counts as local without
     * any check, while a file URI counts only if its path exists on disk.
     */
    fun isLocal(a: AttachmentRef): Boolean = a.localUri?.let {
        val u = Uri.parse(it)
        u.scheme != "file" || u.path?.let(::File)?.exists() == true
    } ?: false

    fun key(a: AttachmentRef): String = when {
        a.uploadPhase == UploadPhase.PREPARING -> "preparing"
        a.uploadPhase == UploadPhase.UPLOADING -> "uploading"
        isLocal(a) -> "ready"
        else -> when (a.downloadState) {
            DownloadState.NOT_LOADED -> "notLoaded"
            DownloadState.LOADING -> "loading"
            // This is reached only when isLocal is false, so READY here means the download
            // finished but the local file is gone.
            DownloadState.READY -> "missing"
            DownloadState.FAILED -> "failed"
            DownloadState.EXPIRED -> "expired"
        }
    }

    /** Download fraction clamped to 0.05..1 — real bytes when known, a flat indicator otherwise. */
    fun downloadFraction(a: AttachmentRef): Float {
        val done = a.downloadedBytes
        val size = a.sizeBytes
        // Example: 500 of 1000 bytes gives 0.5. 10 of 1000 gives 0.01, which is raised to 0.05. A
        // missing or zero size also gives 0.05.
        return if (done != null && size != null && size > 0) (done / size.toFloat()).coerceIn(0.05f, 1f) else 0.05f
    }

    /** Upload fraction clamped to 0.05..1 — real bytes when known, a flat indicator otherwise. */
    fun uploadFraction(a: AttachmentRef): Float {
        val done = a.uploadedBytes
        val size = a.sizeBytes
        return if (done != null && size != null && size > 0) (done / size.toFloat()).coerceIn(0.05f, 1f) else 0.05f
    }

    /** Human status line for the file cell subtitle. */
    fun subtitle(a: AttachmentRef): String = when {
        // Any upload phase shows "sent / total" once both byte counts are known. Before that,
        // including during UPLOADING, it falls back to the preparing text.
        a.uploadPhase != null ->
            if (a.uploadPhase == UploadPhase.PREPARING) L.t("upload.preparing")
            else a.uploadedBytes?.let { u -> a.sizeBytes?.let { s -> "${Fmt.bytes(u)} / ${Fmt.bytes(s)}" } }
                ?: L.t("upload.preparing")
        isLocal(a) -> a.sizeBytes?.let(Fmt::bytes).orEmpty()
        else -> when (a.downloadState) {
            DownloadState.NOT_LOADED, DownloadState.READY -> a.sizeBytes?.let(Fmt::bytes).orEmpty()
            DownloadState.LOADING ->
                a.downloadedBytes?.let { d -> a.sizeBytes?.let { s -> "${Fmt.bytes(d)} / ${Fmt.bytes(s)}" } }
                    ?: L.t("file.downloading")
            DownloadState.FAILED -> when (a.downloadFailure) {
                DownloadFailure.NO_SPACE -> L.t("file.failed.noSpace")
                DownloadFailure.NETWORK -> L.t("file.failed.network")
                null -> L.t("file.failed")
            }
            DownloadState.EXPIRED -> L.t("file.expired")
        }
    }

    /**
     * A usable local copy hides a failed or expired download, so a problem is flagged only when no
     * local copy exists.
     */
    fun isProblem(a: AttachmentRef): Boolean = !isLocal(a) &&
        (a.downloadState == DownloadState.FAILED || a.downloadState == DownloadState.EXPIRED)
}

/*
 * Turns each picked media item into a LocalFile via saveToCache, keeping input order. isVideo
 * picks both the file extension (mp4 or jpg) and the message kind.
 */
package galledor.messenger.ui.screens

import android.content.Context

import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.MessageKind

internal fun toLocalFiles(picked: List<DeviceMedia>, ctx: Context): List<LocalFile> {
    return picked.map { m ->
        LocalFile(
            saveToCache(ctx, m.uri, if (m.isVideo) "mp4" else "jpg"),
            if (m.isVideo) MessageKind.VIDEO else MessageKind.PHOTO,
        )
    }
}

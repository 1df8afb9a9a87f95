/*
 * Declares a suspending transcode of a video URI into a file, scaled by its short side.
 */
package galledor.messenger.core

import android.net.Uri
import java.io.File

/**
 * Перекодирует видео [src] в [dest] под заданную короткую сторону [shortSide].
 */
interface VideoCompressor {
    suspend fun compress(src: Uri, dest: File, shortSide: Int, srcFps: Float?)
}

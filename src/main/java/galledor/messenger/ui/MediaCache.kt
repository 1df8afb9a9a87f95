/*
 * Keeps the on-disk media cache and a generation counter that lets unfinished writes notice a
 * wipe. A caller reads generation before it starts writing and passes that value to dropIfStale
 * afterwards; a mismatch means wipe ran in between, and the new file is deleted.
 */
package galledor.messenger.ui

import android.content.Context
import java.io.File

/** Media files cached on disk ([cacheDir]/media). */
object MediaCache {
    private const val DIR = "media"

    /** Generation, bumped on every [wipe]. */
    @Volatile var generation = 0
        private set

    fun dir(ctx: Context): File {
        val file = File(ctx.cacheDir, DIR)
        // The mkdirs result is ignored, so an existing folder works and dir() still returns the
        // path.
        file.mkdirs()
        return file
    }

    /**
     * Returns false while [gen] still matches [generation]. Otherwise deletes [f] if it exists,
     * logs the outcome with [what] as identifier and returns true.
     */
    fun dropIfStale(gen: Int, f: File?, what: String): Boolean {
        if (gen == generation) return false
        val cleaned = f == null || !f.exists() || f.delete()
        Diagnostics.log(if (cleaned) "media.dropped_after_signout" else "media.drop_failed", what)
        return true
    }

    /**
     * Deletes everything inside the media dir and bumps the [generation]. Returns the names of
     * the entries that could not be deleted, or a single note when the dir cannot be listed.
     */
    fun wipe(ctx: Context): List<String> {
        // The counter rises before deletion starts, so a write that finishes during the wipe
        // already counts as stale.
        generation++
        val dir = File(ctx.cacheDir, DIR)
        if (!dir.exists()) return listOf()
        // A null listing means the folder cannot be read or is not a directory.
        if (dir.listFiles() == null) return listOf("media/ (список не прочитан)")
        // Bottom-up order deletes files before their parent folders; the media folder itself is
        // filtered out and kept.
        return dir.walkBottomUp()
            .filter { it != dir && !it.delete() }
            .map { "media/${it.name}" }
            .toList()
    }
}

/*
 * Groups feed measurement hooks whose bodies are empty, so calling them has no effect, plus a flag
 * fixed at false.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** Measurement hooks for the feed; they currently do nothing. */
internal object FeedProbe {
    fun layout(rows: Int, state: LazyListState) {}
    fun screenShown(conversationId: String) {}

    fun prepDone(n: Int, t0Ns: Long) {}

    const val loseRowsAtExit = false
}

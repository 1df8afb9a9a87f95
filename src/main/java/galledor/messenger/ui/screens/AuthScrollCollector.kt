/*
 * Turns a flow of scroll offsets into animated scrolls of a single ScrollState, letting the flow's
 * source decide where the view should land.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

// Forwards each positive scroll offset to the auth screen's scroll state; non-positive offsets are ignored.
internal class AuthScrollCollector(private val scroll: ScrollState) : FlowCollector<Int> {
    override suspend fun emit(offset: Int) {
        // animateScrollTo suspends while the animation runs, so each emit waits for it before the
        // next offset is taken.
        if (offset > 0) scroll.animateScrollTo(offset)
    }
}

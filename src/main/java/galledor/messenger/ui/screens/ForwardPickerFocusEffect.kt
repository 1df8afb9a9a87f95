/*
 * Suspending effect body that ignores its coroutine scope and asks the wrapped focus requester for
 * focus each time it runs.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Requests focus on [focus] when launched.
 */
internal class ForwardPickerFocusEffect(
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        focus.requestFocus()
    }
}

/*
 * Pulls focus off the auth form's fields and hides the keyboard, in a fixed order.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import galledor.messenger.ui.Diagnostics

// Takes focus away from the input fields: clears focus unconditionally, moves it to the given
// requester and hides the software keyboard.
internal class TakeFocusAction(
    private val focus: FocusManager,
    private val requester: FocusRequester,
    private val controller: SoftwareKeyboardController?,
    ) {
    operator fun invoke() {
        // force = true clears focus even if the focused node would otherwise hold on to it.
        focus.clearFocus(force = true)
        try {
            requester.requestFocus()
        } catch (_: IllegalStateException) {
            // Requester is not attached to any node.
            Diagnostics.log("focus.take", "failed")
        }
        // The controller may be null, in which case nothing is hidden. The keyboard is still
        // hidden when the focus request above failed.
        controller?.hide()
    }
}

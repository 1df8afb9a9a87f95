/*
 * A callable object that, when invoked, logs and dismisses input only if it was built with the IME
 * flag set.
 */
package galledor.messenger.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import galledor.messenger.ui.Diagnostics

/**
 * While the IME is shown, drops the focus and hides the keyboard.
 */
private class TakeFocusAction(
    private val imeUp: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        if (!imeUp) return
        Diagnostics.log("focus.take", "ime shown over window, hiding")
        focus.clearFocus(force = true)
        // With a null controller only the focus is cleared.
        keyboard?.hide()
    }
}

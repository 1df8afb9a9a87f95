/*
 * Supplies the pointer-input handler that listens for taps on the auth screen and clears focus
 * from whatever field holds it.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Clears field focus when the empty area of the auth screen is tapped.
internal class AuthTapHandler(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps waiting for gestures inside this scope, so one handler serves
        // every tap while the modifier stays attached.
        detectTapGestures(onTap = { focus.clearFocus() })
    }
}

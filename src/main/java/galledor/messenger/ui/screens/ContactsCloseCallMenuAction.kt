/*
 * Dismiss handler that sets the shared callMenu flag to false, closing the call menu.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState

internal class ContactsCloseCallMenuAction(
    private val callMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        callMenu.value = false
    }
}

/*
 * Long-press handler for a contact row: it plays the long-press haptic, then sets the shared
 * callMenu flag to true so the call menu opens.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class ContactsLongPressAction(
    private val haptic: HapticFeedback,
    private val callMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        callMenu.value = true
    }
}

/*
 * Handles a tap on a call-history row. In editing mode it toggles the call's id in the shared
 * selection. Otherwise it logs the tap and asks stores to start a call to the same peer with the
 * record's media type.
 */
package galledor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Stores

internal class CallRowTapAction(
    private val editing: Boolean,
    private val record: CallRecord,
    private val stores: Stores,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (editing) {
            val checked = record.callId in selected.value
            // A new set is assigned instead of changing the old one in place, so the MutableState
            // sees a different value.
            selected.value =
                if (checked) {
                    selected.value - record.callId
                } else {
                    selected.value + record.callId
                }
        } else {
            // For a mediaType named VIDEO this gives "video", which is logged as "call video".
            val kind = record.mediaType.name.lowercase()

            Diagnostics.log("calls.tap", "call $kind")
            stores.startCall(record.peer.userId, record.mediaType)
        }
    }
}

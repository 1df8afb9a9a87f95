/*
 * Adds the audio and video entries of the contact call menu to the enclosing dropdown's column.
 * Each click first closes the menu through the shared callMenu flag, then logs the choice and
 * starts a call to the peer's userId with the matching media type.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

@Composable
internal fun ColumnScope.ContactsCallMenu(
    stores: Stores,
    peer: PeerRef,
    callMenu: MutableState<Boolean>,
) {
    // The test tag lets UI tests find this item, and the icon has no content description because
    // the text label already names the action.
    DropdownMenuItem(
        text = { Text(L.t("call.audio")) },
        leadingIcon = { Icon(FoundationIcons.AudioCall, contentDescription = null) },
        onClick = {
            callMenu.value = false
            Diagnostics.log("contacts.tap", "call audio menu")
            stores.startCall(peer.userId, MediaType.AUDIO)
        },
        modifier = Modifier.testTag("contact.call.audio"),
    )
    // This item matches the audio item except for its label, icon, log text, tag and
    // MediaType.VIDEO.
    DropdownMenuItem(
        text = { Text(L.t("call.video")) },
        leadingIcon = { Icon(FoundationIcons.VideoCall, contentDescription = null) },
        onClick = {
            callMenu.value = false
            Diagnostics.log("contacts.tap", "call video menu")
            stores.startCall(peer.userId, MediaType.VIDEO)
        },
        modifier = Modifier.testTag("contact.call.video"),
    )
}

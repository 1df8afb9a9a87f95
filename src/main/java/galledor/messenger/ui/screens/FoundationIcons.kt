/*
 * The call icons of the contacts call menu: a handset for an audio call, a camera for a video call.
 */
package galledor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

internal object FoundationIcons {
    val AudioCall: ImageVector get() = Icons.Outlined.Call
    val VideoCall: ImageVector get() = Icons.Outlined.Videocam
}

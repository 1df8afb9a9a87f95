/*
 * Describes each runtime permission the app asks for: an icon, the Android manifest permission
 * string, and localized texts looked up by a key built from the constant's name.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.os.Build
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.ui.graphics.vector.ImageVector
import galledor.messenger.ui.L

enum class PermissionKind(val icon: ImageVector, val manifest: String?) {
    /**
     * Null below Android 13, where posting notifications needs no runtime permission, so
     * Permissions.isGranted treats it as granted.
     */
    NOTIFICATIONS(Icons.Filled.NotificationsActive,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null),
    CONTACTS(Icons.Filled.People, Manifest.permission.READ_CONTACTS),
    MICROPHONE(Icons.Filled.Mic, Manifest.permission.RECORD_AUDIO),
    CAMERA(Icons.Filled.PhotoCamera, Manifest.permission.CAMERA);

    /**
     * Keys follow perm.<lowercase name>.<suffix>, so MICROPHONE gives perm.microphone.title; the
     * getters call L.t again on every access.
     */
    val title: String get() = L.t("perm." + name.lowercase() + ".title")
    val why: String get() = L.t("perm." + name.lowercase() + ".why")
    val deniedText: String get() = L.t("perm." + name.lowercase() + ".denied")
}

/*
 * Describes one picked device media item: its URI, video flag and duration.
 */
package galledor.messenger.ui.screens

import android.net.Uri

data class DeviceMedia(val uri: Uri, val isVideo: Boolean, val durationMs: Long)

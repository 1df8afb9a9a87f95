/*
 * Shared defaults for CallMedia: NO_VPN_VIDEO is one read-only flow that always holds null.
 */
@file:JvmName("CallMediaKt")

package galledor.messenger.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val SCO_WAIT_MS = 4000L

internal val NO_VPN_VIDEO: StateFlow<VpnVideoLimit?> = MutableStateFlow(null)

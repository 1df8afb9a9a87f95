@file:JvmName("VpnProbeKt")

package galledor.messenger.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Статус-заглушка, когда контроллера пробы нет. */
val NO_VPN_PROBE: StateFlow<VpnStatus> = MutableStateFlow(VpnStatus.NONE)

package galledor.messenger.core

import galledor.messenger.ui.ConnTestVariant

/** One completed test variant with its measured round-trip time, available bandwidth and network label. */
data class ConnTestOutput(
  val variant: ConnTestVariant,
  val rttMs: Int? = null,
  val availKbps: Int? = null,
  val net: String? = null,
)

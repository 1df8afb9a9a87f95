/*
 * Process-wide diagnostic slots that are changed only through during and withOwn. Each call saves
 * the old values, installs the new ones, and restores the old ones in finally even if the block
 * throws, so nested calls unwind like a stack.
 */
package galledor.messenger.core

/** Diagnostics: the route and relay in force for the current call, plus our own leg.
 *  Values are set for the duration of a block and restored in `finally`. */
object CallRouteHint {
    var current: String? = null
        private set
    var relayNode: String? = null
        private set
    var ownRelay: String? = null
        private set
    var ownDiag: Boolean = false
        private set
    /** Own VPN node id. */
    var ownVpnNode: String? = null
        private set

    /** route/relayNode are in force for exactly the duration of [block]; the previous values are restored
     *  after. */
    fun <T> during(route: String?, relayNode: String? = null, block: () -> T): T {
        // Example: during("a") wrapping during("b") shows "b" inside the inner block, "a" again
        // after it, and the earlier value once the outer block ends.
        val pr = current; val pn = this.relayNode
        current = route; this.relayNode = relayNode
        return try { block() } finally { current = pr; this.relayNode = pn }
    }

    /** Own relay leg for the duration of [block]: (node, diag, vpnNode). */
    fun <T> withOwn(node: String?, diag: Boolean = false, vpnNode: String? = null, block: () -> T): T {
        // Touches only the own fields, so it nests freely with during.
        val pn = ownRelay; val po = ownDiag; val pv = ownVpnNode
        ownRelay = node; ownDiag = diag; ownVpnNode = vpnNode
        return try { block() } finally { ownRelay = pn; ownDiag = po; ownVpnNode = pv }
    }
}

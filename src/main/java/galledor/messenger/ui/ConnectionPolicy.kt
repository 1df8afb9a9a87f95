package galledor.messenger.ui

/**
 * Presence policy for the connection indicator.
 */
object ConnectionPolicy {
    /** How long to show CONNECTING. */
    const val CONNECTING_DELAY_MS = 5_000L
}

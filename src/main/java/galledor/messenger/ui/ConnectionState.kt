package galledor.messenger.ui

/**
 * Presence for the top connection indicator.
 */
enum class ConnectionState { ONLINE, OFFLINE, CONNECTING, MAINTENANCE }

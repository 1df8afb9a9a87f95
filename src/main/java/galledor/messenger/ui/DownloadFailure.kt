/*
 * Separates a download that failed for lack of storage from a network failure.
 */
package galledor.messenger.ui

enum class DownloadFailure { NO_SPACE, NETWORK }

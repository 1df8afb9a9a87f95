/*
 * Internal lifecycle states of a download, including failure and expiry.
 */
package galledor.messenger.ui

internal enum class DownloadState { NOT_LOADED, LOADING, READY, FAILED, EXPIRED }

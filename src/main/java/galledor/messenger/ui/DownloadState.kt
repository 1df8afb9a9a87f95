/*
 * Internal lifecycle states of a download, including failure and expiry.
 */
package galledor.messenger.ui

enum class DownloadState { NOT_LOADED, LOADING, READY, FAILED, EXPIRED }

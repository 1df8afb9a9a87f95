/*
 * Opening scroll index and offset, the resolved place or null, and any saved key no longer found.
 */
package galledor.messenger.ui.screens

internal data class FeedStart(val index: Int, val off: Int, val place: FeedPlace?, val lost: String?)

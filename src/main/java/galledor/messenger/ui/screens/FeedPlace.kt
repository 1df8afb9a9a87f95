/*
 * Names a feed position: either Bottom, or a Row given by key and off.
 */
package galledor.messenger.ui.screens

internal sealed class FeedPlace {
    object Bottom : FeedPlace()
    data class Row(val key: String, val off: Int) : FeedPlace()
}

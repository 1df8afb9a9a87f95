/*
 * Function object that maps any item to null, ignoring its argument.
 */
package galledor.messenger.ui.screens

internal object WallpapersGridKeyDefault : (Any) -> Any? {
    override fun invoke(item: Any) = null
}

/*
 * Function object that maps any item to null, ignoring its argument.
 */
package galledor.messenger.ui.screens

private object WallpapersGridKeyDefault : (Any) -> Any? {
    override fun invoke(it: Any) = null
}

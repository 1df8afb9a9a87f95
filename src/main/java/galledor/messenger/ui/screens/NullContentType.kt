/*
 * Returns null as the content type for every item, whatever the item is.
 */
package galledor.messenger.ui.screens

internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

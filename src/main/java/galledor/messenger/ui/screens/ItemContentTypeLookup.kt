/*
 * Maps an index to the content type of items[index], which may be null; an index outside items
 * throws.
 */
package galledor.messenger.ui.screens

internal class ItemContentTypeLookup<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps an index to the key of items[index]; an index outside items throws.
 */
package galledor.messenger.ui.screens

internal class ItemKeyLookup<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps an index to key(items[index]), and an index outside items makes the list lookup throw.
 */
package galledor.messenger.ui.screens

private class ContactsSecondItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

/*
 * Maps an index to contentType(items[index]), and an out-of-range index makes the list lookup
 * throw.
 */
package galledor.messenger.ui.screens

internal class ContactsSecondItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

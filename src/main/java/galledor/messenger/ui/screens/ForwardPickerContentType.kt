/*
 * Index-based content-type callback that passes the target at each index to an item-based
 * function.
 */
package galledor.messenger.ui.screens

internal class ForwardPickerContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<ForwardPickerTarget>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

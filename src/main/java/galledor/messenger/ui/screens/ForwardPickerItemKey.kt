/*
 * Turns a per-item key function into the grid's index-based form by passing it the target at each
 * index, which must lie within items.
 */
package galledor.messenger.ui.screens

/**
 * LazyGridScope requires key as a `(Int) -> Any` and `contentType` as a
 * `(Int) -> Any?`. The public DSL adapts user lambdas over items.
 */
internal class ForwardPickerItemKey(
    private val key: (Any) -> Any?,
    private val items: List<ForwardPickerTarget>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}

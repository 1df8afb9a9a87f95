/*
 * Fallback key or content-type function that returns null for every item.
 */
package galledor.messenger.ui.screens

/**
 * Item lambda that yields null for every item.
 */
internal object ForwardPickerDefaultKey : (Any) -> Any? {
    override operator fun invoke(value: Any): Any? = null
}

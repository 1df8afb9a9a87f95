/*
 * Content-type function that always returns null, whatever item it receives.
 */
package galledor.messenger.ui.screens

internal object ContactsItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

/*
 * Clears the shared SoonNotice text by setting it to null.
 */
package galledor.messenger.ui

suspend fun clearSoonNotice() {
    SoonNotice.text.value = null
}

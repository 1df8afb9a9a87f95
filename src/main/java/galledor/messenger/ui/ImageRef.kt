/*
 * A reference to an image the UI can load, such as a profile photo file, by its URI string.
 */
package galledor.messenger.ui

data class ImageRef(val uri: String)

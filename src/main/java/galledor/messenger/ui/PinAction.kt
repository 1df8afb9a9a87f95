/*
 * Tells PINNED apart from UNPINNED in the action field of PinNotice.
 */
package galledor.messenger.ui

enum class PinAction { PINNED, UNPINNED }

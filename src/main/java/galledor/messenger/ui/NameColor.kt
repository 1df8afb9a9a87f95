/*
 * Lists seven named colors as plain constants with no values attached.
 */
package galledor.messenger.ui

enum class NameColor {
    BLUE, GREEN, ORANGE,
    RED, PURPLE, TEAL,
    RASPBERRY,
}

/*
 * Holds process-wide mutable state of code delivery channels, starting with none disabled and two
 * offered.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.CodeChannel

internal object AuthSession {
    /** Code delivery channels turned off for this account. */
    var disabled = mutableSetOf<CodeChannel>()

    /** Code delivery channels offered to the user. */
    var available = listOf(CodeChannel.TELEGRAM, CodeChannel.CALL)
}

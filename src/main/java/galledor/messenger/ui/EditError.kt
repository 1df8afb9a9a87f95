/*
 * EditError is sealed, so a when over NotAllowed, Unsupported and Expired needs no else branch.
 */
package galledor.messenger.ui

/** Typed reasons a message edit failed, so callers can tell them apart without matching on messages. */
sealed class EditError : Exception() {
    data object NotAllowed : EditError()
    data object Unsupported : EditError()
    data object Expired : EditError()
}

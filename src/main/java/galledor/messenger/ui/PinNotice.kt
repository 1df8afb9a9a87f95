/*
 * Holds one pin event: the acting user, the action and the message id.
 */
package galledor.messenger.ui

data class PinNotice(val byUserId: String, val action: PinAction, val messageId: String)

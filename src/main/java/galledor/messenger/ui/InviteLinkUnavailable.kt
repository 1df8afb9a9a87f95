/*
 * Exception thrown when an invite link cannot be given; it carries no message.
 */
package galledor.messenger.ui

class InviteLinkUnavailable : Exception()

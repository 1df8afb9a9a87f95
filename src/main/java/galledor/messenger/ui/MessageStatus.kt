/*
 * Lists the delivery states a Message holds in its status field.
 */
package galledor.messenger.ui

enum class MessageStatus { SENDING, WAITING, DELIVERED, READ, FAILED }

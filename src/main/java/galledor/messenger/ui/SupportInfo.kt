/*
 * Support details: a user identifier and whether that user is a developer.
 */
package galledor.messenger.ui

data class SupportInfo(val userId: String, val isDeveloper: Boolean)

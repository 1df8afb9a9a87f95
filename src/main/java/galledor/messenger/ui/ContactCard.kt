package galledor.messenger.ui

/**
 * A device contact: display name, E.164 phone and, if known, the matched user id.
 */
data class ContactCard(val name: String, val phoneE164: String, val userId: String? = null)

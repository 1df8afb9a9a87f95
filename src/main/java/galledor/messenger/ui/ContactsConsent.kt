package galledor.messenger.ui

/**
 * User consent to find contacts via the address book.
 * UNKNOWN — not decided yet.
 */
enum class ContactsConsent { UNKNOWN, AGREED, DECLINED }

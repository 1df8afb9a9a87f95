/*
 * Declares what the UI needs for people data. It exposes streams of the current user, contacts,
 * contacts permission and upload consent. It also has commands to request permission, refresh
 * contacts, answer upload consent, edit the profile and get invite links.
 */
package galledor.messenger.ui

import kotlinx.coroutines.flow.Flow

interface PeoplePort {
    val me: Flow<PeerRef>
    val contacts: Flow<List<PeerRef>>
    val contactsPermission: Flow<PermissionState>
    val contactsConsent: Flow<ContactsConsent>
    val developer: PeerRef?

    fun requestContactsPermission()
    fun refreshContacts()

    fun agreeContactsUpload()
    fun declineContactsUpload()

    fun updateMe(displayName: String?, nameColor: NameColor?, avatar: LocalFile?)
    /**
     * The default body writes a diagnostics entry and then throws UnsupportedOperationException,
     * so callers must handle that exception.
     */
    suspend fun removeMyAvatar() { Diagnostics.log("people.removeMyAvatar", "not supported by core"); throw UnsupportedOperationException("removeMyAvatar: ядро не реализовало") }

    suspend fun setBlocked(userId: String, blocked: Boolean) { Diagnostics.log("people.setBlocked", "not supported by core"); throw UnsupportedOperationException("setBlocked: ядро не реализовало") }

    @Throws(InviteLinkUnavailable::class)
    suspend fun inviteLink(userId: String): String
}

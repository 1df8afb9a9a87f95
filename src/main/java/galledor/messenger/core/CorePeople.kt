/*
 * Builds the people side of the UI port from several reactive sources and sends profile edits to
 * the server. The contacts flow recomputes whenever the synced participants, the names version
 * counter, the blocked set or the upload consent changes, so a local rename re-emits every
 * contact. Contacts permission is held in a local state flow that changes only when request or
 * refresh is called; a shared preferences flag separates "denied" from "never asked". Profile
 * edits run on the injected scope, with the photo in its own coroutine apart from the name and
 * colour, so a failure in one does not stop the other.
 */
package galledor.messenger.core

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.json.JSONObject
import galledor.messenger.ui.ContactsConsent
import galledor.messenger.ui.InviteLinkUnavailable
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.NameColor
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.PeoplePort
import galledor.messenger.ui.PermissionState

/** Учётки и контакты (PeoplePort): список контактов — из синка телефонной книги,
 *  имена и цвета — из настроек профиля, моя учётка — из шлюза. */
class CorePeople(
    private val ctx: Context,
    private val sig: Signaling,
    private val names: Names,
    private val sync: ContactsSync,
    private val scope: CoroutineScope,
    private val chat: CoreChat,
    /** Свой идентификатор, пока шлюз его не сообщил. */
    private val myId: () -> String?,
    /** Хранилище фото профиля; без него фото недоступны. */
    private val avatars: Avatars? = null,
) : PeoplePort {
    /**
     * Computed once at construction, so a later change in system settings shows up only after
     * refreshContacts or requestContactsPermission.
     */
    private val permission = MutableStateFlow(state())
    /**
     * The names.version value is ignored. It only triggers a recompute, so that bookName,
     * profileName and peerColor are read again from the updated settings.
     */
    override val contacts = combine(sync.participants,
        names.version, chat.blocked, sync.consentState) { list, _, blocked, consent ->
        // Пока нет согласия на загрузку телефонной книги, список контактов пуст.
        if (consent != ContactsConsent.AGREED) return@combine emptyList()
        // Every synced participant is marked as a contact, and it counts as blocked only when its
        // userId is in the blocked set from CoreChat.
        list.map { p -> p.copy(
            // Имя контакта — из телефонной книги, имя профиля — из настроек,
            // иначе присланное сервером.
            bookName = names.bookName(p.userId),
            profileName = names.profileName(p.userId) ?: p.profileName,
            nameColor = names.peerColor(p.userId),
            inAddressBook = true,
            blocked = p.userId in blocked,
            // Путь к фото на устройстве держит [Avatars].
            avatar = avatars?.ref(p.userId)) }
    }

    /**
     * The id comes from the gateway first, then from myId(), then falls back to an empty string,
     * and the ref is rebuilt on each names.version change.
     */
    override val me = combine(sig.userId, names.version) { acc, _ ->
        val id = acc ?: myId() ?: ""
        // Свой ник — из настроек.
        PeerRef(id, names.profileName(id) ?: "", nameColor = names.peerColor(id),
            phoneE164 = names.myPhone, avatar = avatars?.ref(id))
    }

    override val developer: PeerRef? = null

    // === Учётки и контакты ===

    override val contactsPermission: Flow<PermissionState> = permission

    /** Состояние разрешения на контакты: granted — синк разрешён; denied отличим
     *  от not-determined по собственному флагу «уже спрашивали». */
    private fun state(): PermissionState = when {
        // A granted sync is checked first, so a user who was asked before and later granted access
        // reads GRANTED, not DENIED.
        sync.granted() -> PermissionState.GRANTED
        ctx.getSharedPreferences("core.flags", Context.MODE_PRIVATE)
            .getBoolean("contactsAsked", false) -> PermissionState.DENIED
        else -> PermissionState.NOT_DETERMINED
    }

    override fun requestContactsPermission() {
        // The flag is written before state() is read again, so after the first call any result
        // other than granted reads DENIED. No system prompt is shown here.
        ctx.getSharedPreferences("core.flags", Context.MODE_PRIVATE)
            .edit().putBoolean("contactsAsked", true).apply()
        permission.value = state()
        CoreLog.i("CONTACTS", "разрешение на контакты: ${permission.value}")
        // С выданным разрешением — следить за книгой и сразу запустить синк.
        if (permission.value == PermissionState.GRANTED) {
            sync.watchBook()
            // The book watch and an immediate sync start only when permission reads GRANTED.
            sync.request("разрешение получено", 0L)
        }
    }

    override fun refreshContacts() {
        // Перечитать разрешение и запросить синк.
        permission.value = state()
        sync.request("обновить", 0L)
    }

    override val contactsConsent: Flow<ContactsConsent> = sync.consentState

    override fun agreeContactsUpload() = sync.agree()
    override fun declineContactsUpload() = sync.decline()

    @Throws(InviteLinkUnavailable::class)
    override suspend fun inviteLink(userId: String): String {
        // Every call throws, so an invite link is never returned.
        throw InviteLinkUnavailable()
    }

    override suspend fun setBlocked(userId: String, blocked: Boolean) = chat.setBlocked(userId, blocked)

    // === Собственная учётка и её настройки ===

    override fun updateMe(displayName: String?, nameColor: NameColor?,
                          avatar: LocalFile?) {
        // Загрузка фото — отдельной корутиной: ошибка фото
        // не мешает сохранению имени.
        avatar?.let { f ->
            scope.launch {
                val store = avatars
                // Without an avatar store the photo is only logged as an error, and the caller
                // gets no failure.
                if (store == null) {
                    CoreLog.e("PEOPLE", "фото профиля: хранилище фото не подключено")
                    return@launch
                }
                try {
                    store.saveMine(f)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope still ends the
                    // coroutine. Other errors are only logged.
                    throw e
                } catch (e: Exception) {
                    CoreLog.e("PEOPLE", "фото профиля не сохранено: ${e.javaClass.simpleName} ${e.message ?: ""}")
                }
            }
        }
        // When only a photo is given, no profile request is sent.
        if (displayName == null && nameColor == null) return
        scope.launch {
            // Сначала — на сервер, затем имя и цвет в локальные настройки.
            try {
                sig.request(JSONObject()
                    .put("type", "profile.set")
                    .apply { displayName?.let { put("display_name", it.trim()) }
                        nameColor?.let { put("name_color", it.name.lowercase()) } })
                // Local names change only after the server request returns without throwing. If
                // the gateway has no user id yet, the server is updated but the local settings are
                // not.
                val myId = sig.userId.value ?: return@launch
                displayName?.let { names.setProfileName(myId, it.trim()) }
                nameColor?.let { names.setColor(myId, it.name.lowercase()) }
                CoreLog.i("PROFILE", "профиль сохранён")
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // A ServerError is logged by its code only; any other exception is logged by class
                // name and message.
                val how = (e as? ServerError)?.code ?: "${e.javaClass.simpleName} ${e.message ?: ""}"
                CoreLog.e("PROFILE", "профиль не сохранён: $how")
            }
        }
    }

    override suspend fun removeMyAvatar() {
        // Without a store, removal throws ProfilePhotoError with both message texts instead of
        // returning quietly.
        val store = avatars ?: throw ProfilePhotoError(T(
            "Фото профиля в этой сборке недоступны",
            "Profile photos are not available in this build"))
        store.removeMine()
    }
}

/*
 * The contacts tab. Until the user agrees to match the phone book on the server it shows that
 * consent step (agree, or "not now" while undecided); then the state of the contacts permission
 * (ask, or open the system settings after a refusal); then the people from the phone book who are
 * in the app, with message and call buttons, and below them those who are not in the app yet.
 */
package galledor.messenger.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import galledor.messenger.ui.ContactsConsent
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.DisplayNameComparator
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.PermissionState
import galledor.messenger.ui.PrimaryButton
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG

/**
 * Each state comes from a store flow, and the when checks them in a fixed order: consent first,
 * then permission, then the list. Because of that order, the permission is not looked at until
 * consent is AGREED.
 */
@Composable
fun ContactsScreen() {
    val stores = LocalStores.current
    val nav = LocalNav.current
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val consent by stores.contactsConsent.collectAsState()
    val permission by stores.contactsPermission.collectAsState()
    val contacts by stores.contacts.collectAsState()
    // Ответ системы на запрос READ_CONTACTS: ядро перечитывает разрешение и при выдаче начинает сверку.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Diagnostics.log("contacts.permission", if (granted) "granted" else "denied")
        // The granted flag only goes to the log. The screen takes its state from
        // stores.contactsPermission once the store has read it again.
        stores.people.requestContactsPermission()
    }

    Column(Modifier.fillMaxSize()) {
        TabHeader(title = { TabTitle(L.t("tab.contacts")) })
        when {
            // Пока ядро не сообщило о согласии, ничего не показываем.
            consent == null -> Unit
            // Every consent other than AGREED lands here, DECLINED included. A null secondary
            // hides the "not now" button, so it shows only while the user is still undecided.
            // Agreeing gets the launcher as its way to ask for the permission, and an empty
            // callback for when it is done.
            consent != ContactsConsent.AGREED -> ContactsNotice(
                L.t("perm.contacts.title"), L.t("perm.contacts.why"), L.t("perm.contacts.agree"), "contacts.agree",
                secondary = if (consent == ContactsConsent.DECLINED) null else L.t("perm.contacts.notNow"),
                onSecondary = { ContactsConsentFlow.decline(stores) },
            ) { ContactsConsentFlow.agree(ctx, stores, { launcher.launch(it) }) {} }

            // After a refusal the user is sent to the system settings for the app, and this screen
            // does not ask again.
            permission == PermissionState.DENIED -> ContactsNotice(
                L.t("contacts.noPermissionTitle"), L.t("contacts.noPermissionBody"), L.t("contacts.openSettings"),
                "contacts.openSettings",
            ) { Permissions.openSettings(ctx) }

            // This is the only branch that starts the system permission request straight from this
            // screen.
            permission == PermissionState.NOT_DETERMINED -> ContactsNotice(
                L.t("perm.contacts.title"), L.t("perm.contacts.why"), L.t("contacts.allow"), "contacts.allow",
            ) {
                Diagnostics.log("contacts.permission", "request")
                launcher.launch(PermissionKind.CONTACTS.manifest!!)
            }

            else -> {
                // The split goes by the active flag, so each contact falls into exactly one list.
                // Each list is sorted by display name with its own comparator.
                val active = contacts.filter { it.active }.sortedWith(DisplayNameComparator())
                val inactive = contacts.filter { !it.active }.sortedWith(DisplayNameComparator())
                LazyColumn(Modifier.fillMaxSize().testTag("contacts.list")) {
                    // LIMITED still shows the list, with a hint above it. Every state not caught
                    // earlier also reaches this list.
                    if (permission == PermissionState.LIMITED) item { Hint(L.t("contacts.limited")) }
                    // The header shows the count even when it is zero. For example, two active
                    // contacts format "contacts.inApp" with 2. With no active contacts, the empty
                    // hint below follows the header.
                    item { SectionTitle(L.f("contacts.inApp", active.size)) }
                    val contact = ContactListItem(active, nav, stores, p, haptic)
                    // There is one lazy item per active contact. Each row is drawn by the contact
                    // object built above, which receives the item scope and the index.
                    items(
                        count = active.size,
                        contentType = ContactsFirstItemContentType(ContactsItemNoContentType, active),
                    ) { contact(this, it) }
                    if (active.isEmpty()) item { Hint(L.t("contacts.empty")) }
                    // The section for contacts not yet in the app, title included, is left out
                    // entirely when it is empty, unlike the section above.
                    if (inactive.isNotEmpty()) {
                        item { SectionTitle(L.t("contacts.inactive")) }
                        val row = ContactsListItem(inactive, p)
                        items(
                            count = inactive.size,
                            contentType = ContactsSecondItemContentType(ContactsItemNoContentType, inactive),
                        ) { with(row) { invoke(it) } }
                    }
                    // This hint always closes the list, whatever the sections held.
                    item { Hint(L.t("contacts.hint")) }
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // The text spans the full width in the palette's secondary colour. It is used for notes inside
    // the list, not for headers.
    Text(
        text, color = TG.secondary(LocalPalette.current), fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** Объяснение с главной кнопкой и необязательной второй. */
@Composable
private fun ContactsNotice(
    title: String,
    body: String,
    action: String,
    tag: String,
    secondary: String? = null,
    onSecondary: () -> Unit = {},
    onAction: () -> Unit,
) {
    // The primary action is always shown. The second button appears only when secondary text is
    // given.
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().padding(24.dp).testTag("contacts.notice"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(body, color = TG.secondary(p), fontSize = 15.sp, textAlign = TextAlign.Center)
        // The caller's tag goes on a wrapping Column, so each notice's primary action can be found
        // by its own tag. The second button always carries "contacts.notNow".
        Column(Modifier.testTag(tag)) { PrimaryButton(p, action, onClick = onAction) }
        if (secondary != null) {
            TextButton(onClick = onSecondary, modifier = Modifier.testTag("contacts.notNow")) { Text(secondary) }
        }
    }
}

/** Тап по контакту — его карточка. */
internal fun openPeerAction(nav: NavHostController, ref: PeerRef): () -> Unit = {
    Diagnostics.log("contacts.tap", "peer")
    nav.navigate("peer/${ref.userId}?from=contacts")
}

/** Кнопка «Написать» — переписка с контактом. */
internal fun messageAction(nav: NavHostController, stores: Stores, ref: PeerRef): () -> Unit = {
    Diagnostics.log("contacts.tap", "message")
    nav.navigate("chat/${stores.chat.conversationWith(ref.userId)}")
}

/**
 * Sets the accessibility description of the element it is applied to as the localized
 * "contacts.message" text, read when the element is composed.
 */
internal fun SemanticsPropertyReceiver.messageSemantics() {
    contentDescription = L.t("contacts.message")
}

/*
 * Records the user's answer about uploading the phone book and, on agreement, makes sure read
 * access to contacts is obtained.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.Context

import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Stores

/** Согласие с загрузкой телефонной книги → запрос доступа к контактам. */
object ContactsConsentFlow {
    /** Пользователь согласился. Фиксируем согласие; если доступа к контактам ещё нет — запрашиваем его. */
    fun agree(
        ctx: Context,
        stores: Stores,
        launch: (String) -> Unit,
        done: () -> Unit,
    ) {
        Diagnostics.log("contacts.consent", "agreed v1")
        stores.people.agreeContactsUpload()
        // With access already granted, the store is told right away and done runs; otherwise the
        // system permission request is launched and done is not called here.
        if (Permissions.isGranted(ctx, PermissionKind.CONTACTS)) {
            stores.people.requestContactsPermission()
            done()
        } else {
            Diagnostics.log("contacts.permission", "request")
            launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /** Пользователь отказался от загрузки контактов. */
    fun decline(stores: Stores) {
        Diagnostics.log("contacts.consent", "declined")
        stores.people.declineContactsUpload()
    }
}

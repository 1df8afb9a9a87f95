/*
 * Provides wipeAccountTraces, which clears the contact-search consent, the log and the diagnostics
 * data left by a previous account.
 */
package galledor.messenger

import android.content.Context
import galledor.messenger.core.ContactsConsentStore
import galledor.messenger.core.CoreLog
import galledor.messenger.ui.Diagnostics

/** Стереть следы прошлого аккаунта: согласие на поиск контактов, журнал
 * и данные диагностики. */
fun wipeAccountTraces(ctx: Context) {
    ContactsConsentStore.wipe(ctx)
    CoreLog.wipe(ctx)
    Diagnostics.wipeAccount(ctx)
}

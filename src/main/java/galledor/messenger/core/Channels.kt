/*
 * Renames an existing notification channel and re-registers it only when the name, or a given
 * description, differs. Missing channels are skipped.
 */
package galledor.messenger.core

import android.app.NotificationManager

fun NotificationManager.renameChannel(
    id: String,
    name: String,
    description: String? = null
) {
    val ch = getNotificationChannel(id) ?: return

    if (ch.name?.toString() == name &&
        (description == null || ch.description == description)
    ) return

    ch.name = name
    if (description != null) ch.description = description

    createNotificationChannel(ch)

    CoreLog.i("NOTIFY", "канал $id — название на языке приложения")
}

/*
 * Builds one diagnostic string about the system settings that decide whether an incoming call can
 * ring and be shown. `line` reads each setting live, adds one labelled entry per setting in a
 * fixed order, and joins them. `dnd` and `importance` turn platform constants into readable text
 * and fall back to the raw number for values they do not list.
 */
package galledor.messenger

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * Состояние системы, от которого зависит показ входящего вызова: «Не беспокоить»,
 * полноэкранный показ, уведомления приложения, канал звонков, ограничение фона.
 * Всё собирается в одну строку для [galledor.messenger.core.CoreLog].
 */
internal object IncomingEnv {

    /** Готовая строка для [galledor.messenger.core.CoreLog]. */
    fun line(ctx: Context): String {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val p = buildList {
            add(
                "«Не беспокоить»: " + try {
                    dnd(nm)
                } catch (e: RuntimeException) {
                    "не прочитано (${e.javaClass.simpleName}: ${e.message})"
                },
            )
            add(
                "доступ к правилам «Не беспокоить»: " +
                    if (nm.isNotificationPolicyAccessGranted) "есть" else "нет",
            )
            // На Android 14+ полноэкранный показ разрешается отдельно.
            add(
                "на весь экран: " + if (Build.VERSION.SDK_INT >= 34) {
                    // `canUseFullScreenIntent` exists only from API 34, hence the version check;
                    // below it the entry states that no permission is required.
                    if (nm.canUseFullScreenIntent()) "разрешено" else "НЕ разрешено"
                } else {
                    "не нужно разрешение (Android < 14)"
                },
            )
            add(
                "уведомления приложения: " +
                    if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                        "включены"
                    } else {
                        "ВЫКЛЮЧЕНЫ"
                    },
            )
            // The channel is looked up by the fixed id `calls_ring`; null means the app has no
            // channel with that id, and then importance and bypass are not reported.
            val ch = nm.getNotificationChannel("calls_ring")
            add(
                "канал звонков: " + if (ch == null) {
                    "нет канала"
                } else {
                    "важность ${importance(ch.importance)}, " +
                        "обход «Не беспокоить» ${if (ch.canBypassDnd()) "да" else "нет"}"
                },
            )
            // `isBackgroundRestricted` is API 28+, so on older systems this entry is left out
            // entirely rather than reported.
            if (Build.VERSION.SDK_INT >= 28) {
                val restricted = ctx.getSystemService(ActivityManager::class.java)
                    .isBackgroundRestricted
                add("фон ограничен: " + if (restricted) "ДА" else "нет")
            }
            // Переключатель HyperOS «всплывающие окна в фоне» публичным API не читается — только отмечаем.
            add("HyperOS «всплывающие окна в фоне»: не читается публичным API")
        }
        // Entries are separated by semicolons, e.g. «Не беспокоить»: выключено; доступ к правилам
        // «Не беспокоить»: нет; …
        return p.joinToString("; ")
    }

    private fun dnd(nm: NotificationManager): String = when (nm.currentInterruptionFilter) {
        NotificationManager.INTERRUPTION_FILTER_ALL -> "выключено"
        NotificationManager.INTERRUPTION_FILTER_PRIORITY -> {
            val pol = nm.notificationPolicy
            // The infix `and` binds tighter than `!=`, so each line tests one bit of
            // `priorityCategories`; a set bit means that category may pass in priority mode.
            val callsCut = pol.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS != 0
            val repeatCut = pol.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS != 0
            // The sender filter is shown only when calls pass; an unlisted value is printed as its
            // raw number inside the text.
            val who = when (pol.priorityCallSenders) {
                NotificationManager.Policy.PRIORITY_SENDERS_ANY -> "от всех"
                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS -> "от контактов"
                NotificationManager.Policy.PRIORITY_SENDERS_STARRED -> "от избранных"
                else -> "от кого — нет данных (${pol.priorityCallSenders})"
            }
            "только важные, звонки " + (if (callsCut) "пропускаются $who" else "НЕ пропускаются") +
                ", повторные " + (if (repeatCut) "пропускаются" else "нет")
        }
        NotificationManager.INTERRUPTION_FILTER_ALARMS -> "только будильники (звонки не пропускаются)"
        NotificationManager.INTERRUPTION_FILTER_NONE -> "ПОЛНАЯ ТИШИНА (звонки не пропускаются)"
        else -> "нет данных (${nm.currentInterruptionFilter})"
    }

    /**
     * Levels not listed here fall through to the plain number.
     */
    private fun importance(i: Int): String = when (i) {
        NotificationManager.IMPORTANCE_NONE -> "выключен"
        NotificationManager.IMPORTANCE_MIN -> "минимальная"
        NotificationManager.IMPORTANCE_LOW -> "низкая (без звука)"
        NotificationManager.IMPORTANCE_DEFAULT -> "средняя (звук, без всплывающего)"
        NotificationManager.IMPORTANCE_HIGH -> "высокая"
        else -> i.toString()
    }
}

/*
 * Builds two settings screens, one for notification permission and one for account deletion, from
 * shared palette, navigation and store locals. The notification pane reads the live grant once on
 * entry and again on every ON_RESUME, because the only way to change it is the system settings
 * pane that openNotificationSettings launches. The deletion screen moves through a small state
 * machine: the red button sets first, the first dialog hands over to second, and confirming second
 * sets busy and runs the store's deleteAccount in a coroutine. While busy, the button click,
 * header back and system back are all inert, and any failure lands in error as a localized
 * message.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import galledor.messenger.ui.Card
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PrimaryButton

/** Is app-level notification delivery allowed right now? Drives the live state badge. */
fun notificationsEnabled(ctx: Context): Boolean =
    NotificationManagerCompat.from(ctx).areNotificationsEnabled()

/** Open this app's system notification settings pane. Fire-and-forget: the grant
 *  can only change from *there*, so re-checking state here would be pointless —
 *  [NotificationsScreen]'s lifecycle observer re-reads it when we return. */
fun openNotificationSettings(ctx: Context) {
    // The action targets this app's own pane by passing the package name as the extra.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
    try {
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without FLAG_ACTIVITY_NEW_TASK throws. The catch also covers devices where no activity
        // handles this settings action.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        Diagnostics.log("settings.notif", "open")
    } catch (e: Exception) {
        // Settings could not be opened: tell the user instead of doing nothing.
        Diagnostics.log("settings.notif.error", e.javaClass.simpleName)
        // The failure is logged by exception class name only, so no message text reaches
        // diagnostics.
        notifyUser(ctx, L.t("err.unknown"))
    }
}

/** Notifications pane: a single grant row. Granting happens entirely in system
 *  settings, so the only action is "open settings". The state badge refreshes on
 *  ON_RESUME, which is what makes the return from settings visible. */
@Composable
fun NotificationsScreen() {
    val p = LocalPalette.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // The initial value is read synchronously at first composition, so the badge is correct before
    // any lifecycle event arrives. remember keeps the same state object across recompositions so
    // the observer below writes into what the UI reads.
    val enabledState = remember { mutableStateOf(notificationsEnabled(ctx)) }

    // Settings opens outside the app; when the user flips the grant and comes
    // back, re-read live state so the badge tracks reality. A plain remember'd
    // read would stay stale without this.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets a fresh observer. onDispose removes it so a disposed
    // screen is not kept alive by the lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) enabledState.value = notificationsEnabled(ctx)
        }
        // A newly added observer is brought up to the owner's current state, so if the screen is
        // already resumed, ON_RESUME fires at once and re-reads the grant.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(modifier = Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState())) {
        ScreenHeader(L.t("tg.notifications"), onBack = { nav.popBackStack() })
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Reading the state here makes this block recompose whenever the observer writes a new
            // value.
            val enabled = enabledState.value
            Card(p) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(L.t("perm.notifications.title"), color = p.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The grant picks the message key, test tag and colour together. For example,
                    // enabled=false gives "perm.notifications.denied", tag "notif.off" and
                    // p.error.
                    Text(
                        text = L.t(
                            if (enabled) "perm.notifications.why" else "perm.notifications.denied",
                        ),
                        modifier = Modifier.testTag(if (enabled) "notif.on" else "notif.off"),
                        color = if (enabled) p.text2 else p.error,
                        fontSize = 16.sp,
                    )
                }
            }
            // Tag on the wrapper box that holds the button; the state badge above is the feedback.
            Box(modifier = Modifier.testTag("notif.open"), contentAlignment = Alignment.TopStart) {
                // The click only launches settings. The badge changes solely through the ON_RESUME
                // re-read after the user returns.
                PrimaryButton(p, L.t("contacts.openSettings")) { openNotificationSettings(ctx) }
            }
        }
    }
}

/** Account deletion screen: a two-step confirm, then the account store's
 *  deleteAccount does the cleanup. */
@Composable
fun DeleteAccountScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // first and second are the two confirmation dialogs. At most one is true at a time, because
    // confirming the first clears it before setting the second.
    val first = remember { mutableStateOf(false) }
    val second = remember { mutableStateOf(false) }
    // Deletion can take a moment. Show that work instead of leaving an enabled
    // button that looks like the tap did nothing.
    val busy = remember { mutableStateOf(false) }
    // Null means no failure to show. It is reset to null on every new confirmed attempt, so a
    // stale failure message does not linger.
    val error = remember { mutableStateOf<String?>(null) }
    // The list is rebuilt on each recomposition. Its order is the display order of the rows.
    val items = listOf(
        DeleteItem(Icons.Outlined.PersonOff, "delete.item.account"),
        DeleteItem(Icons.Outlined.Inbox, "delete.item.queue"),
        DeleteItem(Icons.Outlined.PhoneAndroid, "delete.item.history"),
        DeleteItem(Icons.Outlined.People, "delete.item.peers"),
    )

    // Ignore system back while the delete result is pending. The explicit header
    // control below uses the same guard.
    BackHandler(enabled = busy.value) { Diagnostics.log("account.delete", "back ignored while waiting") }

    Column(modifier = Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState())) {
        ScreenHeader(
            title = L.t("settings.deleteAccount"),
            onBack = { if (!busy.value) nav.popBackStack() },
        )
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(L.t("delete.title"), color = p.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(L.t("delete.lead"), color = p.text2, fontSize = 17.sp)

            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(p.surface).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items.forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The badge uses the error colour at 12% alpha behind a full-strength
                        // error icon.
                        Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(p.error.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                            Icon(item.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.error)
                        }
                        Spacer(Modifier.width(14.dp))
                        Text(L.t(item.key), color = p.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
            Text(L.t("delete.keep"), color = p.text2, fontSize = 15.sp)
            // This text is shown only when a deletion attempt has failed.
            error.value?.let { Text(it, color = p.error, fontSize = 17.sp, modifier = Modifier.testTag("delete.error")) }
            Box(
                // Tagged on the node that carries the click.
                modifier = Modifier.fillMaxWidth()
                    .height(60.dp)
                    .clip(CircleShape)
                    .background(p.error.copy(alpha = if (busy.value) 0.5f else 1f))
                    .testTag("delete.button")
                    .then(if (busy.value) Modifier else Modifier.clickable { first.value = true }),
                contentAlignment = Alignment.Center,
            ) {
                if (busy.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp).testTag("delete.busy"),
                        color = Color.White,
                    )
                } else {
                    Text(L.t("delete.button"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // Any dismissal of this dialog returns to the idle screen without touching busy or error.
    if (first.value) AlertDialog(
        onDismissRequest = { first.value = false },
        confirmButton = {
            TextButton(onClick = { first.value = false; second.value = true }, modifier = Modifier.testTag("delete.confirm1")) {
                Text(L.t("delete.confirm1Button"), color = p.error)
            }
        },
        dismissButton = { TextButton(onClick = { first.value = false }) { Text(L.t("cancel")) } },
        title = { Text(L.t("delete.confirm1Title")) },
        text = { Text(L.t("delete.confirm1Body")) },
    )
    // Only confirming this dialog leads to deleteAccount.
    if (second.value) AlertDialog(
        onDismissRequest = { second.value = false },
        confirmButton = {
            TextButton(onClick = {
                second.value = false
                busy.value = true
                error.value = null
                Diagnostics.log("account.delete", "confirmed")
                scope.launch {
                    // busy is already true before this coroutine starts, so the button locks in
                    // the same frame as the tap, not after the launch is scheduled.
                    try {
                        stores.account.deleteAccount()
                    } catch (e: CancellationException) {
                        // Rethrowing lets cancellation propagate when the composition's scope is
                        // cancelled, such as when the screen leaves. In that case the busy reset
                        // below is skipped, because the state belongs to a screen that is gone.
                        throw e
                    } catch (e: Exception) {
                        // Any other exception becomes a localized message shown above the button,
                        // and the exception itself is logged by class name only.
                        error.value = L.t("delete.failed")
                        Diagnostics.log("account.delete.error", e.javaClass.simpleName)
                    }
                    // Runs after both success and a caught failure, re-enabling the button and
                    // back navigation.
                    busy.value = false
                }
            }, modifier = Modifier.testTag("delete.confirm2")) { Text(L.t("delete.confirm2Button"), color = p.error) }
        },
        dismissButton = { TextButton(onClick = { second.value = false }) { Text(L.t("cancel")) } },
        title = { Text(L.t("delete.confirm2Title")) },
        text = { Text(L.t("delete.confirm2Body")) },
    )
}

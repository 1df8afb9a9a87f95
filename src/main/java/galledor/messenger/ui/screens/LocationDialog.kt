/*
 * Builds the dialog shown when attaching a location runs into a problem, and opens system settings
 * for it. LocationIssueDialog maps a LocationOutcome to a body text and a list of (label, test
 * tag, action) triples. These are drawn as full-width buttons under the body, with a fixed Cancel
 * button that calls onDismiss. The Boolean given to onSettings matches the appDetails flag of
 * openLocationSettings: true for the app's own details page, false for device location settings.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.L

/** Открывает настройки приложения или геолокации; при сбое сообщает пользователю. */
fun openLocationSettings(ctx: Context, appDetails: Boolean) {
    val intent = if (appDetails)
        // The "package" URI with this app's package name targets this app's details page, not
        // another app's.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
    else
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is not an Activity.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Logged only after startActivity returns without throwing.
        Diagnostics.log("location.settings", if (appDetails) "app" else "location")
    } catch (e: Exception) {
        // Any exception, such as no activity handling the intent, is logged by class name and
        // reported to the user instead of propagating.
        Diagnostics.log("location.settings.error", e.javaClass.simpleName)
        notifyUser(ctx, L.t("location.settingsFailed"))
    }
}

@Composable
fun LocationIssueDialog(
    outcome: LocationOutcome,
    onRetry: () -> Unit,
    onAllow: () -> Unit,
    onSettings: (Boolean) -> Unit,
    onSendAsIs: (GeoPoint) -> Unit,
    onDismiss: () -> Unit
) {
    val ru = L.language == AppLanguage.RU
    // Текст и набор кнопок действий зависят от сценария.
    val (body, actions) = when (outcome) {
        is LocationOutcome.Got -> {
            // The localized accuracy text is built once and is shared by both Got branches.
            val acc = LocationPolicy.accuracyText(outcome.accuracyM, ru) { L.t(it) }
            // ROUGH_ACCESS offers Allow in place of Retry; a Got outcome with any other quality is
            // treated as inaccurate.
            if (outcome.quality == LocationPolicy.Quality.ROUGH_ACCESS) {
                // Send-as-is captures outcome.point, so the imprecise fix can still be sent.
                L.f("location.roughBody", acc) to listOf(
                    Triple(L.t("location.allow"), "loc.allow", onAllow),
                    Triple(L.t("location.sendAsIs"), "loc.asIs") { onSendAsIs(outcome.point) }
                )
            } else {
                L.f("location.inaccurateBody", acc) to listOf(
                    Triple(L.t("retry"), "loc.retry", onRetry),
                    Triple(L.t("location.sendAsIs"), "loc.asIs") { onSendAsIs(outcome.point) }
                )
            }
        }
        is LocationOutcome.Failed -> {
            // The same retry triple ends every failure branch, so Retry is always the last action.
            val retry = Triple(L.t("retry"), "loc.retry", onRetry)
            when (outcome.reason) {
                // NO_PERMISSION opens the app details page (true), and PROVIDERS_OFF opens
                // location settings (false).
                LocationFailure.NO_PERMISSION ->
                    L.t("location.denied") to listOf(
                        Triple(L.t("location.openSettings"), "loc.settings") { onSettings(true) }, retry)
                LocationFailure.PROVIDERS_OFF ->
                    L.t("location.off") to listOf(
                        Triple(L.t("location.openSettings"), "loc.settings") { onSettings(false) }, retry)
                LocationFailure.TIMEOUT ->
                    L.f("location.timeout", "15") to listOf(retry)
                // NO_FIX and ERROR share one message and offer only Retry.
                LocationFailure.NO_FIX, LocationFailure.ERROR ->
                    L.t("location.failed") to listOf(retry)
            }
        }
    }
    // The back button or a tap outside also calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("loc.cancel")) { Text(L.t("cancel")) }
        },
        title = { Text(L.t("attach.location")) },
        text = {
            // Все варианты — обычные кнопки на всю ширину.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(body, modifier = Modifier.testTag("loc.body"))
                // Buttons appear in list order, and each test tag lets tests find a specific
                // action.
                actions.forEach { (label, tag, action) ->
                    TextButton(onClick = action, modifier = Modifier.fillMaxWidth().testTag(tag)) {
                        Text(label)
                    }
                }
            }
        },
        modifier = Modifier.testTag("loc.dialog")
    )
}

/*
 * Drives the in-app self-update screen from a SelfUpdateState value. showsPanel picks the states
 * that get a panel, updateNow starts an in-app update or falls back to a link, SelfUpdateSizeLine
 * shows the download size, and SelfUpdatePanel draws one section per state. Every user action is
 * logged under "update.self" and then handed to stores.account (start, cancel, open
 * install-permission settings). The composables keep no update state of their own; what they show
 * changes only when the caller passes a new state.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.SelfUpdateState
import galledor.messenger.ui.Stores

/**
 * True for exactly the five states that SelfUpdatePanel draws content for. Ready and any other
 * state give false, which matches the panel's else branch that draws nothing.
 */
fun SelfUpdateState.showsPanel(): Boolean =
    this is SelfUpdateState.Downloading || this is SelfUpdateState.Verifying ||
        this is SelfUpdateState.NeedsInstallPermission || this is SelfUpdateState.Installing ||
        this is SelfUpdateState.Failed

/**
 * Returns true once the in-app update has been started from Ready. In every other state it returns
 * openLink's own result, so the caller learns whether the fallback did anything.
 */
fun updateNow(st: SelfUpdateState, stores: Stores, openLink: () -> Boolean): Boolean =
    if (st is SelfUpdateState.Ready) {
        Diagnostics.log("update.self", "start")
        stores.account.startSelfUpdate()
        true
    } else openLink()

@Composable
internal fun SelfUpdateSizeLine(st: SelfUpdateState) {
    val p = LocalPalette.current
    // Draws nothing unless the state is Ready with a known positive size. A null size, a size of
    // 0, or any other state returns before the Text is built.
    val size = (st as? SelfUpdateState.Ready)?.sizeBytes?.takeIf { it > 0L } ?: return
    Text(
        L.f("selfUpdate.size", Fmt.bytes(size)),
        Modifier.testTag("selfupdate.size"),
        color = p.text2, fontSize = 15.sp,
    )
}

@Composable
internal fun SelfUpdatePanel(
    st: SelfUpdateState,
    stores: Stores,
    onLater: (() -> Unit)?,
    onManual: () -> Unit,
) {
    val p = LocalPalette.current
    // Called before leaving for system settings or retrying, so a keyboard left open elsewhere on
    // the screen is closed first.
    val hideKeyboard = rememberHideKeyboard()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(p.surface)
            .padding(20.dp)
            .testTag("selfupdate.panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Ready and any state not listed here fall into else, which leaves an empty padded card,
        // so callers should gate this panel with showsPanel.
        when (st) {
            is SelfUpdateState.Downloading -> {
                Text(
                    L.f("selfUpdate.downloading",
                        Fmt.bytes(st.doneBytes), Fmt.bytes(st.totalBytes)),
                    Modifier.testTag("selfupdate.downloading"),
                    color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // This guard prevents a division by zero when the total is unknown. For example, 5
                // MB done of 10 MB gives 0.5. coerceIn clamps overshoot, so 12 of 10 shows 1.0.
                // The lambda reads the fraction at draw time.
                if (st.totalBytes > 0) {
                    LinearProgressIndicator(
                        progress = { (st.doneBytes.toFloat() / st.totalBytes).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Total size unknown: show an indeterminate bar
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // The download is cancelled first, then onLater runs if it was given. When onLater
                // is null, only the download stops, and the panel stays until the store reports a
                // new state.
                TextButton(
                    onClick = {
                        Diagnostics.log("update.self", "cancel")
                        stores.account.cancelSelfUpdate()
                        onLater?.invoke()
                    },
                    modifier = Modifier.testTag("selfupdate.cancel"),
                ) { Text(L.t("cancel")) }
            }
            SelfUpdateState.Verifying -> {
                CircularProgressIndicator()
                Text(
                    L.t("selfUpdate.verifying"),
                    Modifier.testTag("selfupdate.verifying"),
                    color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            SelfUpdateState.NeedsInstallPermission -> {
                Text(
                    L.t("selfUpdate.permission.title"),
                    color = p.text, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    L.t("selfUpdate.permission.body"),
                    Modifier.testTag("selfupdate.permission"),
                    color = p.text2, fontSize = 16.sp, textAlign = TextAlign.Center,
                )
                // Only opens the system install-permission settings and changes no state here; the
                // panel moves on when the store reports a different state.
                AuthButton(
                    L.t("contacts.openSettings"),
                    tag = "selfupdate.permission.open",
                ) {
                    hideKeyboard()
                    Diagnostics.log("update.self", "openInstallPermissionSettings")
                    stores.account.openInstallPermissionSettings()
                }
            }
            SelfUpdateState.Installing -> {
                CircularProgressIndicator()
                Text(
                    L.t("selfUpdate.installing"),
                    Modifier.testTag("selfupdate.installing"),
                    color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            is SelfUpdateState.Failed -> {
                // The content description is null because the bold title below already states the
                // failure.
                Icon(Icons.Filled.Warning, null, tint = p.error)
                Text(
                    L.t("selfUpdate.failed.title"),
                    color = p.text, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The failure message is shown as given, not looked up through L, so its language
                // depends on whoever built the Failed state.
                Text(
                    st.message,
                    Modifier.testTag("selfupdate.failed"),
                    color = p.text2, fontSize = 16.sp, textAlign = TextAlign.Center,
                )
                // Retry calls the same startSelfUpdate used by updateNow in the Ready state.
                AuthButton(
                    L.t("retry"),
                    tag = "selfupdate.retry",
                ) {
                    hideKeyboard()
                    Diagnostics.log("update.self", "retry")
                    stores.account.startSelfUpdate()
                }
                // The manual route is left entirely to onManual. clickable comes before padding,
                // so the 8dp padding is part of the tap area.
                Text(
                    L.t("selfUpdate.manual"),
                    Modifier
                        .clickable(onClick = { onManual() })
                        .padding(8.dp)
                        .testTag("selfupdate.manual"),
                    color = p.accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            else -> Unit
        }
    }
}

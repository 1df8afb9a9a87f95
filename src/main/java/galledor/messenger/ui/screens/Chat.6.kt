/*
 * Builds the attachment picker's controls for a chat: a caption field with an optional HD toggle,
 * a send button and a cancel button. The caller owns the shared MutableState holders. The input
 * column writes caption and hd, and the send button reads them along with attachments. On send,
 * consentGate decides whether the files are dispatched. Either way, onDone runs and the caption is
 * cleared afterward.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Stores

/**
 * Every keystroke writes straight into the caller's caption state, so the send button always reads
 * the latest text. The HD row is composed only when showHd is true.
 */
@Composable
private fun chatInputColumn(showHd: Boolean, caption: MutableState<String>, hd: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            value = caption.value,
            onValueChange = { caption.value = it },
            placeholder = { Text(L.t("pick.caption")) },
        )

        if (showHd) {
            val palette = LocalPalette.current
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This Box serves as the HD toggle. The clip comes before background and border so
                // that both follow the rounded corners. The padding comes after clickable so the
                // padded area also takes taps.
                Box(Modifier
                    .height(28.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (hd.value) palette.accent else Color.Transparent)
                    .border(1.5.dp, if (hd.value) palette.accent else palette.text, RoundedCornerShape(7.dp))
                    .clickable {
                        // The value is flipped before logging, so the log records the new state:
                        // turning HD on logs "on".
                        hd.value = !hd.value
                        Diagnostics.log("chat.hd", if (hd.value) "on" else "off")
                    }
                    .padding(horizontal = 10.dp)
                    .testTag("pick.hd")
                    .semantics {
                        // The description is recomputed from hd.value, so accessibility services
                        // announce the current state rather than the action.
                        contentDescription = L.t(if (hd.value) "hd.on" else "hd.off")
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("HD", color = if (hd.value) palette.onAccent else palette.text,
                         fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
                // weight(1f) gives the hint the rest of the row's width after the toggle.
                Text(
                    L.t(if (hd.value) "hd.hintOn" else "hd.hintOff"),
                    Modifier.weight(1f).testTag("pick.hd.hint"),
                    color = palette.text2,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Combines the consent check with dispatch and reset; all the state it reads or clears arrives
 * from the caller.
 */
@Composable
private fun sendButton(
    canSend: Boolean, consent: State<Boolean>, scope: CoroutineScope, stores: Stores,
    hdAvailable: Boolean, chatId: String, onDone: () -> Unit,
    consentDialogShown: MutableState<Boolean>, consentPending: MutableState<Boolean>,
    attachments: MutableState<List<LocalFile>>, hd: MutableState<Boolean>, caption: MutableState<String>,
) {
    TextButton(
        onClick = {
            // Files go out only once consent is given; the picker closes either way.
            if (consentGate(canSend, scope, consent, consentDialogShown, consentPending, "files")) {
                // If hdAvailable is false, each file keeps its own hd field and the toggle is
                // ignored. An empty caption is sent as null, not "".
                stores.chat.sendAttachments(
                    attachments.value.map { if (hdAvailable) it.copy(hd = hd.value) else it },
                    caption.value.ifEmpty { null },
                    chatId,
                )
            }
            onDone()
            caption.value = ""
        },
        modifier = Modifier.testTag("pick.send"),
    ) { Text(L.t("send")) }
}

/**
 * Closes nothing itself and only forwards the tap to the caller's onDismiss.
 */
@Composable
private fun dismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(L.t("cancel")) }
}

/*
 * Shows a full-screen report dialog for a peer or for one of their messages. The user picks a
 * reason from the ReportReason entries, may type a comment and, when a message is given, chooses
 * whether its text is attached. All form state is remembered Compose state local to ReportSheet.
 * The send button launches a coroutine that calls stores.chat.report and then either raises the
 * sent flag or shows a localized error. The sent flag opens a confirmation AlertDialog, and
 * closing it calls onClose.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.launch

import galledor.messenger.ui.Card
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Message
import galledor.messenger.ui.ReportReason

/**
 * Жалоба — full-screen модалка: причина + комментарий, выбор
 * «приложить текст». Отправка ходит через stores.chat.
 */
@Composable
fun ReportSheet(
    userId: String,
    peerName: String,
    message: Message? = null,
    onClose: () -> Unit,
) {
    val palette = LocalPalette.current
    val stores = LocalStores.current
    // The scope belongs to this composition, so a send still in flight is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Reason starts as SPAM, so a report can be sent without touching the reason list.
    var reason by remember { mutableStateOf(ReportReason.SPAM) }
    var comment by remember { mutableStateOf("") }
    // Starts true but only matters for message reports, because the send call ANDs it with message
    // != null.
    var includeText by remember { mutableStateOf(true) }
    // Null means no error line is shown; each send attempt clears it first.
    var error by remember { mutableStateOf<String?>(null) }
    // While true, the send button ignores taps and shows a spinner instead of its label, which
    // blocks duplicate reports.
    var busy by remember { mutableStateOf(false) }
    // Set only after a successful report; it opens the confirmation dialog below.
    var sent by remember { mutableStateOf(false) }

    // Turning off the platform default width lets the column fill the screen. Dismissing the
    // dialog calls onClose directly and discards whatever was entered.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Status bar, navigation bar and IME insets are all applied so the form stays clear of
        // system bars and the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .background(palette.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("report.sheet"),
        ) {
            // Cancel and the title share one Box, so the title stays centred however wide the
            // localized cancel text is.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(horizontal = 16.dp),
            ) {
                Text(
                    L.t("cancel"),
                    color = palette.accent,
                    fontSize = 17.sp,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable(onClick = onClose)
                        .padding(vertical = 10.dp),
                )
                Text(
                    L.t("report.action"),
                    color = palette.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }

            // The body scrolls, so the send button stays reachable when the keyboard takes up much
            // of the screen.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The heading key depends on whether a message was passed; L.f inserts peerName
                // into that string.
                Text(
                    L.f(if (message == null) "report.onUser" else "report.onMessage", peerName),
                    color = palette.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )

                // превью жалуемого сообщения
                val text = message?.text?.takeIf { it.isNotEmpty() }
                // The preview appears only when the message has non-empty text, so a null message,
                // null text or "" all skip it; it is capped at four lines.
                if (text != null) {
                    Text(
                        text,
                        color = palette.text2,
                        fontSize = 15.sp,
                        maxLines = 4,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(palette.surface)
                            .padding(12.dp),
                    )
                }

                Text(L.t("report.reason"), color = palette.text2, fontSize = 15.sp)
                Card(palette) {
                    // One row per enum entry, in declaration order. Each row's lowercase name
                    // builds both its test tag and its string key, for example SPAM becomes
                    // "report.reason.spam".
                    val all = ReportReason.entries
                    all.forEachIndexed { i, r ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { reason = r }
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                                .testTag("report.reason.${r.name.lowercase()}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                L.t("report.reason.${r.name.lowercase()}"),
                                color = palette.text,
                                fontSize = 17.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The radio icon and its tint both follow the current reason, so
                            // selecting a row restyles every row on recomposition.
                            Icon(
                                if (reason == r) Icons.Filled.RadioButtonChecked
                                else Icons.Filled.RadioButtonUnchecked,
                                contentDescription = null,
                                tint = if (reason == r) palette.accent else palette.text2,
                            )
                        }
                        // Dividers go only between rows: with three entries they follow indices 0
                        // and 1 but not 2.
                        if (i < all.size - 1) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp)
                                    .height(0.5.dp)
                                    .background(palette.line),
                            )
                        }
                    }
                }

                // The comment is kept exactly as typed; trimming happens only when the report is
                // sent.
                BasicTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    textStyle = androidx.compose.ui.text.TextStyle(color = palette.text, fontSize = 17.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(palette.surface)
                        .border(1.dp, palette.line, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    minLines = 2,
                    maxLines = 5,
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn in the same Box as the field, so it sits
                            // under the cursor until the first character is typed.
                            if (comment.isEmpty()) {
                                Text(L.t("report.comment"), color = palette.text2, fontSize = 17.sp)
                            }
                            // inner() is always called, even while the placeholder is visible;
                            // without it the field could not be focused or edited.
                            inner()
                        }
                    },
                )

                // The attach-text switch is offered only for message reports, since a user report
                // has no text to attach.
                if (message != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            L.t("report.includeText"),
                            color = palette.text,
                            fontSize = 17.sp,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(checked = includeText, onCheckedChange = { includeText = it })
                    }
                }

                Text(L.t("report.where"), color = palette.text2, fontSize = 13.sp)
                // A non-null error is shown just above the send button and stays until the next
                // send attempt clears it.
                error?.let { Text(it, color = palette.error, fontSize = 17.sp) }

                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(CircleShape)
                        .background(palette.accent)
                        .clickable(enabled = !busy) {
                            // Both flags are set before launching, so the next recomposition
                            // disables the button and hides the old error before the network call
                            // starts.
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    // The message id is null for user reports. A blank comment is
                                    // sent as null, for example "  " trims to "" and becomes null.
                                    // The attach flag is true only for message reports with the
                                    // switch on.
                                    stores.chat.report(
                                        message?.messageId,
                                        userId,
                                        reason,
                                        comment.trim().takeIf { it.isNotEmpty() },
                                        message != null && includeText,
                                    )
                                    // Only the reason name and whether a message was involved are
                                    // logged, never the comment or message text.
                                    Diagnostics.log("report.sent", "${reason.name.lowercase()} msg=${message != null}")
                                    sent = true
                                } catch (e: Exception) {
                                    // Any exception becomes the same localized failure text; only
                                    // the exception's class name is logged.
                                    error = L.t("report.failed")
                                    Diagnostics.log("report.error", e::class.java.simpleName)
                                }
                                // busy is cleared after both success and failure, so the button
                                // works again after an error. After success the confirmation
                                // dialog is already queued by sent.
                                busy = false
                            }
                        }
                        .testTag("report.send"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label for as long as busy is true, giving the only
                    // visible sign that a send is in progress.
                    if (busy) {
                        CircularProgressIndicator(
                            Modifier.size(24.dp),
                            color = palette.onAccent,
                        )
                    } else {
                        Text(L.t("report.send"), color = palette.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The confirmation sits inside the Dialog content, above the form. Both outside dismissal
        // and the Done button clear sent and then call onClose.
        if (sent) {
            AlertDialog(
                onDismissRequest = {
                    sent = false
                    onClose()
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            sent = false
                            onClose()
                        },
                    ) {
                        Text(L.t("done"))
                    }
                },
                title = { Text(L.t("report.action")) },
            )
        }
    }
}

/*
 * The calls tab: the call history of this phone, newest first as the history gives it. A tap on a
 * row calls the peer back with the same media; the info button opens the peer card with the call.
 * Opening the tab marks missed calls seen. In the edit mode rows are chosen with a circle and
 * deleted from the history after a confirmation.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.TG

@Composable
fun CallsScreen() {
    val stores = LocalStores.current
    val nav = LocalNav.current
    val p = LocalPalette.current
    // The list, the header's edit toggle and the edit bar's id set are all derived from these
    // records.
    val records by stores.records.collectAsState()
    val editing = remember { mutableStateOf(false) }
    // Holds callIds of the rows chosen in edit mode.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val confirm = remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the tab enters composition, not on recomposition or
    // when new records arrive.
    LaunchedEffect(Unit) { stores.markMissedSeen("tab") }

    Column(Modifier.fillMaxSize()) {
        // The edit toggle is hidden only when there are no records and edit mode is off, so edit
        // mode can still be left once the list is empty; toggling clears the selection.
        TabHeader(
            title = { TabTitle(L.t("tab.calls")) },
            start = if (records.isEmpty() && !editing.value) null else {
                { EditToggle(editing) { selected.value = emptySet() } }
            },
        )
        // With no records there is no list and no edit bar, only the empty text and the hint.
        if (records.isEmpty()) {
            Text(
                L.t("calls.empty"), color = TG.secondary(p), fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 32.dp, end = 32.dp, top = 32.dp).testTag("calls.empty"),
            )
            CallsHint()
        } else {
            val row = CallsScreenItem(records, editing.value, stores, selected, p, nav)
            // weight(1f) leaves room below for the edit bar; rows are keyed by callId, so row
            // state follows its record as the history shifts.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("calls.list")) {
                items(
                    count = records.size,
                    key = ItemKeyLookup(CallRecord::callId, records),
                    contentType = ItemContentTypeLookup(NullContentType, records),
                ) { row(this, it) }
                // The hint is the last list item, so it scrolls with the rows.
                item { CallsHint() }
            }
            // The edit bar gets every current callId alongside the selection; its action only
            // opens the confirmation.
            if (editing.value) EditBar(records.map { it.callId }.toSet(), selected) { confirm.value = true }
        }
    }

    // The log line records only the selected count. After deletion the selection is emptied and
    // edit mode ends; dismissing keeps both as they were.
    if (confirm.value) {
        val close = { confirm.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(L.f("tg.deleteCallsTitle", selected.value.size)) },
            text = { Text(L.t("tg.deleteCallsBody")) },
            confirmButton = {
                TextButton(onClick = {
                    Diagnostics.log("calls.delete", "selected ${selected.value.size}")
                    stores.history?.delete(selected.value.toList())
                    selected.value = emptySet()
                    editing.value = false
                    close()
                }, modifier = Modifier.testTag("calls.deleteConfirm")) { Text(L.t("conv.delete"), color = p.error) }
            },
            dismissButton = { TextButton(onClick = close) { Text(L.t("cancel")) } },
        )
    }
}

@Composable
private fun CallsHint() {
    // The same hint is shown under the list and in the empty state.
    Text(
        L.t("calls.hint"), color = TG.secondary(LocalPalette.current), fontSize = 13.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 12.dp),
    )
}

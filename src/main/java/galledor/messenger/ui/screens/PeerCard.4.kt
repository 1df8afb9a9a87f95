/*
 * Renders a rounded summary card for one call record, formats phone numbers for display, and sends
 * a peer's number into the device's contact editor. The contact routine first tries to resolve the
 * number to an existing contact, and only does so when READ_CONTACTS is granted. A missing
 * permission, a failed query or no match all lead to the create-contact screen; only a resolved
 * contact URI opens the edit screen. Diagnostics entries record which path was taken.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallRecord
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.TG

/**
 * Shows the call's day label on top, then a row with the start time and the call kind, and a
 * duration suffix when one applies.
 */
@Composable
private fun CallBlock(record: CallRecord, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(palette.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            // The whole block is announced as one accessibility node.
            .semantics(mergeDescendants = true) {}
            .testTag("peer.callBlock"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(Fmt.dayLabel(record.startedAt), color = palette.text, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Text(Fmt.time(record.startedAt), color = TG.secondary(palette), fontSize = 15.sp)
            val kind = CallText.cardKind(record)
            // A duration is appended only when the call ended as COMPLETED and durationSec is
            // non-null; otherwise the kind text stands alone.
            val dur = when {
                record.reason == CallEndReason.COMPLETED ->
                    record.durationSec?.let { " (${CallText.duration(it)})" }.orEmpty()
                else -> ""
            }
            Text(
                text = kind + dur,
                color = when {
                    // Missed and declined calls are shown in the error color.
                    CallText.isMissedOrDeclined(record) -> palette.error
                    else -> palette.text
                },
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Keeps only the digits of the input. When it starts with "+7" and holds exactly 11 digits, it is
 * grouped 3-3-4 after the country code: "+79161234567" gives digits "79161234567" and becomes "+7
 * 916 123 4567". Every other input is passed to Fmt.phone.
 */
fun tgPhone(e164: String): String {
    val d = e164.filter { it.isDigit() }
    return if (e164.startsWith("+7") && d.length == 11)
        "+7 ${d.substring(1, 4)} ${d.substring(4, 7)} ${d.substring(7, 11)}"
    else Fmt.phone(e164)
}

/**
 * If the number is already in the phone's contacts, opens the system "edit contact" screen
 * for that contact. Otherwise opens the "create contact" screen with the data pre-filled.
 */
fun editInPhoneContacts(ctx: Context, name: String, phone: String) {
    var contactUri: Uri? = null
    // Without the permission, contactUri stays null, so the create-contact path always runs.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        try {
            // The projection order fixes the column indexes read below: 0 is _ID and 1 is
            // LOOKUP_KEY. Only the first matching row is used. `use` closes the cursor, and a null
            // cursor leaves the result null.
            val code = ctx.contentResolver.query(
                Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phone),
                ),
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    val key = c.getString(1)
                    // The lookup URI is built from both the row id and the lookup key.
                    ContactsContract.Contacts.getLookupUri(id, key)
                } else {
                    // No contact with this number.
                    null
                }
            }
            contactUri = code
        } catch (e: Exception) {
            // A failed lookup, logged apart from "number not found".
            Diagnostics.log("peer.edit.lookup.error", e.javaClass.simpleName)
        }
    }
    val existing = contactUri
    if (existing == null) {
        Diagnostics.log("peer.edit", "new")
        addToPhoneContacts(ctx, name, phone)
        return
    }
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        ctx.startActivity(
            Intent(Intent.ACTION_EDIT)
                .setDataAndType(existing, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                // After Save, return to the app instead of staying inside the contacts.
                .putExtra("finishActivityOnSaveCompleted", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        Diagnostics.log("peer.edit", "existing")
    } catch (e: Exception) {
        // If the edit screen cannot be opened, the user sees a localized message with the
        // formatted number. There is no fallback to the create-contact screen.
        Diagnostics.log("peer.edit.error", e.javaClass.simpleName)
        notifyUser(ctx, L.f("contacts.openFailed", Fmt.phone(phone)))
    }
}

/*
 * Turns results from Android pickers, the camera, contacts, a media-save permission request and a
 * location request into chat sends, first copying picked content into the app's media cache. The
 * picker handlers share one order of steps. A null result is ignored, then MediaCache.dropIfStale
 * is checked with the counter held in the Int state, then consentGate is passed, and only then is
 * a LocalFile built and handed to stores.chat. consentGate writes only the Compose MutableState
 * holders the caller passes in, so the UI reacts to its refusals. The many small read and write
 * helpers just get or set a holder's value.
 */
package galledor.messenger.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.Stores

private fun readMessage4(state: MutableState<Message?>): Message? =
    state.value

private fun readMessage5(state: MutableState<Message?>): Message? =
    state.value

/**
 * Supplies the counter that the gallery, camera, file and audio handlers pass to
 * MediaCache.dropIfStale.
 */
private fun readInt3(state: MutableState<Int>): Int =
    state.value

private fun writeInt3(state: MutableState<Int>, i: Int) {
    state.value = i
}

/** Copies the content behind [uri] into the media cache as "<now>.<s>" and
 * returns the copy's file-provider URI. */
fun saveToCache(context: Context, uri: Uri, s: String): String {
    // The copy is named from the current time in milliseconds plus the extension [s], for example
    // "1700000000000.mp4".
    val dir = MediaCache.dir(context)
    val file = File(dir, "${System.currentTimeMillis()}.$s")
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
    // The authority is the package name plus ".files". FileProvider.getUriForFile accepts only a
    // file under a path configured for that authority, so the cache directory and the provider
    // declaration have to agree.
    return FileProvider.getUriForFile(context, context.packageName + ".files", file).toString()
}

/** Gallery picks: each item is cached as a photo or video and the batch goes to the local file list. */
fun onGalleryPicked(state: MutableState<Int>, context: Context, state1: MutableState<List<LocalFile>>, uris: List<Uri>) {
    // Gallery picks carry no file of their own, so null is passed. When dropIfStale reports true,
    // the whole batch is ignored and nothing is copied.
    if (MediaCache.dropIfStale(readInt3(state), null, "gallery")) return
    val locals = mutableListOf<LocalFile>()
    for (uri in uris) {
        val mime = context.contentResolver.getType(uri)
        // A null or non-video MIME type counts as a photo. For example, "video/mp4" is saved as
        // .mp4 with kind VIDEO, while "image/png" and an unknown type are both saved as .jpg with
        // kind PHOTO.
        val isVideo = mime?.startsWith("video") == true
        // Copy into the media cache.
        val local = saveToCache(context, uri, if (isVideo) "mp4" else "jpg")
        locals.add(LocalFile(local, if (isVideo) MessageKind.VIDEO else MessageKind.PHOTO))
    }
    // An empty pick list leaves the current local file list as it was instead of writing an empty
    // one.
    if (locals.isNotEmpty()) writeLocalFiles(state1, locals)
}

/** Camera result: a taken photo is sent once the consent gate lets it through. */
fun onCameraResult(
    state: MutableState<Int>,
    state1: MutableState<File?>,
    z: Boolean,
    scope: CoroutineScope,
    state2: State<Boolean>,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: MutableState<Uri?>,
    stores: Stores,
    s: String,
    z1: Boolean
) {
    // The stale check runs first and receives the camera's target file, so a stale capture stops
    // here before the success flag [z1] or consent is looked at.
    if (MediaCache.dropIfStale(readInt3(state), readFile(state1), "camera")) return
    if (!z1) return
    if (!consentGate(z, scope, state2, state3, state4, "photo")) return
    // The photo is sent from the URI held in [state5]. When that holder is null, nothing is sent,
    // even though the consent gate has already passed.
    readUri(state5)?.let { stores.chat.sendAttachments(listOf(LocalFile(it.toString(), MessageKind.PHOTO)), null, s) }
}

/** Copies a picked file into the media cache under an extension derived from its
 * name and type, falling back to [s]. */
private fun pickedFile(context: Context, uri: Uri, kind: MessageKind, s: String): LocalFile {
    val info = pickedInfo(context, uri)
    val ext = extensionOf(info.displayName, info.mime, s)
    val local = saveToCache(context, uri, ext)
    // A missing display name falls back to "file." plus the chosen extension. For example, a
    // nameless pick with fallback "bin" becomes "file.bin".
    return LocalFile(local, kind, info.displayName ?: "file.$ext")
}

/**
 * Sends a picked document as a FILE attachment, falling back to the "bin" extension. Consent is
 * checked before the copy, so a blocked send leaves nothing in the media cache.
 */
fun onFileResult(
    state: MutableState<Int>,
    z: Boolean,
    scope: CoroutineScope,
    state1: State<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>,
    stores: Stores,
    s: String,
    context: Context,
    uri: Uri?
) {
    // A cancelled picker delivers null and returns here, before the stale check.
    val u = uri ?: return
    if (MediaCache.dropIfStale(readInt3(state), null, "file")) return
    if (!consentGate(z, scope, state1, state2, state3, "file")) return
    stores.chat.sendAttachments(listOf(pickedFile(context, u, MessageKind.FILE, "bin")), null, s)
}

/**
 * Same path as onFileResult, but the attachment kind is AUDIO and the fallback extension is "m4a".
 */
fun onAudioResult(
    state: MutableState<Int>,
    z: Boolean,
    scope: CoroutineScope,
    state1: State<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>,
    stores: Stores,
    s: String,
    context: Context,
    uri: Uri?
) {
    val u = uri ?: return
    if (MediaCache.dropIfStale(readInt3(state), null, "audio")) return
    if (!consentGate(z, scope, state1, state2, state3, "audio")) return
    stores.chat.sendAttachments(listOf(pickedFile(context, u, MessageKind.AUDIO, "m4a")), null, s)
}

/**
 * There is no stale check here. The contact is read before the consent gate, so an unreadable
 * contact returns quietly, with no log and no banner.
 */
fun onContactResult(
    context: Context,
    z: Boolean,
    scope: CoroutineScope,
    state: State<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    stores: Stores,
    s: String,
    uri: Uri?
) {
    val u = uri ?: return
    val contact = readContact(context, u) ?: return
    if (!consentGate(z, scope, state, state1, state2, "contact")) return
    stores.chat.sendContact(contact, s)
}

private fun readMessage6(state: MutableState<Message?>): Message? =
    state.value

/**
 * [z] is the permission grant. With a grant the pending message is saved; without one, the denial
 * is logged and the user is told.
 */
fun onMediaPermissionResult(context: Context, state: MutableState<Message?>, z: Boolean) {
    val message = readMessage6(state)
    // The pending message is cleared before the grant is checked, so each permission result uses
    // it at most once whether or not access was granted.
    writeMessage(state, null)
    message ?: return
    if (z) {
        saveMessage(context, message)
    } else {
        Diagnostics.log("media.save", "storage permission denied")
        notifyUser(context, L.t("media.saveNoPermissionAndroid"))
    }
}

private fun readLocationOutcome(state: MutableState<LocationOutcome?>): LocationOutcome? =
    state.value

private fun readBoolean14(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean14(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/** Sends [point] once the consent gate lets it through; when [z1] is set the point
 * carries the approximate-location label. */
private fun sendLocationPoint(
    stores: Stores,
    s: String,
    z: Boolean,
    scope: CoroutineScope,
    state: State<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    point: GeoPoint,
    z1: Boolean
) {
    if (!consentGate(z, scope, state, state1, state2, "location")) return
    stores.chat.sendLocation(
        if (z1) point.copy(label = L.t("location.approxLabel"))
        else point,
        s
    )
}

/** Clears the last outcome and requests a single location fix. */
private fun startLocation(
    context: Context,
    state: MutableState<LocationOutcome?>,
    stores: Stores,
    s: String,
    z: Boolean,
    scope: CoroutineScope,
    state1: State<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>
) {
    // The previous outcome is cleared before the new request, so the holder reads null while the
    // fix is pending instead of showing an old result.
    writeLocationOutcome(state, null)
    oneShotLocation(context) { o ->
        onLocationResult(stores, s, z, scope, state1, state2, state3, state, o)
    }
}

/**
 * Lets a send of kind [s] through unless consent is required ([z]) and not given.
 * A declined consent clears [state1]; an undecided one raises [state2] for 3 s.
 * Every blocked send is logged.
 */
private fun consentGate(
    z: Boolean,
    scope: CoroutineScope,
    state: State<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    s: String
): Boolean {
    // When consent is not required, every kind passes and none of the holders is touched.
    if (!z) return true
    // The consent value is compared against true and false separately. Any value that is neither
    // counts as undecided and goes to the else branch.
    if (readConsent(state) == true) return true
    if (readConsent(state) == false) {
        writeBoolean8(state1, false)
    } else {
        writeBoolean11(state2, true)
        // Each undecided refusal starts its own 3000 ms timer, and earlier timers are not
        // cancelled. For example, refusals at 0 s and 2 s both raise [state2], and the first timer
        // lowers it at 3 s, one second after the second raise.
        scope.launch {
            delay(3000L)
            writeBoolean11(state2, false)
        }
    }
    val status = readConsent(state)
    // The consent value is read again for the log, and a value that is neither true nor false is
    // written as "unknown".
    Diagnostics.log("support.ai", "send blocked ($s), consent=${status ?: "unknown"}")
    return false
}

/**
 * Public entry to consentGate with the same arguments and result, for callers outside this file.
 */
fun consentGateFor(
    z: Boolean,
    scope: CoroutineScope,
    state: State<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    it: String
): Boolean =
    consentGate(z, scope, state, state1, state2, it)

fun dismissConsentWaiting(state: MutableState<Boolean>) {
    writeBoolean10(state, false)
}

@Composable
fun consentButton(state: MutableState<Boolean>) {
    // remember has no key, so the click lambda keeps the holder from the first composition. A
    // different [state] passed on a later recomposition is not the one the button clears.
    val onClick = remember { { writeBoolean10(state, false) } }
    TextButton(onClick) {
        Text(L.t("chat.supportConsent.notNow"))
    }
}

private fun readBoolean12(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean12(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean13(state: MutableState<Boolean>): Boolean =
    state.value

fun writeBoolean13(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readString7(state: MutableState<String>): String =
    state.value

/**
 * Holds the camera output URI that onCameraResult sends.
 */
private fun readUri(state: MutableState<Uri?>): Uri? =
    state.value

/**
 * The camera's target file, passed to dropIfStale together with the counter.
 */
private fun readFile(state: MutableState<File?>): File? =
    state.value

fun readString(state: MutableState<String>): String =
    state.value

private fun readMessage(state: MutableState<Message?>): Message? =
    state.value

private fun readMessage2(state: MutableState<Message?>): Message? =
    state.value

private fun readString2(state: MutableState<String>): String =
    state.value

private fun readFloat(state: MutableState<Float>): Float =
    state.value

private fun writeFloat(state: MutableState<Float>, f: Float) {
    state.value = f
}

private fun readBoolean(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readInt(state: MutableState<Int>): Int =
    state.value

private fun writeInt(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readStringList(state: MutableState<List<String>>): List<String> =
    state.value

private fun readBoolean2(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean2(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readMessage3(state: MutableState<Message?>): Message? =
    state.value

private fun readString3(state: MutableState<String>): String =
    state.value

private fun readBoolean3(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean3(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readStringSet(state: MutableState<Set<String>>): Set<String> =
    state.value

private fun readPair(state: MutableState<Pair<String, Int>>): Pair<String, Int> =
    state.value

private fun readBoolean4(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean4(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readStringList2(state: MutableState<List<String>>): List<String> =
    state.value

private fun readBoolean5(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean5(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readPermissionKind(state: MutableState<PermissionKind>): PermissionKind =
    state.value

private fun readLocalFile(state: MutableState<LocalFile?>): LocalFile? =
    state.value

private fun readLocalFiles(state: MutableState<List<LocalFile>>): List<LocalFile> =
    state.value

private fun readString4(state: MutableState<String>): String =
    state.value

private fun readBoolean6(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean6(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean7(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean7(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readString5(state: MutableState<String>): String =
    state.value

private fun readInt2(state: MutableState<Int>): Int =
    state.value

private fun writeInt2(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun readString6(state: MutableState<String>): String =
    state.value

private fun readBoolean8(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * consentGate uses this to set its [state1] holder to false when consent was declined.
 */
private fun writeBoolean8(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean9(state: MutableState<Boolean>): Boolean =
    state.value

fun writeBoolean9(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean10(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Shared by dismissConsentWaiting and the "not now" button, which both set their holder to false.
 */
fun writeBoolean10(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean11(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * consentGate raises its [state2] holder with this and lowers it again from the delayed coroutine.
 */
private fun writeBoolean11(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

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

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.EditError
import galledor.messenger.ui.FailReason
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.MessageStatus
import galledor.messenger.ui.NameColor
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.PinScope
import galledor.messenger.ui.SearchText
import galledor.messenger.ui.StatusIcon
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG
import galledor.messenger.ui.TypingKind
import galledor.messenger.ui.UIClock
import galledor.messenger.ui.color
import galledor.messenger.ui.preview
import galledor.messenger.ui.glass
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap
import java.util.WeakHashMap
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.compose.LocalLifecycleOwner
import galledor.messenger.ui.ConnectionState
import galledor.messenger.ui.ConnectionStatus
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.appearancePrefsFlag
import galledor.messenger.ui.setAppearancePrefsFlag
import kotlinx.coroutines.flow.distinctUntilChanged

private fun readMessage4(state: MutableState<Message?>): Message? =
    state.value

private fun readMessage5(state: MutableState<Message?>): Message? =
    state.value

/**
 * Supplies the counter that the gallery, camera, file and audio handlers pass to
 * MediaCache.dropIfStale.
 */
private fun readMediaGeneration(state: MutableState<Int>): Int =
    state.value

private fun writeInt3(state: MutableState<Int>, i: Int) {
    state.value = i
}

/** Copies the content behind [uri] into the media cache as "<now>.<extension>" and
 * returns the copy's file-provider URI. */
fun saveToCache(context: Context, uri: Uri, extension: String): String {
    // The copy is named from the current time in milliseconds plus [extension], for example
    // "1700000000000.mp4".
    val dir = MediaCache.dir(context)
    val file = File(dir, "${System.currentTimeMillis()}.$extension")
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
    // The authority is the package name plus ".files". FileProvider.getUriForFile accepts only a
    // file under a path configured for that authority, so the cache directory and the provider
    // declaration have to agree.
    return FileProvider.getUriForFile(context, context.packageName + ".files", file).toString()
}

/** Gallery picks: each item is cached as a photo or video and the batch goes to the local file list. */
fun onGalleryPicked(mediaGeneration: MutableState<Int>, context: Context, attachments: MutableState<List<LocalFile>>, uris: List<Uri>) {
    // Gallery picks carry no file of their own, so null is passed. When dropIfStale reports true,
    // the whole batch is ignored and nothing is copied.
    if (MediaCache.dropIfStale(readMediaGeneration(mediaGeneration), null, "gallery")) return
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
    if (locals.isNotEmpty()) setAttachments(attachments, locals)
}

/** Camera result: a taken photo is sent once the consent gate lets it through. */
fun onCameraResult(
    mediaGeneration: MutableState<Int>,
    cameraFile: MutableState<File?>,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
    stores: Stores,
    conversationId: String,
    saved: Boolean
) {
    // The stale check runs first and receives the camera's target file, so a stale capture stops
    // here before the success flag [saved] or consent is looked at.
    if (MediaCache.dropIfStale(readMediaGeneration(mediaGeneration), readFile(cameraFile), "camera")) return
    if (!saved) return
    if (!consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "photo")) return
    // The photo is sent from the URI held in [cameraUri]. When that holder is null, nothing is sent,
    // even though the consent gate has already passed.
    readUri(cameraUri)?.let { stores.chat.sendAttachments(listOf(LocalFile(it.toString(), MessageKind.PHOTO)), null, conversationId) }
}

/** Copies a picked file into the media cache under an extension derived from its
 * name and type, falling back to [fallbackExtension]. */
private fun pickedFile(context: Context, uri: Uri, kind: MessageKind, fallbackExtension: String): LocalFile {
    val info = pickedInfo(context, uri)
    val ext = extensionOf(info.displayName, info.mime, fallbackExtension)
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
    mediaGeneration: MutableState<Int>,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    stores: Stores,
    conversationId: String,
    context: Context,
    uri: Uri?
) {
    // A cancelled picker delivers null and returns here, before the stale check.
    val u = uri ?: return
    if (MediaCache.dropIfStale(readMediaGeneration(mediaGeneration), null, "file")) return
    if (!consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "file")) return
    stores.chat.sendAttachments(listOf(pickedFile(context, u, MessageKind.FILE, "bin")), null, conversationId)
}

/**
 * Same path as onFileResult, but the attachment kind is AUDIO and the fallback extension is "m4a".
 */
fun onAudioResult(
    mediaGeneration: MutableState<Int>,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    stores: Stores,
    conversationId: String,
    context: Context,
    uri: Uri?
) {
    val u = uri ?: return
    if (MediaCache.dropIfStale(readMediaGeneration(mediaGeneration), null, "audio")) return
    if (!consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "audio")) return
    stores.chat.sendAttachments(listOf(pickedFile(context, u, MessageKind.AUDIO, "m4a")), null, conversationId)
}

/**
 * There is no stale check here. The contact is read before the consent gate, so an unreadable
 * contact returns quietly, with no log and no banner.
 */
fun onContactResult(
    context: Context,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    stores: Stores,
    conversationId: String,
    uri: Uri?
) {
    val u = uri ?: return
    val contact = readContact(context, u) ?: return
    if (!consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "contact")) return
    stores.chat.sendContact(contact, conversationId)
}

private fun readPendingSave(state: MutableState<Message?>): Message? =
    state.value

/**
 * [granted] is the permission grant. With a grant the pending message is saved; without one, the denial
 * is logged and the user is told.
 */
fun onMediaPermissionResult(context: Context, pendingSave: MutableState<Message?>, granted: Boolean) {
    val message = readPendingSave(pendingSave)
    // The pending message is cleared before the grant is checked, so each permission result uses
    // it at most once whether or not access was granted.
    writeMessage(pendingSave, null)
    message ?: return
    if (granted) {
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

/** Sends [point] once the consent gate lets it through; when [approximate] is set the point
 * carries the approximate-location label. */
private fun sendLocationPoint(
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    point: GeoPoint,
    approximate: Boolean
) {
    if (!consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "location")) return
    stores.chat.sendLocation(
        if (approximate) point.copy(label = L.t("location.approxLabel"))
        else point,
        conversationId
    )
}

/** Clears the last outcome and requests a single location fix. */
private fun startLocation(
    context: Context,
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>
) {
    // The previous outcome is cleared before the new request, so the holder reads null while the
    // fix is pending instead of showing an old result.
    writeLocationOutcome(locationOutcome, null)
    oneShotLocation(context) { o ->
        locationOutcomeCallback(stores, conversationId, needsConsent, scope, consent, aiDismissed, consentWaiting, locationOutcome, o)
    }
}

/** The timer that lowers each waiting holder of [consentGate]. */
private val consentTimers = WeakHashMap<MutableState<Boolean>, Job>()

/**
 * Lets a send of [kind] through unless consent is required ([needsConsent]) and not given.
 * A declined consent clears [aiDismissed]; an undecided one raises [consentWaiting] for 3 s.
 * Every blocked send is logged.
 */
private fun consentGate(
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    kind: String
): Boolean {
    // When consent is not required, every kind passes and none of the holders is touched.
    if (!needsConsent) return true
    // The consent value is compared against true and false separately. Any value that is neither
    // counts as undecided and goes to the else branch.
    if (readConsent(consent) == true) return true
    if (readConsent(consent) == false) {
        setAiConsentDismissed(aiDismissed, false)
    } else {
        setConsentWaiting(consentWaiting, true)
        // Each undecided refusal starts a 3000 ms timer and cancels the earlier one for the same
        // holder. For example, refusals at 0 s and 2 s both raise [consentWaiting], and it is lowered at 5 s.
        consentTimers[consentWaiting]?.cancel()
        consentTimers[consentWaiting] = scope.launch {
            delay(3000L)
            setConsentWaiting(consentWaiting, false)
        }
    }
    val status = readConsent(consent)
    // The consent value is read again for the log, and a value that is neither true nor false is
    // written as "unknown".
    Diagnostics.log("support.ai", "send blocked ($kind), consent=${status ?: "unknown"}")
    return false
}

/**
 * Public entry to consentGate with the same arguments and result, for callers outside this file.
 */
fun consentGateFor(
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    kind: String
): Boolean =
    consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, kind)

fun dismissConsentWaiting(consentWaiting: MutableState<Boolean>) {
    setConsentWaiting(consentWaiting, false)
}

@Composable
fun consentButton(consentWaiting: MutableState<Boolean>) {
    // remember has no key, so the click lambda keeps the holder from the first composition. A
    // different [consentWaiting] passed on a later recomposition is not the one the button clears.
    val onClick = remember { { setConsentWaiting(consentWaiting, false) } }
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
 * Shared by dismissConsentWaiting and the "not now" button, which both set their holder to false,
 * and by consentGate, which raises it and lowers it again from the delayed coroutine.
 */
fun setConsentWaiting(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBoolean11(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBoolean11(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Accessors of the screen states that the parts below read and write.
private fun writeLocalFiles(state: MutableState<List<LocalFile>>, v: List<LocalFile>) { state.value = v }
private fun writeMessage(state: MutableState<Message?>, v: Message?) { state.value = v }
private fun writeLocationOutcome(state: MutableState<LocationOutcome?>, v: LocationOutcome?) { state.value = v }
private fun readConsent(state: State<Boolean?>): Boolean? = state.value
private fun setSearchActive(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getPinnedMessages(state: State<List<Message>>): List<Message> = state.value
private fun setPinnedIds(state: MutableState<List<String>?>, v: List<String>?) { state.value = v }
private fun setPinListVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isAiConsentAccepted(state: MutableState<Boolean>): Boolean = state.value
private fun setAiConsentDismissed(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setAiConsentAccepted(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun setSelectedIds(state: MutableState<Set<String>>, v: Set<String>) { state.value = v }
private fun setMenuVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setDeleteSelectedOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setEditTarget(state: MutableState<Message?>, v: Message?) { state.value = v }
private fun draftText(state: MutableState<String>): String = state.value
private fun setDraftText(state: MutableState<String>, v: String) { state.value = v }
private fun setReplyTarget(state: MutableState<Message?>, v: Message?) { state.value = v }
private fun setPendingVoice(state: MutableState<LocalFile?>, v: LocalFile?) { state.value = v }
private fun isHoldActive(state: MutableState<Boolean>): Boolean = state.value
private fun setRecordingLocked(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun recorderState(state: State<RecState>): RecState = state.value
private fun setAttachSheetVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setViewer(state: MutableState<Pair<String, Int>?>, v: Pair<String, Int>?) { state.value = v }
private fun setAttachTarget(state: MutableState<String?>, v: String?) { state.value = v }
private fun setMenuOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun messagesOf(state: State<List<Message>>): List<Message> = state.value
private fun setPinIndex(state: MutableState<Int>, v: Int) { state.value = v }
private fun setPendingMessage(state: MutableState<Message?>, v: Message?) { state.value = v }
private fun setUnblockDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setUnblockBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setUnblockError(state: MutableState<String?>, v: String?) { state.value = v }
private fun setDeleteDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setForwardIds(state: MutableState<List<String>?>, v: List<String>?) { state.value = v }
private fun setForwardDialogOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getAttachments(state: MutableState<List<LocalFile>>): List<LocalFile> = state.value
private fun setAttachments(state: MutableState<List<LocalFile>>, v: List<LocalFile>) { state.value = v }
private fun setAttachSheetOpen(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/*
 * Helpers for the chat screen that work by writing into the MutableState holders the caller passes
 * in, rather than by returning values. handleMenu closes the message menu, then dispatches the
 * chosen action. Some actions run straight away. Others only store a target message or id list for
 * the screen to read. Pinning and editing launch coroutines on the given scope and report failures
 * through pinError or notifyUser. The search helpers reset the match index whenever the query
 * changes or is cleared.
 */
/** Pins or unpins [m]; on failure shows the error message (or a generic one) in [pinError]. */
private fun runPin(
    scope: CoroutineScope,
    stores: Stores,
    pinIndex: MutableState<Int>,
    pinHiddenFor: MutableState<List<String>?>,
    pinError: MutableState<String?>,
    m: Message,
    pin: Boolean,
    forBoth: Boolean,
) {
    // The store call runs in a coroutine on scope, so runPin returns at once. The state below
    // changes only after the call finishes or throws.
    scope.launch {
        try {
            if (pin) {
                stores.chat.pin(m.messageId, forBoth)
            } else {
                stores.chat.unpin(m.messageId, forBoth)
            }
            Diagnostics.log(if (pin) "chat.pin" else "chat.unpin", if (forBoth) "both" else "mine")
            // Only a successful pin resets pinIndex to 0 and clears pinHiddenFor. An unpin leaves
            // both untouched.
            if (pin) {
                pinIndex.value = 0
                pinHiddenFor.value = null
            }
        } catch (e: Exception) {
            // The exception's own message is shown only when it is non-blank and the exception is
            // not an UnsupportedOperationException. Otherwise the pin.failed or unpin.failed text
            // is used; for example, IllegalStateException("") falls back to the generic text.
            pinError.value = e.message?.takeIf { it.isNotBlank() && e !is UnsupportedOperationException }
                ?: L.t(if (pin) "pin.failed" else "unpin.failed")
            Diagnostics.log(if (pin) "chat.pin.error" else "chat.unpin.error", e.javaClass.simpleName)
        }
    }
}

/**
 * Leaves search mode, logging how many matches the last query had, and clears the query and the
 * match index.
 */
private fun closeSearch(
    matches: List<String>,
    searching: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchMatch: MutableState<Int>,
) {
    Diagnostics.log("chat.search.close", "matches=${matches.size}")
    searching.value = false
    searchQuery.value = ""
    searchMatch.value = 0
}

/** Own, non-empty text message that is not failed, not a missed call and still inside the edit window. */
private fun editable(limits: State<MessageLimits>, m: Message): Boolean =
    m.fromMe &&
        !m.text.isNullOrEmpty() &&
        m.status != MessageStatus.FAILED &&
        m.kind != MessageKind.CALL_MISSED &&
        UIClock.now().time - m.sentAt.time < limits.value.editWindowSeconds * 1000L

/**
 * Requires the message to have left SENDING, while editPending holds only during SENDING, so the
 * two never both hold. The window check in editable is strict: with editWindowSeconds = 60, a
 * message sent 59,999 ms ago passes and one sent 60,000 ms ago does not.
 */
private fun canEdit(limits: State<MessageLimits>, m: Message): Boolean =
    editable(limits, m) && m.status != MessageStatus.SENDING

private fun editPending(limits: State<MessageLimits>, m: Message): Boolean =
    editable(limits, m) && m.status == MessageStatus.SENDING

private fun submitEdit(
    scope: CoroutineScope,
    editing: MutableState<Message?>,
    text: MutableState<String>,
    stores: Stores,
    ctx: Context,
) {
    // Returns without effect when nothing is being edited or the trimmed draft is empty, so an
    // edit can never blank a message.
    val m = editing.value ?: return
    val t = text.value.trim()
    if (t.isEmpty()) return
    // Unchanged text: just leave edit mode.
    if (t == m.text) {
        editing.value = null
        text.value = ""
        return
    }
    scope.launch {
        try {
            // Edit mode and the draft are cleared only after the store accepts the edit. On any
            // failure both are kept, so the draft stays in the input.
            stores.chat.edit(m.messageId, t)
            Diagnostics.log("chat.edit", "ok len=${t.length}")
            editing.value = null
            text.value = ""
        } catch (e: EditError) {
            // EditError is caught before the general Exception so that each case gets its own
            // text. NotAllowed shares the generic edit.failed text with unexpected errors.
            Diagnostics.log("chat.edit", "error=${e.javaClass.simpleName}")
            notifyUser(
                ctx,
                L.t(
                    when (e) {
                        EditError.Expired -> "edit.expired"
                        EditError.Unsupported -> "edit.unsupported"
                        EditError.NotAllowed -> "edit.failed"
                    }
                ),
            )
        } catch (e: Exception) {
            Diagnostics.log("chat.edit", "error=${e.javaClass.simpleName}")
            notifyUser(ctx, L.t("edit.failed"))
        }
    }
}

private fun handleMenu(
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    clipboard: ClipboardManager,
    stores: Stores,
    menuTarget: MutableState<Message?>,
    replyTo: MutableState<Message?>,
    editing: MutableState<Message?>,
    text: MutableState<String>,
    forwardIds: MutableState<List<String>?>,
    pendingSave: MutableState<Message?>,
    audioPlayer: AudioPlayerStore,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    reportTarget: MutableState<Message?>,
    pinTarget: MutableState<Message?>,
    scope: CoroutineScope,
    pinIndex: MutableState<Int>,
    pinHiddenFor: MutableState<List<String>?>,
    pinError: MutableState<String?>,
    action: MenuAction,
    m: Message,
) {
    // The menu target is cleared first, whatever the action.
    menuTarget.value = null
    when (action) {
        MenuAction.REPLY -> replyTo.value = m
        MenuAction.EDIT -> {
            // Entering edit mode drops any pending reply and loads the current text into the
            // input. submitEdit later compares the trimmed draft with this text.
            editing.value = m
            replyTo.value = null
            text.value = m.text ?: ""
            Diagnostics.log("chat.edit", "start")
        }
        // Forwarding from the menu always uses a one-element id list.
        MenuAction.FORWARD -> forwardIds.value = listOf(m.messageId)
        MenuAction.SHARE -> shareMessage(context, m)
        MenuAction.SAVE -> {
            // Up to Android 9 writing to shared storage needs the runtime permission first.
            if (Build.VERSION.SDK_INT <= 28 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The message is stored in pendingSave so that it is still known when the
                // permission result arrives.
                pendingSave.value = m
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                saveMessage(context, m)
            }
        }
        MenuAction.COPY -> {
            // Text is copied first. For a contact message the copy is the name and the E.164
            // number separated by a space, e.g. "N +10000000000". With neither, an empty string is
            // copied.
            val copied = m.text ?: m.contact?.let { "${it.name} ${it.phoneE164}" } ?: ""
            clipboard.setText(AnnotatedString(copied))
        }
        // The callback given to toggle pauses the shared audio player. The live call state is
        // passed along with the text.
        MenuAction.SPEAK -> stores.speech.toggle(m.messageId, m.text ?: "", stores.callLive.value) {
            audioPlayer.pauseShared()
        }
        MenuAction.SELECT -> {
            // Selection mode starts with the pressed message as the only selected id.
            selecting.value = true
            selectedIds.value = setOf(m.messageId)
        }
        MenuAction.REPORT -> reportTarget.value = m
        MenuAction.PIN -> pinTarget.value = m
        MenuAction.UNPIN -> {
            // A pin shared by both sides needs the scope dialog; a private one is removed directly.
            if (m.pinScope == PinScope.BOTH) {
                pinTarget.value = m
            } else {
                runPin(scope, stores, pinIndex, pinHiddenFor, pinError, m, pin = false, forBoth = false)
            }
        }
        // Deletion is requested directly, with no confirmation step in this path.
        MenuAction.DELETE -> stores.chat.delete(listOf(m.messageId))
    }
}

/** Search field input: a new query restarts at the first match. */
private fun updateSearchQuery(searchQuery: MutableState<String>, searchMatch: MutableState<Int>, query: String) {
    searchQuery.value = query
    searchMatch.value = 0
}

/** Search field decoration: shows the prompt while the query is empty. */
@Composable
private fun SearchFieldDecoration(
    palette: Palette,
    searchQuery: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box {
        // The prompt is drawn first, so the inner field is laid over it inside the Box.
        if (searchQuery.value.isEmpty()) {
            Text(L.t("chat.searchPrompt"), color = TG.secondary(palette), fontSize = 17.sp)
        }
        inner()
    }
}

/**
 * Same reset as a new empty query, but unlike closeSearch it leaves search mode on.
 */
private fun clearSearchQuery(searchQuery: MutableState<String>, searchMatch: MutableState<Int>) {
    searchQuery.value = ""
    searchMatch.value = 0
}

private fun navigateBack(navController: NavHostController) {
    // The tap is logged before the pop, and the result of popBackStack is ignored.
    Diagnostics.log("chat.tap", "back")
    navController.popBackStack()
}

/*
 * Event handlers and small composables for the chat screen's top bar, pin bar and feed, all driven
 * by Compose MutableState flags that the caller owns and passes in. Two menus are kept apart:
 * callMenuOpen backs the call dropdown opened by long-pressing the call button, and
 * moreMenuOpen backs the "more" dropdown. Every menu action first closes its own menu, then logs
 * through Diagnostics, then acts, so the menu is already dismissed when a call starts or search
 * opens. Navigation leaves through NavHostController or the back dispatcher, and calls go to
 * Stores.startCall with the peer's userId and a MediaType.
 */
/**
 * Sets the accessibility description for the back control; it is an extension on the semantics
 * receiver, so it runs inside a semantics block.
 */
internal fun SemanticsPropertyReceiver.setBackDescription(): Unit {
  contentDescription = L.t("back")
}

/**
 * Logs the tap, then pushes the peer route built from the userId with a from=chat query, so userId
 * 42 gives "peer/42?from=chat".
 */
internal fun onTitleTap(controller: NavHostController, ref: PeerRef): Unit {
  Diagnostics.log("chat.tap", "title")
  controller.navigate("peer/${ref.userId}?from=chat")
}

// Call menu, opened by a long press on the call button.
private fun isCallMenuOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setCallMenuOpen(state: MutableState<Boolean>, open: Boolean): Unit {
  state.value = open
}

private fun isVideoHintShown(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setVideoHintShown(state: MutableState<Boolean>, shown: Boolean): Unit {
  state.value = shown
}

/**
 * Dark rounded bubble that dismisses itself when tapped. Modifier order matters: clip comes before
 * background so the fill gets the 12 dp corners, and clickable comes before padding so the padded
 * area also takes the tap.
 */
@Composable
internal fun videoCallHint(videoHintShown: MutableState<Boolean>): Unit {
  Text(text = L.t("hint.videoCall"), modifier = Modifier.width(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.78F)).clickable {
    hideVideoHint(videoHintShown)
  }.padding(horizontal = 12.dp, vertical = 8.dp).testTag("chat.videoHint"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

private fun hideVideoHint(videoHintShown: MutableState<Boolean>): Unit {
  setVideoHintShown(videoHintShown, false)
}

/**
 * A plain tap on the call button starts an audio call at once, and it hides the video hint first
 * so the hint is not left on screen once a call is placed.
 */
internal fun onCallAudioTap(stores: Stores, ref: PeerRef, videoHintShown: MutableState<Boolean>): Unit {
  setVideoHintShown(videoHintShown, false)
  Diagnostics.log("chat.tap", "call audio tap")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

/**
 * A long press gives haptic feedback and opens the call dropdown, where callDropdownMenu offers
 * the choice between audio and video.
 */
internal fun onCallLongPress(feedback: HapticFeedback, callMenuOpen: MutableState<Boolean>): Unit {
  feedback.performHapticFeedback(HapticFeedbackType.LongPress)
  setCallMenuOpen(callMenuOpen, true)
}

internal fun SemanticsPropertyReceiver.setCallDescription(): Unit {
  contentDescription = L.t("peer.call")
}

private fun closeCallMenu(callMenuOpen: MutableState<Boolean>): Unit {
  setCallMenuOpen(callMenuOpen, false)
}

/**
 * Has two entries, audio and video; each goes through its own handler, which closes
 * callMenuOpen before starting a call of the matching MediaType.
 */
@Composable
internal fun ColumnScope.callDropdownMenu(stores: Stores, ref: PeerRef, callMenuOpen: MutableState<Boolean>): Unit {
  DropdownMenuItem(text = ComposableSingletonsChatKt.audioCallMenuText, onClick = {
    onCallAudioMenu(stores, ref, callMenuOpen)
  }, leadingIcon = ComposableSingletonsChatKt.audioCallMenuIcon)
  DropdownMenuItem(text = ComposableSingletonsChatKt.videoCallMenuText, onClick = {
    onCallVideoMenu(stores, ref, callMenuOpen)
  }, leadingIcon = ComposableSingletonsChatKt.videoCallMenuIcon)
}

internal fun onCallAudioMenu(stores: Stores, ref: PeerRef, callMenuOpen: MutableState<Boolean>): Unit {
  setCallMenuOpen(callMenuOpen, false)
  Diagnostics.log("chat.tap", "call audio menu")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

internal fun onCallVideoMenu(stores: Stores, ref: PeerRef, callMenuOpen: MutableState<Boolean>): Unit {
  setCallMenuOpen(callMenuOpen, false)
  Diagnostics.log("chat.tap", "call video menu")
  stores.startCall(ref.userId, MediaType.VIDEO)
}

private fun isMoreMenuOpen(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun setMoreMenuOpen(state: MutableState<Boolean>, open: Boolean): Unit {
  state.value = open
}

internal fun openMoreMenu(moreMenuOpen: MutableState<Boolean>): Unit {
  setMoreMenuOpen(moreMenuOpen, true)
}

internal fun SemanticsPropertyReceiver.setMoreDescription(): Unit {
  contentDescription = L.t("tg.more")
}

private fun closeMoreMenu(moreMenuOpen: MutableState<Boolean>): Unit {
  setMoreMenuOpen(moreMenuOpen, false)
}

/**
 * Both call entries are disabled while hasCall is true, so a second call can't be started from
 * this menu; the search entry stays enabled. Each entry's handler closes moreMenuOpen before it
 * acts.
 */
@Composable
internal fun ColumnScope.moreDropdownMenu(hasCall: Boolean, stores: Stores, ref: PeerRef, moreMenuOpen: MutableState<Boolean>, searchActive: MutableState<Boolean>): Unit {
  DropdownMenuItem(text = {
    Text(text = L.t("call.audioCall"))
  }, onClick = {
    onMoreAudio(stores, ref, moreMenuOpen)
  }, modifier = Modifier.testTag("chat.more.audio"), enabled = !hasCall)
  DropdownMenuItem(text = {
    Text(text = L.t("call.videoCall"))
  }, onClick = {
    onMoreVideo(stores, ref, moreMenuOpen)
  }, modifier = Modifier.testTag("chat.more.video"), enabled = !hasCall)
  DropdownMenuItem(text = {
    Text(text = L.t("chat.searchMessages"))
  }, onClick = {
    onMoreSearch(moreMenuOpen, searchActive)
  }, modifier = Modifier.testTag("chat.more.search"))
}

internal fun onMoreAudio(stores: Stores, ref: PeerRef, moreMenuOpen: MutableState<Boolean>): Unit {
  setMoreMenuOpen(moreMenuOpen, false)
  Diagnostics.log("chat.tap", "call audio more")
  stores.startCall(ref.userId, MediaType.AUDIO)
}

internal fun onMoreVideo(stores: Stores, ref: PeerRef, moreMenuOpen: MutableState<Boolean>): Unit {
  setMoreMenuOpen(moreMenuOpen, false)
  Diagnostics.log("chat.tap", "call video more")
  stores.startCall(ref.userId, MediaType.VIDEO)
}

/**
 * Closes the more menu before turning search on, so the dropdown is not left open above the search
 * field.
 */
internal fun onMoreSearch(moreMenuOpen: MutableState<Boolean>, searchActive: MutableState<Boolean>): Unit {
  setMoreMenuOpen(moreMenuOpen, false)
  setSearchActive(searchActive, true)
}

/**
 * Forwards every argument unchanged and in the same order to pinBarTap, which does all the work.
 */
internal fun onPinBarTap(pinned: State<List<Message>>, pinIndex: MutableState<Int>, messagesLoaded: Boolean, messagesById: Map<String, Message>,
    context: Context, pendingPinId: MutableState<String?>, canSearch: Boolean, scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>, beforeCount: Int, listState: LazyListState, highlightId: MutableState<String?>): Unit {
  pinBarTap(pinned, pinIndex, messagesLoaded, messagesById, context, pendingPinId, canSearch, scope, rowIndexById, beforeCount, listState, highlightId)
}

// Hides the pin bar by remembering the ids of all currently pinned messages.
internal fun onPinBarClose(pinState: State<List<Message>>, pinIdsState: MutableState<List<String>?>): Unit {
  // Pinned messages with ids "a" and "b" store ["a", "b"]; an empty pinned list stores an empty id
  // list.
  val ids = getPinnedMessages(pinState).map {
    it.messageId
  }
  setPinnedIds(pinIdsState, ids)
  Diagnostics.log("chat.pin.barClose")
}

/**
 * Shows the pin list, then logs the event.
 */
internal fun onPinListOpen(pinListVisible: MutableState<Boolean>): Unit {
  setPinListVisible(pinListVisible, true)
  Diagnostics.log("chat.pin.list")
}

/**
 * Prefers the back dispatcher so that its registered back callbacks run. With no dispatcher it
 * logs an error and pops the navigation back stack directly. startX is only written to the log.
 */
internal fun onEdgeBack(dispatcher: OnBackPressedDispatcher?, controller: NavHostController, startX: Int): Unit {
  Diagnostics.log("chat.tap", "edge-swipe-back x0=$startX")
  if (dispatcher != null) {
    dispatcher.onBackPressed()
  } else {
    Diagnostics.log("chat.edgeBack.error", "no back dispatcher: popBackStack")
    controller.popBackStack()
  }
}

/**
 * Passes only the item count and the list state to FeedProbe.layout; the layout coordinates are
 * not passed on.
 */
internal fun onFeedLayout(items: List<*>, listState: LazyListState, coordinates: LayoutCoordinates): Unit {
  FeedProbe.layout(items.size, listState)
}

/*
 * Builds the chat screen's lazy list: a fixed spacer, then at most one support AI item, then one
 * item per ChatRow, each drawn by chatRowItem with the screen's shared state passed through
 * unchanged. The AI consent card's callbacks read and write the MutableState flags owned by the
 * caller, so the card, the waiting line and the rows all react to the same values. Agreeing to the
 * AI starts a coroutine that records the consent through the chat store and marks a pending AI
 * request.
 */
fun buildChatList(
    showAiCard: Boolean,
    showAiWaiting: Boolean,
    rows: List<ChatRow>,
    scope: CoroutineScope,
    stores: Stores,
    aiAccepted: MutableState<Boolean>,
    aiDismissed: MutableState<Boolean>,
    aiRequest: MutableState<Boolean>,
    palette: Palette,
    ref: PeerRef,
    zones: FeedGestureZones,
    needsConsent: Boolean,
    selectedIds: MutableState<Set<String>>,
    messagesById: Map<String, Message>,
    messagesLoaded: Boolean,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    context: Context,
    replyTo: MutableState<Message?>,
    conversationId: String,
    feedback: HapticFeedback,
    player: AudioPlayerStore,
    canSearch: Boolean,
    meState: State<PeerRef>,
    controller: NavHostController,
    consent: State<Boolean?>,
    menuTarget: MutableState<Message?>,
    selecting: MutableState<Boolean>,
    viewer: MutableState<Pair<String, Int>?>,
    swipingId: MutableState<String?>,
    swipeOffset: MutableState<Float>,
    searchQuery: MutableState<String>,
    highlightId: MutableState<String?>,
    pendingPinId: MutableState<String?>,
    consentWaiting: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    lazyColumn: LazyListScope
) {
    // Служебный элемент «bottom» всегда идёт первым в списке.
    lazyColumn.item(key = "bottom") {
        Spacer(Modifier.height(8.dp))
    }
    // Карточка согласия с ИИ либо строка ожидания ответа ИИ.
    if (showAiCard) {
        // If both showAiCard and showAiWaiting are true, only the card is added. The constant keys
        // keep these items' remembered state apart from the rows' state.
        lazyColumn.item(key = "support.ai.card") {
            supportAiCardItem(scope, stores, aiAccepted, aiDismissed, aiRequest, this)
        }
    } else if (showAiWaiting) {
        lazyColumn.item(key = "support.ai.waiting") {
            supportAiWaitingItem(palette, this)
        }
    }
    // Row keys come from chatItemKey, so every ChatRow key must be unique. Compose rejects
    // duplicate keys in a lazy list. aiDismissed is also passed to each row, so rows can change
    // the same flag the card uses.
    lazyColumn.items(
        count = rows.size,
        key = { index -> chatItemKey(rows, index) }
    ) { index ->
        chatRowItem(
            rows,
            ref,
            zones,
            needsConsent,
            selectedIds,
            messagesById,
            messagesLoaded,
            rowIndexById,
            beforeCount,
            scope,
            listState,
            context,
            stores,
            replyTo,
            conversationId,
            palette,
            feedback,
            player,
            canSearch,
            meState,
            controller,
            consent,
            menuTarget,
            selecting,
            viewer,
            swipingId,
            swipeOffset,
            searchQuery,
            highlightId,
            pendingPinId,
            aiDismissed,
            consentWaiting,
            dragging,
            this,
            index
        )
    }
}

@Composable
private fun supportAiCardItem(
    scope: CoroutineScope,
    stores: Stores,
    aiAccepted: MutableState<Boolean>,
    aiDismissed: MutableState<Boolean>,
    aiRequest: MutableState<Boolean>,
    item: LazyItemScope
) {
    // This value is read once per composition and only drives what the card shows. The callbacks
    // check the flag again when they are clicked, so they do not act on a stale copy.
    val accepted = isAiConsentAccepted(aiAccepted)
    // The lambda is remembered with no keys, so it keeps the aiAccepted and aiDismissed objects
    // from the first composition. Cancel does nothing once consent is accepted.
    val onCancel: () -> Unit = remember {
        {
            if (!isAiConsentAccepted(aiAccepted)) {
                setAiConsentDismissed(aiDismissed, true)
                Diagnostics.log("support.ai", "cancel")
            }
        }
    }
    // The lambda is rebuilt only when scope or stores change. The accepted flag guards the tap: it
    // is set before launch and cleared after the message is sent. A tap while the work runs does
    // nothing, but a later tap repeats the whole sequence.
    val onAgree: () -> Unit = remember(scope, stores) {
        {
            if (!isAiConsentAccepted(aiAccepted)) {
                setAiConsentAccepted(aiAccepted, true)
                Diagnostics.log("support.ai", "agree")
                scope.launch {

                    // The steps run in order inside the coroutine. If setSupportAIConsent throws,
                    // the remaining steps, including clearing aiAccepted, do not run.
                    stores.chat.setSupportAIConsent()
                    aiRequest.value = true
                    Diagnostics.log("support.ai", "aliceRequest")
                    aiAccepted.value = false
                }
            }
        }
    }
    AIConsentCard(
        accepted,
        onCancel,
        onAgree
    )
}

@Composable
private fun supportAiWaitingItem(
    palette: Palette,
    item: LazyItemScope
) {
    // The waiting line reuses the localized connecting text. The test tag matches the item key so
    // UI tests can find it.
    val s = L.t("conn.connecting")
    Text(
        s,
        Modifier
            .fillMaxWidth()
            .padding(
                vertical = 6.dp
            )
            .testTag("support.ai.waiting"),
        palette.text2,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Called with indices from 0 until rows.size, so the lookup stays in range as long as rows is the
 * same list the item count was taken from.
 */
private fun chatItemKey(
    rows: List<ChatRow>,
    index: Int
): Any = rows[index].key

/*
 * Builds the attachment picker's controls for a chat: a caption field with an optional HD toggle,
 * a send button and a cancel button. The caller owns the shared MutableState holders. The input
 * column writes caption and hd, and the send button reads them along with attachments. On send,
 * consentGate decides whether the files are dispatched. Either way, onDone runs and the caption is
 * cleared afterward.
 */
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
            placeholder = { Text(L.t("file.caption")) },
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
    needsConsent: Boolean, consent: State<Boolean?>, scope: CoroutineScope, stores: Stores,
    hdAvailable: Boolean, chatId: String, onDone: () -> Unit,
    aiDismissed: MutableState<Boolean>, consentWaiting: MutableState<Boolean>,
    attachments: MutableState<List<LocalFile>>, hd: MutableState<Boolean>, caption: MutableState<String>,
) {
    TextButton(
        onClick = {
            // Files go out only once consent is given; the picker closes either way.
            if (consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "files")) {
                // If hdAvailable is false, each file keeps its own hd field and the toggle is
                // ignored. An empty caption is sent as null, not "".
                stores.chat.sendAttachments(
                    attachments.value.map { if (hdAvailable) it.copy(original = hd.value) else it },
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

/*
 * Renders one chat message as a full-width row and picks a stable color for a sender name.
 * MessageBubble first derives three flags from the message (mediaOnly, failedMine, plainText).
 * They set the bubble padding and decide where the shared time line goes: drawn over the end of
 * the text, in a dark pill over the media, or under the content. Body content other than plain
 * text goes to MessageContent along with the tap callbacks, and reactions sit below the bubble as
 * chips. It reads LocalPalette and LocalStores, so it must be composed under providers for both.
 * senderColor hashes a name into an index of NameColor.entries.
 */
/**
 * Draws one message row. selected == null hides the selection circle entirely, and true or false
 * shows it checked or unchecked. replyTo is the already resolved quoted message; replyMissing only
 * matters when replyTo is null. tail=false rounds all four corners, which suits bubbles that are
 * not last in a run.
 */
@Composable
fun MessageBubble(
    m: Message,
    replyTo: Message?,
    peer: PeerRef,
    me: PeerRef,
    selected: Boolean?,
    player: AudioPlayerStore,
    onTapFailed: () -> Unit = {},
    onOpenMedia: () -> Unit = {},
    onOpenFile: () -> Unit = {},
    onOpenContact: () -> Unit = {},
    onOpenLocation: () -> Unit = {},
    onTapAttachment: (AttachmentRef) -> Unit = {},
    replyMissing: Boolean = false,
    searchQuery: String? = null,
    onTapQuote: () -> Unit = {},
    tail: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    LocalContext.current
    // A photo or video counts as media-only when it has no caption (null text counts as empty), is
    // not a reply and is not forwarded. It checks m.replyTo rather than the replyTo parameter, so
    // a reply whose quoted message is missing still gets normal padding.
    val mediaOnly = (m.kind == MessageKind.PHOTO || m.kind == MessageKind.VIDEO) &&
        (m.text ?: "").isEmpty() && m.replyTo == null && !m.forwarded
    // Only our own messages can show the failure state; an incoming message with FAILED status
    // renders normally.
    val failedMine = m.fromMe && m.status == MessageStatus.FAILED
    // Failed text messages are excluded here, so they take the generic branch and show failText
    // under the content instead of the overlaid time.
    val plainText = m.kind == MessageKind.TEXT && !failedMine
    val textColor = if (m.fromMe) palette.outgoingText else palette.text
    // r is the normal corner radius and tr the smaller radius of the tail corner.
    val r = 18.dp
    val tr = 5.dp
    // хвост пузыря: острый нижний угол со стороны отправителя
    val shape =
        if (!tail) RoundedCornerShape(r)
        else if (m.fromMe) {
            // Outgoing bubbles are right-aligned, so the small corner is bottomEnd, next to the
            // sender's side.
            RoundedCornerShape(topStart = r, topEnd = r, bottomEnd = tr, bottomStart = r)
        } else {
            RoundedCornerShape(topStart = r, topEnd = r, bottomEnd = r, bottomStart = tr)
        }

    // Children are laid out in a fixed order: selection circle, left spacer (outgoing only), retry
    // button, bubble column, right spacer (incoming only). The weighted spacer pushes the bubble
    // to its side, and its 48dp minimum always keeps a gap on the opposite edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        if (selected != null) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(26.dp).align(Alignment.CenterVertically),
                tint = if (selected) palette.accent else palette.text2,
            )
        }
        // Because the spacer carries weight(1f), it takes all width the bubble column does not
        // use, pushing outgoing bubbles to the right.
        if (m.fromMe) Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
        //* кнопка «!» у неотправленного своего сообщения: тап — onTapFailed
        if (failedMine) {
            // The outer 44dp box is the touch target; the visible red dot inside it is only 20dp.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable { onTapFailed() }
                    .semantics { contentDescription = L.t("retry") },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(20.dp).clip(CircleShape).background(palette.error),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "!",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        // The 300dp cap applies to the bubble and to the reaction row together. Horizontal
        // alignment keeps the reaction chips under the bubble's outer edge.
        Column(
            modifier = Modifier.widthIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start,
        ) {
            // Modifier order matters: the shadow is drawn before the clip so it follows the bubble
            // shape, and the background comes after the clip so it takes the rounded corners.
            // Alpha comes after the background, so at 0.85 only the content fades, not the bubble
            // fill.
            Column(
                modifier = Modifier
                    .shadow(elevation = 0.5.dp, shape = shape)
                    .clip(shape)
                    .background(if (m.fromMe) palette.outgoing else palette.incoming)
                    .padding(
                        start = if (mediaOnly) 4.dp else 12.dp,
                        top = when {
                            // Media-only bubbles use 4dp on every side so the media almost fills
                            // the bubble.
                            mediaOnly -> 4.dp
                            // Plain text gets a tighter top than other content, whose top padding
                            // is 8dp.
                            plainText -> 6.dp
                            else -> 8.dp
                        },
                        end = if (mediaOnly) 4.dp else 12.dp,
                        bottom = if (mediaOnly) 4.dp else 6.dp,
                    )
                    .alpha(if (failedMine) 0.85f else 1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                //* имя отправителя (supportSender): цвет по хешу имени, одна строка
                if (!m.fromMe) m.supportSender?.let { name ->
                    Text(
                        text = name,
                        modifier = Modifier
                            .padding(horizontal = if (mediaOnly) 8.dp else 0.dp)
                            .testTag("msg.supportSender"),
                        color = senderColor(name),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                //* пометка пересланного
                if (m.forwarded) Row(verticalAlignment = Alignment.CenterVertically) {
                    // The forwarded mark is an icon followed by a label; the label starts with a
                    // space to separate the two.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Redo,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = palette.text2,
                    )
                    Text(
                        text = " ${L.t("chat.forwarded")}",
                        color = palette.text2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                //* цитата: полоса цвета автора цитаты, имя и превью; тап — onTapQuote
                if (replyTo != null) {
                    // Quotes assume two participants: the quoted author is us when replyTo.fromMe
                    // is set, otherwise the peer. The color of the side bar and the name both come
                    // from that choice.
                    val q = if (replyTo.fromMe) me else peer
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.05f))
                            .clickable { onTapQuote() }
                            .height(IntrinsicSize.Min)
                            .testTag("msg.quote"),
                    ) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(q.nameColor.color),
                        )
                        Column(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            // A quote of our own message shows profileName, while the peer's shows
                            // displayName.
                            Text(
                                text = if (replyTo.fromMe) me.profileName else q.displayName,
                                color = q.nameColor.color,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // The preview is cut to two lines with an ellipsis so long quotes do
                            // not stretch the bubble.
                            Text(
                                text = replyTo.preview,
                                color = palette.text2,
                                fontSize = 15.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else if (replyMissing) {
                    //* цитируемое сообщение не найдено
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.05f))
                            .clickable { onTapQuote() }
                            .height(IntrinsicSize.Min)
                            .testTag("msg.quote.missing"),
                    ) {
                        // No author is known here, so the bar uses a neutral half-transparent
                        // text2 instead of a name color.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(palette.text2.copy(alpha = 0.5f)),
                        )
                        Text(
                            text = L.t("chat.quoteMissing"),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = palette.text2,
                            fontSize = 15.sp,
                            fontStyle = FontStyle.Italic,
                            maxLines = 1,
                        )
                    }
                }
                //* строка времени: ошибка отправки либо метки, время и статус
                val time: @Composable (Color) -> Unit = { c ->
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        // On a failed own message the failure text replaces everything else: no
                        // edit mark, pin, time or status is shown. On dark themes a fixed light
                        // tint is used instead of palette.error.
                        if (failedMine) {
                            Text(
                                text = failText(m),
                                color = if (palette.isDark) Color(0xFFFFD0D0) else palette.error,
                                fontSize = 11.sp,
                                textAlign = TextAlign.End,
                            )
                        } else {
                            if (m.editedAt != null) Text(L.t("edit.mark"), color = c, fontSize = 11.sp)
                            if (m.pinned) Icon(
                                imageVector = Icons.Filled.PushPin,
                                contentDescription = null,
                                modifier = Modifier.size(10.dp).testTag("msg.pinIcon"),
                                tint = c,
                            )
                            val stores = LocalStores.current
                            // The speaker icon shows only while the speech store reports this
                            // message's id as the one being spoken.
                            if (stores.speech.speakingId.value == m.messageId) Icon(
                                imageVector = Icons.Outlined.VolumeUp,
                                contentDescription = L.t("speak.speaking"),
                                modifier = Modifier.size(13.dp).testTag("msg.speaking"),
                                tint = c,
                            )
                            Text(Fmt.time(m.sentAt), color = c, fontSize = 11.sp)
                            // Delivery status is drawn only for our own messages; tsSpace reserves
                            // extra width for it for the same reason.
                            if (m.fromMe) StatusIcon(m.status, palette, 12)
                        }
                    }
                }
                if (plainText) {
                    //* прозрачный хвост из figure space резервирует в конце текста
                    //* место под время, наложенное в правом нижнем углу
                    val tsSpace = "\u2007" +
                        (if (m.pinned) "\u2007\u2007" else "") +
                        (if (m.editedAt != null) L.t("edit.mark") + " " else "") +
                        Fmt.time(m.sentAt) +
                        (if (m.fromMe) "\u2007\u2007\u2007" else "") +
                        "\u2007"
                    Box {
                        Text(
                            text = buildAnnotatedString {
                                // Links are built first, then the search query is highlighted over
                                // that text in a translucent color. A null text becomes empty, so
                                // the bubble holds only the reserved time space.
                                append(SearchText.highlighted(linkify(m.text ?: "", palette.accent), searchQuery, Color(0x73FF9500)))
                                // The reserve uses the same 11sp size as the time text so its
                                // width matches. Transparent color keeps it invisible while it
                                // still takes up layout width on the last line.
                                pushStyle(SpanStyle(color = Color.Transparent, fontSize = 11.sp))
                                // The finally block pops the pushed style even if append throws,
                                // keeping the builder's style stack balanced.
                                try { append(tsSpace) } finally { pop() }
                            },
                            color = textColor,
                            fontSize = 17.sp,
                        )
                        // The time is laid over the bottom-right corner of the Box, where it
                        // covers the transparent reserve on the text's last line. If the last line
                        // is full, the reserve wraps to a new line, so the time gets its own line.
                        Box(
                            modifier = Modifier
                                .align(androidx.compose.ui.Alignment.BottomEnd)
                                .padding(bottom = 1.dp),
                        ) { time(palette.text2) }
                    }
                } else if (mediaOnly && !failedMine) {
                    //* только медиа: время поверх медиа в плашке в углу
                    Box {
                        // The time pill is drawn after the content in the same Box, so it sits on
                        // top of the media. White on 45% black keeps it readable over any image.
                        MessageContent(m, textColor, searchQuery, player, onOpenMedia, onOpenFile, onOpenContact, onOpenLocation, onTapAttachment)
                        Box(
                            modifier = Modifier
                                .align(androidx.compose.ui.Alignment.BottomEnd)
                                .padding(6.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.45f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) { time(Color.White) }
                    }
                } else {
                    //* прочее содержимое: время под ним, по правому краю
                    MessageContent(m, textColor, searchQuery, player, onOpenMedia, onOpenFile, onOpenContact, onOpenLocation, onTapAttachment)
                    // The time sits under the content and is pushed to the bubble's end edge
                    // whichever side the message is on.
                    Box(Modifier.align(androidx.compose.ui.Alignment.End)) {
                        time(palette.text2)
                    }
                }
            }
            //* реакции — чипы под пузырем, своя — подсвечена
            if (m.reactions.isNotEmpty()) {
                // groupBy keeps emojis in order of first appearance, and each list holds every
                // reaction with that emoji.
                val grouped = m.reactions.groupBy { it.emoji }
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Chips are ordered by count, most first. The sort is stable, so emojis with
                    // equal counts keep their first-appearance order.
                    grouped.entries.sortedByDescending { it.value.size }.forEach { (emoji, list) ->
                        val mine = list.any { it.userId == me.userId }
                        // The chip is tinted with the accent when any reaction in the group has
                        // our userId, so our own reaction stands out.
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (mine) palette.accent.copy(alpha = 0.25f) else palette.surface)
                                .border(1.dp, palette.line, CircleShape)
                                .padding(horizontal = 7.dp, vertical = 3.dp)
                                .testTag("msg.reaction"),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(emoji, fontSize = 15.sp)
                            // A single reaction shows only the emoji; the count appears from 2 up.
                            if (list.size > 1) Text(
                                text = "${list.size}",
                                color = palette.text,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        // Mirror of the outgoing spacer: it fills the space to the right of incoming bubbles.
        if (!m.fromMe) Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
    }
}

/** Цвет имени отправителя — детерминированно по имени:
 * djb2 по UTF-8 байтам, выбор из NameColor.entries. */
fun senderColor(name: String): Color {
    // 5381 is the usual starting value for this hash, so an empty name stays at 5381 and always
    // gets the same color.
    var h = 5381L
    // Each byte is read unsigned (0..255), and the running value is masked to 32 bits at every
    // step. As a result h stays below 2^32 and h*33 always fits in a Long. For the name "A", this
    // gives 5381*33 + 65 = 177638.
    for (b in name.encodeToByteArray()) h = (h * 33 + (b.toLong() and 0xFF)) and 0xFFFFFFFFL
    val colors = NameColor.entries
    // Masking to 31 bits keeps the value non-negative before the modulo, so the index is always in
    // range. The same name always maps to the same color, but adding or reordering NameColor
    // entries changes the mapping.
    return colors[((h and 0x7FFFFFFF) % colors.size).toInt()].color
}

/*
 * Draws the body of a single chat message, choosing a layout by its kind inside a column with 4dp
 * gaps. Text and captions are linkified with the palette accent and then highlighted against the
 * current search query. Voice and audio rows read the shared AudioPlayerStore (playingId,
 * progress, rateLabel) to pick icon, progress and speed chip, and send taps back to it. Taps on
 * media, files, contacts and locations are only forwarded to the caller's lambdas, so opening or
 * navigating happens outside this code.
 */
/**
 * Takes textColor from the caller for primary text, while secondary lines, icons and chips use the
 * palette, so the same content works on differently colored bubbles.
 */
@Composable
private fun MessageContent(
    message: Message,
    textColor: Color,
    searchQuery: String?,
    player: AudioPlayerStore,
    onOpenMedia: () -> Unit,
    onOpenFile: () -> Unit,
    onOpenContact: () -> Unit,
    onOpenLocation: () -> Unit,
    onTapAttachment: (AttachmentRef) -> Unit,
) {
    val palette = LocalPalette.current
    // The context is captured during composition because the play click handler runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (message.kind) {
            // A null text renders as an empty string, so a text message always produces a Text
            // node.
            MessageKind.TEXT -> Text(
                text = SearchText.highlighted(
                    linkify(message.text ?: "", palette.accent),
                    searchQuery,
                    color = Color(0x73FF9500),
                ),
                color = textColor, fontSize = 17.sp)

            MessageKind.PHOTO, MessageKind.VIDEO -> {
                // Only the first attachment is shown. When the list is empty the tile still
                // appears, and its tap falls back to onOpenMedia instead of onTapAttachment.
                val ref = message.attachments.firstOrNull()
                MediaTile(message, ref, 230.dp, aspectHeight(message)) {
                    if (ref != null) onTapAttachment(ref) else onOpenMedia()
                }
                // The caption appears only when text is non-null and non-empty. It gets horizontal
                // padding that the file caption below does not.
                message.text?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        text = SearchText.highlighted(linkify(it, palette.accent), searchQuery, Color(0x73FF9500)),
                        color = textColor, fontSize = 17.sp,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }

            MessageKind.VOICE, MessageKind.AUDIO -> {
                val ref = message.attachments.firstOrNull()
                // playingId holds one id, so at most one message with that id is treated as
                // active. Every other voice row gets progress 0 and a play icon.
                val isActive = player.playingId.value == message.messageId
                val progress = if (isActive) player.progress.value.toFloat() else 0f

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(palette.accent)
                            .clickable {
                                // Without a local path the tap does nothing. Inside the if, ref is
                                // known to be non-null because path came from it.
                                val path = ref?.localUri
                                if (path != null) {
                                    player.toggle(context, message.messageId, path, ref.attachmentId)
                                }
                            }
                            .testTag("msg.voice.play"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon switches between pause and play with isActive, but its content
                        // description is the voice label in both states.
                        Icon(
                            if (isActive) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = L.t("kind.voice"),
                            tint = palette.onAccent,
                        )
                    }
                    // The seed depends only on the message id, so each message's waveform input
                    // stays the same across recompositions.
                    Waveform(progress, seed = message.messageId.hashCode(), p = palette,
                        modifier = Modifier.width(150.dp))
                    // Playback-rate chip, shown only while this message is playing.
                    if (isActive) {
                        // The label comes from player.rateLabel, and tapping calls toggleFast.
                        // Since this Text exists only while isActive, speed can be changed only
                        // for the message that is playing.
                        Text(
                            player.rateLabel,
                            color = palette.accent,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(palette.accent.copy(alpha = 0.15f))
                                .clickable { player.toggleFast() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
                // AUDIO shows the file name, or the localized audio label when it is missing.
                // VOICE shows the formatted duration, using 0.0 when there is no attachment. The
                // 52dp start padding is the 42dp button plus the 10dp row spacing, which lines the
                // text up under the waveform.
                Text(
                    if (message.kind == MessageKind.AUDIO)
                        (ref?.fileName ?: L.t("kind.audio"))
                    else Fmt.duration(ref?.durationSec ?: 0.0),
                    color = palette.text2, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 52.dp),
                )
            }

            MessageKind.FILE -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each attachment gets its own row, and each row passes its own ref to
                    // onTapAttachment. An empty list draws no rows, and only the caption can
                    // appear.
                    message.attachments.forEach { ref ->
                        FileRow(ref, textColor, onTap = { onTapAttachment(ref) })
                    }
                }
                message.text?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        text = SearchText.highlighted(linkify(it, palette.accent), searchQuery, Color(0x73FF9500)),
                        color = textColor, fontSize = 17.sp,
                    )
                }
            }

            // Pin notices draw nothing in this content column.
            MessageKind.PIN_NOTICE -> {}

            MessageKind.CALL_MISSED -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PhoneMissed, contentDescription = null,
                        modifier = Modifier.size(20.dp), tint = palette.error)
                    // The label text comes from CallText.chatLabel. Both icon and text use the
                    // error color.
                    Text(CallText.chatLabel(message), color = palette.error, fontSize = 17.sp)
                }
            }

            // When contact is null nothing is drawn. Otherwise the whole row is one click target
            // for onOpenContact.
            MessageKind.CONTACT -> message.contact?.let { c ->
                Row(
                    modifier = Modifier.clickable { onOpenContact() },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A contact without a userId is given the literal id "contact" for its avatar,
                    // so all such contacts share that id.
                    AvatarView(
                        peer = PeerRef(
                            c.userId ?: "contact", c.name,
                            phoneE164 = c.phoneE164,
                        ),
                        size = 44,
                    )
                    Column {
                        Text(c.name, color = textColor, fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(Fmt.phone(c.phoneE164), color = palette.text2, fontSize = 15.sp)
                        // The presence of userId alone decides whether the in-app or not-in-app
                        // label is shown.
                        Text(
                            L.t(
                                if (c.userId != null) "contact.inApp" else "contact.notInApp",
                            ),
                            color = palette.accent, fontSize = 12.sp,
                        )
                    }
                }
            }

            // When location is null nothing is drawn. The whole column, preview and label, is
            // clickable.
            MessageKind.LOCATION -> message.location?.let { loc ->
                Column(modifier = Modifier.clickable { onOpenLocation() }) {
                    // The preview is a fixed 240 by 120 dp rounded box with a centered pin icon,
                    // not a rendered map.
                    Box(
                        modifier = Modifier
                            .size(240.dp, 120.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFDCE8D5)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Place, contentDescription = null,
                            modifier = Modifier.size(40.dp), tint = palette.error)
                    }
                    // Without a label the raw coordinates are shown. For example, lat 1.5 and lon
                    // 2.0 display as "1.5, 2.0".
                    Text(loc.label ?: "${loc.lat}, ${loc.lon}",
                        color = palette.text2, fontSize = 15.sp,
                        modifier = Modifier.padding(4.dp))
                }
            }
        }
    }
}

/*
 * Provides Compose helpers for chat bubbles: sizing a media bubble from its first attachment's
 * pixel dimensions, decoding an image from a content URI into a cropped full-size image, drawing a
 * seeded bar waveform whose played part follows progress, and turning URLs and phone numbers in
 * message text into tappable links. The functions share no state and may be called independently.
 */
// Height of a media bubble derived from the first attachment's aspect ratio at a 230 width.
private fun aspectHeight(m: Message): Dp {
    val ref = m.attachments.firstOrNull()
    // A missing width or height falls back to 160 dp. Otherwise, for example, 1000x2000 pixels
    // gives 2000*230/1000 = 460, which is clamped to 320.
    val w = ref?.pixelWidth ?: return 160.dp
    val h = ref.pixelHeight ?: return 160.dp
    return (h * 230f / w).coerceIn(100f, 320f).dp
}
@Composable
fun AsyncImage(uri: String) {
    val context = LocalContext.current
    // The state starts as null and restarts when the uri changes, so nothing is drawn until
    // decoding, which runs on the IO dispatcher, finishes.
    val bmp by produceState<Bitmap?>(null, uri) {
        value = try {
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(shareableUri(context, uri))?.use {
                    BitmapFactory.decodeStream(it)
                }
            }
        } catch (e: Exception) {
            Diagnostics.log("media.image.error", e.javaClass.simpleName)
            null
        }
    }
    bmp?.let {
        Image(
            bitmap = it.asImageBitmap(), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
    }
}
@Composable
fun Waveform(progress: Float, seed: Int, p: Palette, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val bars = 28
        for (i in 0 until bars) {
            // Pseudo-random bar height derived from the seed, between 6 and 26 dp.
            val h = 6f + (abs(seed * (i + 1) * -1640531535) % 1000) / 1000f * 20f
            // A bar counts as played when its start fraction is below progress. With progress 0.5,
            // bars 0 through 13 are highlighted.
            val played = i / bars.toFloat() < progress
            Box(
                Modifier.size(width = 3.dp, height = h.dp).clip(CircleShape)
                    .background(if (played) p.accent else p.accent.copy(alpha = .35f)),
            )
        }
    }
}
fun linkify(text: String, color: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    val urlRegex = Pattern.compile("(https?://\\S+|www\\.\\S+)")
    // A match needs at least 9 characters: a digit, seven or more digits, spaces, dashes or
    // brackets, then a closing digit.
    val phoneRegex = Pattern.compile("\\+?\\d[\\d\\s\\-()]{7,}\\d")
    fun styles(): androidx.compose.ui.text.TextLinkStyles = TextLinkStyles(
        style = SpanStyle(color = color, textDecoration = TextDecoration.Underline),
    )
    fun apply(regex: Pattern, scheme: String) {
        val m = regex.matcher(text)
        while (m.find()) {
            val url = if (scheme.isEmpty()) {
                if (m.group().startsWith("http")) m.group() else "https://${m.group()}"
            } else scheme + m.group().filter { it.isDigit() || it == '+' }
            addLink(LinkAnnotation.Url(url, styles()), m.start(), m.end())
        }
    }
    // Both passes run over the original text, so a range matched by both patterns gets two links.
    apply(urlRegex, ""); apply(phoneRegex, "tel:")
}

/*
 * Builds the message context menu's handlers and one of its rows. A reaction tap toggles the
 * user's reaction through the chat store, records the emoji in the appearance store and then
 * closes the menu. Every other handler just passes a fixed MenuAction to the caller's onAction
 * callback, except pin, which picks PIN or UNPIN from the message's current state. PendingEditRow
 * draws a dimmed, disabled edit entry with a note, and it has no click handler.
 */
// Toggles the user's reaction: an existing identical reaction is removed (null), otherwise it is set.
fun messageMenuReact(stores: Stores, me: PeerRef, emoji: String, menuClose: () -> Unit, m: Message) {
    val chat = stores.chat
    val messageId = m.messageId
    // A match needs both the same user and the same emoji. If the user already has a different
    // emoji on the message, already is false, so the tapped emoji is set rather than cleared.
    val already = m.reactions.any { it.userId == me.userId && it.emoji == emoji }
    val toggled: String? = if (already) null else emoji
    chat.react(messageId, toggled)
    // The tapped emoji is recorded even when the reaction is being removed, because emoji is
    // passed and toggled is not.
    stores.appearance.noteReaction(emoji)
    // The menu closes only after both stores have been called.
    menuClose()
}

fun onReply(onAction: (MenuAction) -> Unit) = onAction(MenuAction.REPLY)

fun onEdit(onAction: (MenuAction) -> Unit) = onAction(MenuAction.EDIT)

/**
 * A pinned message yields UNPIN and an unpinned one yields PIN, so the same menu entry flips the
 * state.
 */
fun onPinToggle(onAction: (MenuAction) -> Unit, m: Message) =
    onAction(if (m.pinned) MenuAction.UNPIN else MenuAction.PIN)

fun onForward(onAction: (MenuAction) -> Unit) = onAction(MenuAction.FORWARD)

fun onShare(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SHARE)

fun onCopy(onAction: (MenuAction) -> Unit) = onAction(MenuAction.COPY)

fun onSave(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SAVE)

fun onSaveSecond(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SAVE)

fun onSpeak(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SPEAK)

fun onSelect(onAction: (MenuAction) -> Unit) = onAction(MenuAction.SELECT)

fun onReport(onAction: (MenuAction) -> Unit) = onAction(MenuAction.REPORT)

fun onDelete(onAction: (MenuAction) -> Unit) = onAction(MenuAction.DELETE)

@Composable
private fun PendingEditRow() {
    val palette = LocalPalette.current
    // The merged semantics with disabled() make accessibility services announce the whole row as a
    // single disabled item. The alpha only dims it visually.
    Column(
        Modifier
            .testTag("menu.edit.pending")
            .semantics(mergeDescendants = true) { disabled() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().alpha(0.45f).padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) text column takes all the free width, which pushes the icon to the
            // row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(L.t("menu.edit"), color = palette.text, fontSize = 17.sp)
                Text(L.t("menu.edit.afterSend"), color = palette.text2, fontSize = 13.sp)
            }
            // The content description is null because the merged texts already describe the row.
            Icon(Icons.Outlined.Edit, null, Modifier.size(22.dp), tint = palette.text)
        }
        // This 1dp divider is inset 12dp on each side.
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(palette.line))
    }
}

/*
 * Builds pieces of the chat screen: a private tappable menu row, and the short text shown under a
 * message that failed to send. failText picks a localized string for the message's FailReason. For
 * the daily limit, it asks retryIn to format the time left until failRetryAt, measured against
 * UIClock.
 */
@Composable
private fun MenuRow(
    title: String,
    icon: ImageVector,
    color: Color? = null,
    last: Boolean = false,
    tag: String? = null,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // The tag sits on the Column, so the row and its divider are found together under one tag.
    Column(modifier = if (tag != null) Modifier.testTag(tag) else Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null color makes both the title and the icon use the palette's text color.
            Text(
                title, color = color ?: p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Icon(icon, null, tint = color ?: p.text, modifier = Modifier.size(22.dp))
        }
        // This one-dp divider is drawn below every row except the one marked last.
        if (!last) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(p.line))
    }
}

fun failText(m: Message): String = when (m.failReason) {
    FailReason.EXPIRED -> L.t("chat.expiredShort")
    // retryIn returns null when no retry time is set or it has already passed, so the generic
    // "later" text is shown instead.
    FailReason.DAILY_LIMIT -> retryIn(m.failRetryAt)
        ?.let { L.f("fail.dailyLimit", it) }
        ?: L.t("fail.dailyLimitLater")
    FailReason.HELD_QUOTA -> L.t("fail.heldQuota")
    FailReason.PENDING_QUOTA -> L.t("fail.pendingQuota")
    FailReason.BLOCK_CHECK_FAILED -> L.t("fail.blockCheckFailed")
    else -> L.t("chat.notSentShort")
}

fun retryIn(at: Date?): String? {
    at ?: return null
    val secondsRemaining = (at.time - UIClock.now().time) / 1000.0
    if (secondsRemaining <= 0) return null
    // Rounding up means any partial minute counts as a full one. For example, 61 s gives 2
    // minutes, and 3601 s gives 61 minutes, which is 1 hour and 1 minute.
    val minutes = ceil(secondsRemaining / 60.0).toInt()
    val hours = minutes / 60
    val rem = minutes % 60
    // Exactly 3600 s gives hours 1 and rem 0, so only hours are shown. Under an hour, rem is the
    // full minute count, at least 1.
    return when {
        hours > 0 && rem > 0 -> L.f("fail.hoursMinutes", hours, rem)
        hours > 0 -> L.f("fail.hours", hours)
        else -> L.f("fail.minutes", rem)
    }
}

/*
 * Turns one press on the microphone button into exactly one outcome callback per gesture, with
 * move() streamed while holding. Until the hold delay passes, each pointer wait is bounded by the
 * time left; when a wait times out, begin() starts the hold. Offsets are measured from the first
 * touch point. Two flags, isHolding and inLock, carry state through the loop, and release picks
 * the final callback from the last offset and the tracked velocity.
 */
// Press-and-hold microphone gesture: follows a pointer from the first touch,
// decides between tap, hold, slide-to-cancel and slide-to-lock, and reports
// the outcome through the supplied callbacks.

/** Жест удержания микрофона: tap → onTap, long-press → запись, drag ↑ → lock, drag ← → отмена. */
suspend fun PointerInputScope.micGesture(
    onTap: () -> Unit,
    begin: () -> Boolean,
    move: (dx: Float, dy: Float) -> Unit,
    lock: () -> Unit,
    cancel: (via: String) -> Unit,
    finish: () -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val downTime = System.currentTimeMillis()
        val velocityTracker = VelocityTracker()
        velocityTracker.addPosition(down.uptimeMillis, down.position)
        val longPressMs = 190L
        val lockThresholdPx = 110.dp.toPx()
        val cancelReleaseLockPx = 60.dp.toPx() // смещение ↑ при отпускании, дающее lock
        val swipeCancelThresholdPx = 150.dp.toPx()
        val swipeCancelReleaseLockPx = 100.dp.toPx() // смещение ← при отпускании, дающее отмену
        val flingVelocity = 400.dp.toPx()

        var isHolding = false
        var inLock = false // жест уже обработан: lock, отмена или запись не началась
        var finalDx = 0f
        var finalDy = 0f

        while (true) {
            val elapsed = System.currentTimeMillis() - downTime
            // Before holding, the wait covers only the time left to 190 ms; for example, at 150 ms
            // elapsed it waits 40 ms. The wait is never below 1 ms, and after the hold starts
            // or is refused there is no limit.
            val timeout = if (isHolding || inLock) Long.MAX_VALUE
                else (longPressMs - elapsed).coerceAtLeast(1L)
            val event = withTimeoutOrNull(timeout) { awaitPointerEvent() }

            if (event == null) {
                // Tick — пора стартовать hold (если ещё не).
                if (!isHolding) {
                    val ok = begin()
                    // A refused begin sets inLock, so a later release does not count as a tap.
                    if (ok) isHolding = true else inLock = true
                }
                continue
            }

            // Only the first pointer's change is followed.
            val change = event.changes.first()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            finalDx = dx; finalDy = dy

            // Drag-up → lock. Drag-left → cancel.
            if (isHolding && !inLock) {
                move(dx, dy)
                // Each check needs its axis to dominate: dx = -30 px with dy = -120 dp locks, but
                // the same dy with dx = -200 dp does not.
                if (abs(dy) > abs(dx) && dy < -lockThresholdPx) {
                    lock()
                    inLock = true
                } else if (abs(dx) > abs(dy) && dx < -swipeCancelThresholdPx) {
                    cancel("slide")
                    inLock = true
                }
            }

            change.consume()
            if (change.changedToUp() || !change.pressed) {
                if (!isHolding) {
                    // A tap allows less than 20 raw pixels of drift on each axis.
                    if (!inLock && abs(finalDx) < 20f && abs(finalDy) < 20f) onTap()
                    return@awaitEachGesture
                }
                // After a mid-drag lock or cancel, releasing the pointer fires no further
                // callback.
                if (inLock) return@awaitEachGesture
                val velocity = velocityTracker.calculateVelocity()
                // On release the thresholds are lower than during the drag, and a fling also
                // counts. For example, dy = -40 dp with velocity.y = -500 dp/s locks, since it
                // exceeds the 400 dp/s fling speed.
                when {
                    abs(finalDy) > abs(finalDx) && finalDy < 0 &&
                        (finalDy < -cancelReleaseLockPx || velocity.y < -flingVelocity) -> lock()
                    abs(finalDx) > abs(finalDy) && finalDx < 0 &&
                        (finalDx < -swipeCancelReleaseLockPx || velocity.x < -flingVelocity) ->
                        cancel("release")
                    else -> finish()
                }
                return@awaitEachGesture
            }
        }
    }
}

/*
 * Renders a rounded, bordered card with a consent message and two equal-width pill buttons, cancel
 * and agree, which report taps through onCancel and onAgree. While saving is true, both buttons
 * ignore clicks, the cancel button is dimmed and the agree button shows a white spinner instead of
 * its label. The caller owns the saving flag and must clear it to enable the buttons again. Test
 * tags on the card and on each button let UI tests find them.
 */
@Composable
private fun AIConsentCard(
    saving: Boolean,
    onCancel: () -> Unit,
    onAgree: () -> Unit,
) {
    // Colors come from LocalPalette.current, so the card follows whatever palette the surrounding
    // composition provides.
    val palette = LocalPalette.current
    // Modifier order matters: the first padding lies outside the clip, background and border, so
    // it acts as an outer margin, while the last padding(14.dp) insets the content inside the
    // border.
    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface)
            .border(1.dp, palette.line, RoundedCornerShape(16.dp))
            .padding(14.dp)
            .testTag("support.ai.card"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(L.t("support.ai.consent"), color = palette.text, fontSize = 15.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both boxes splits the row's width evenly between them after the 10.dp
            // gap.
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(palette.line.copy(alpha = 0.6f))
                    .alpha(if (saving) 0.5f else 1f)
                    .clickable(enabled = !saving) { onCancel() }
                    .testTag("support.ai.cancel"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    L.t("support.ai.cancel"),
                    color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(palette.accent)
                    .clickable(enabled = !saving) { onAgree() }
                    .testTag("support.ai.agree"),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner takes the label's place, so the button keeps its 40.dp height and
                // shape while the save runs.
                if (saving) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        L.t("support.ai.agree"),
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/*
 * Renders the hold-to-record voice UI and finishes the recording. HoldStatus shows a blinking dot,
 * the elapsed time and a slide-to-cancel label. LockHint shows a lock pill. Both react to the drag
 * offsets their caller passes in. On release, sendRecorded stops the recorder and either sends the
 * file through the chat store or gives haptic feedback.
 */
// Stops the hold recording; sends it if long enough and allowed by the gate, otherwise signals "too short".
fun sendRecorded(
    recorder: VoiceRecorder,
    stores: Stores,
    conversationId: String,
    haptic: HapticFeedback,
    source: String,
    gate: (String) -> Boolean,
) {
    val file = recorder.stop(0.5)
    // The gate is consulted only when a file exists. A refusal returns silently, with no log and
    // no haptic, and the stopped file is not sent.
    if (file != null && !gate("voice")) {
        return
    }
    if (file != null) {
        // Sends a one-item list with null as the second argument, scoped to this conversation.
        stores.chat.sendAttachments(listOf(file), null, conversationId)
        Diagnostics.log("voice.hold", "sent $source")
        return
    }
    // A null file from stop is the "too short" path, where a long-press vibration tells the user
    // nothing was sent.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    Diagnostics.log("voice.hold", "tooShort $source")
}

@Composable
internal fun HoldStatus(
    rec: RecState,
    p: Palette,
    dx: Float,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.height(40.dp).testTag("voice.hold.status"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 脉冲录音红点（1 Hz 闪烁）
        val pulse = (rec.seconds * 2).toInt() % 2 == 0
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .alpha(if (pulse) 1f else 0.3f)
                .background(p.error),
        )
        Text(Fmt.duration(rec.seconds), color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        // Past 90 units of leftward drag the hint turns error-coloured, for example at dx = -100.
        // The offset is compared as given, with no density scaling.
        val cancelling = dx < -90
        Text(
            "‹ ${L.t("voice.slideCancel")}",
            color = if (cancelling) p.error else p.text2,
            fontSize = 15.sp,
            modifier = Modifier.padding(end = 12.dp),
        )
    }
}

@Composable
internal fun LockHint(
    p: Palette,
    dy: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current.density
    // dy is negative when dragging up. The 60 threshold is scaled by screen density, so at density
    // 3 a drag of dy = -200 exceeds 180 and the pill shows locked.
    val locked = -dy > 60 * density
    Box(
        modifier =
            modifier
                .size(width = 36.dp, height = 56.dp)
                .clip(CircleShape)
                .background(if (locked) p.accent else p.surface)
                .border(1.dp, p.line, CircleShape)
                .testTag("voice.lock.hint"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
            null,
            Modifier.size(18.dp),
            tint = if (locked) p.onAccent else p.text2,
        )
    }
}

/*
 * Draws the control bar shown while a voice recording is locked, built entirely from the RecState
 * and Palette it is given. The bar is stateless: the delete, pause/resume and send taps are passed
 * straight to the caller's lambdas, and the bar only looks different once the caller passes a new
 * RecState. Every control has a test tag, so UI tests can find the bar and each button.
 */
/**
 * The bar reads only rec.paused and rec.seconds. The dot's alpha is worked out from the seconds:
 * seconds times two, cut to an integer, then taken modulo 2. For example, 1.2 s gives 2.4, then 2,
 * then 0, so alpha is 1. 1.7 s gives 3.4, then 3, then 1, so alpha is 0.3. The value therefore
 * flips every half second of recorded time, and only when a newer rec arrives.
 */
@Composable
fun LockedRecordingRow(
    rec: RecState,
    p: Palette,
    onDelete: () -> Unit,
    onPauseResume: () -> Unit,
    onSend: () -> Unit,
) {
    // The row has a fixed 56dp height and 10dp gaps between children, so the buttons keep the same
    // places whether the bar is recording or paused.
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .padding(horizontal = 10.dp)
            .testTag("voice.locked"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Отмена.
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .clickable { onDelete() }.testTag("voice.locked.delete").semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Delete, contentDescription = null, tint = p.error) }
        // Мигающая точка записи: во время записи мигает каждые полсекунды.
        Box(
            Modifier.size(12.dp).clip(CircleShape)
                .alpha(if (rec.paused) 1f else ((rec.seconds * 2).toInt() % 2).let { if (it == 0) 1f else 0.3f })
                .background(if (rec.paused) p.text2 else p.error),
        )
        // Таймер и статус.
        Text(
            Fmt.duration(rec.seconds),
            color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        )
        // The label key follows rec.paused. maxLines = 1 stops a long translation from wrapping
        // inside the fixed-height row.
        Text(
            L.t(if (rec.paused) "voice.paused" else "voice.recording"),
            color = p.text2, fontSize = 15.sp, maxLines = 1,
        )
        // Weight 1 takes up all the free width, which pushes the pause/resume and send buttons to
        // the row's right end.
        Spacer(Modifier.weight(1f))
        // Переключатель паузы: на паузе - красный микрофон "продолжить",
        // во время записи - красная пауза "пауза".
        if (rec.paused) {
            // Both branches call the same onPauseResume. The caller must flip rec.paused for this
            // branch to switch. The different test tags let tests tell the two states apart.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .clickable { onPauseResume() }.testTag("voice.locked.resume").semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Mic, contentDescription = null, tint = p.error) }
        } else {
            // This branch fills the circle in p.error and draws a white pause icon. The resume
            // branch above draws only a red icon with no fill.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(p.error)
                    .clickable { onPauseResume() }.testTag("voice.locked.pause").semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Pause, contentDescription = null, tint = Color.White) }
        }
        // Отправить.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(p.accent)
                .clickable { onSend() }.testTag("voice.locked.send").semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            // The send circle is 40dp, smaller than the 44dp buttons. Its 20dp arrow is tinted
            // p.onAccent so it shows against the p.accent fill.
            Icon(
                Icons.Filled.ArrowUpward,
                contentDescription = null, modifier = Modifier.size(20.dp), tint = p.onAccent,
            )
        }
    }
}

/*
 * Helper functions for a Compose chat screen: they turn permission results for location,
 * microphone and camera into actions or notices, save the feed's scroll place, jump to quoted or
 * pinned messages with a short highlight, and send the text draft. None of them keeps state of its
 * own. Every piece of screen state comes in as State or MutableState owned by the caller, and
 * these functions only read and write it. Permission flows come in pairs: a starter either acts at
 * once or launches a request, and the matching result function finishes the same work when the
 * system answers. Feed saving reads the current place through a provider lambda and falls back to
 * the last settled place kept in FeedMemory.
 */
/**
 * Only a location outcome of EXACT quality is sent straight away through sendLocationPoint. Any
 * other outcome, such as a less exact fix or a failure, is stored in locationOutcome for the screen to
 * handle instead of being sent.
 */
internal fun locationOutcomeCallback(
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    locationOutcome: MutableState<LocationOutcome?>,
    received: LocationOutcome,
) {
    if (received is LocationOutcome.Got && received.quality == LocationPolicy.Quality.EXACT) {
        sendLocationPoint(
            stores, conversationId, needsConsent, scope,
            consent, aiDismissed, consentWaiting, received.point, false,
        )
    } else {
        locationOutcome.value = received
    }
}

/**
 * The upgrade flag is read and then cleared before branching, so a later, unrelated permission
 * result is never treated as an upgrade. The when branches are tested in order. For example, with
 * upgrade=true, fine=false and coarse=true, the first branch wins: settings open even though
 * coarse was granted. With upgrade=false and only coarse granted, location starts. With nothing
 * granted, the NO_PERMISSION failure is shown.
 */
internal fun locationPermissionResult(
    context: Context,
    upgradeAfterPermission: MutableState<Boolean>,
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    grants: Map<String, Boolean>,
) {
    // A key missing from the result map gives null, and comparing with true turns that into false.
    val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
    val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    val upgrade = upgradeAfterPermission.value
    upgradeAfterPermission.value = false
    Diagnostics.log("location.permission", "fine=$fine coarse=$coarse upgrade=$upgrade")
    when {
        upgrade && !fine -> {
            openLocationSettings(context, true)
            notifyUser(context, L.t("location.allowHint"))
        }
        fine || coarse -> {
            notifyUser(context, L.t("location.wait"))
            startLocation(
                context, locationOutcome, stores, conversationId, needsConsent, scope,
                consent, aiDismissed, consentWaiting,
            )
        }
        else -> locationOutcome.value = LocationOutcome.Failed(LocationFailure.NO_PERMISSION)
    }
}

/**
 * When the permission is granted, shared audio playback is paused before recording starts, the
 * same order startRecording uses when permission is already held.
 */
internal fun microphonePermissionResult(
    store: AudioPlayerStore,
    recorder: VoiceRecorder,
    permissionNotice: MutableState<PermissionKind?>,
    granted: Boolean,
) {
    if (granted) {
        store.pauseShared()
        recorder.start()
    } else {
        permissionNotice.value = PermissionKind.MICROPHONE
    }
}

/**
 * The file name uses the current time in milliseconds inside the media cache directory. The file
 * and its content Uri are stored in state before the launcher runs, so the capture result can find
 * where the photo was written. FileProvider.getUriForFile throws if no provider matches the
 * authority or the file lies outside its configured paths.
 */
internal fun cameraPermissionResult(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingFile: MutableState<File?>,
    pendingUri: MutableState<Uri?>,
    permissionNotice: MutableState<PermissionKind?>,
    granted: Boolean,
) {
    if (granted) {
        val file = File(MediaCache.dir(context), "cam-${System.currentTimeMillis()}.jpg")
        pendingFile.value = file
        pendingUri.value = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        launcher.launch(pendingUri.value!!)
    } else {
        permissionNotice.value = PermissionKind.CAMERA
    }
}

private fun openCamera(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launcher.launch(Manifest.permission.CAMERA)
    } else if (!Permissions.isGranted(context, PermissionKind.CAMERA)) {
        launcher.launch(Manifest.permission.CAMERA)
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * When RECORD_AUDIO is already held, recording starts at once. Otherwise only the request is
 * launched, and microphonePermissionResult finishes the work when the answer arrives.
 */
internal fun startRecording(
    context: Context,
    store: AudioPlayerStore,
    recorder: VoiceRecorder,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        store.pauseShared()
        recorder.start()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Reports true once the list has moved past the saved anchor row, either by showing a later row
 * first or by scrolling the anchor row itself beyond topEdgePx. With anchor 5: first=6 gives true;
 * first=5 with offset 30 and topEdgePx 24 gives true; first=5 with offset 10 gives false.
 */
internal fun isScrolledPastAnchor(
    savedAnchorIndex: State<Int>,
    listState: LazyListState,
    topEdgePx: Float,
): Boolean {
    val anchor = savedAnchorIndex.value
    val first = listState.firstVisibleItemIndex
    return first >= anchor + 1 ||
        (first == anchor && listState.firstVisibleItemScrollOffset > topEdgePx)
}

/**
 * The anchor value is read at call time. The predicate passed to feedPlaceNow checks a key against
 * the ids of rows currently in the feed.
 */
internal fun currentFeedPlace(
    listState: LazyListState,
    anchorIndex: State<Int>,
    topEdgePx: Float,
    rowIndexById: HashMap<String, Int>,
    capped: Boolean,
): FeedPlace? =
    feedPlaceNow(listState, anchorIndex.value, topEdgePx, capped) { rowIndexById.containsKey(it) }

/**
 * Nothing is written when the user left before the feed was revealed, so the stored anchor stays
 * as it was. Otherwise the live place is asked for with capped=false, and feedMemory.settled is
 * the fallback. When both are null, nothing is saved. Bottom stores a null anchor, and a Row
 * stores its key and offset. The why text is appended directly to log lines, so callers pass it
 * with a leading space, as in " (background)".
 */
private fun saveFeedAnchor(
    conversationId: String,
    revealed: Boolean,
    placeProvider: State<(capped: Boolean) -> FeedPlace?>,
    feedMemory: FeedMemory,
    stores: Stores,
    why: String,
) {
    val conv = conversationId.take(8)
    // Left before the reveal: keep the memory as is.
    if (!revealed) {
        Diagnostics.log("chat.feed", "save conv=$conv kept (left before reveal)$why")
        return
    }
    val current = placeProvider.value(false)
    val place = current ?: feedMemory.settled
    if (current == null) {
        Diagnostics.log(
            "chat.feed.error",
            "save conv=$conv place not determined: " +
                (if (place == null) "previous kept" else "last stop used"),
        )
    }
    when (place) {
        null -> {}
        FeedPlace.Bottom ->
            saveAnchor(stores, conversationId, conv, why, null, "bottom")
        is FeedPlace.Row ->
            saveAnchor(
                stores, conversationId, conv, why,
                place.key to place.off, "row=${place.key.take(8)} off=${place.off}",
            )
    }
}

/**
 * A false result from FeedAnchors.save is only logged as skipped. The anchor is not retried.
 */
private fun saveAnchor(
    stores: Stores,
    conversationId: String,
    conv: String,
    why: String,
    anchor: Pair<String, Int>?,
    describe: String,
) {
    if (FeedAnchors.save(stores.flagsPrefs, conversationId, anchor)) {
        Diagnostics.log("chat.feed", "save conv=$conv $describe$why")
    } else {
        Diagnostics.log("chat.feed", "save conv=$conv skipped (signed out)$why")
    }
}

/**
 * saveFeed.value is read when the stop event fires rather than when the observer is created, so
 * the latest save lambda is the one used. When owner is null, background saving is off and only an
 * error is logged. Disposal removes the same observer instance that was added.
 */
internal fun DisposableEffectScope.observeFeedOnStop(
    owner: LifecycleOwner?,
    saveFeed: State<(why: String) -> Unit>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) saveFeed.value(" (background)")
    }
    owner?.lifecycle?.addObserver(observer)
    if (owner == null) Diagnostics.log("chat.feed.error", "no activity lifecycle: background save off")
    return onDispose { owner?.lifecycle?.removeObserver(observer) }
}

/**
 * The list position is the row's index in the map plus the count of items placed before the
 * message rows. For example, beforeCount 3 and map index 7 give 10. An unknown key gives -1.
 */
private fun rowIndexOf(rowIndexById: HashMap<String, Int>, beforeCount: Int, key: String): Int {
    val i = rowIndexById[key] ?: return -1
    return beforeCount + i
}

/**
 * Returns true as soon as the coroutine is launched, before the scroll finishes. The highlight is
 * set only after the scroll completes. After 1200 ms it is cleared only if it still names this
 * message, so a newer flash started in the meantime is not cut short.
 */
private fun scrollAndFlash(
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    messageId: String,
): Boolean {
    if (!canSearch) return false
    val index = rowIndexOf(rowIndexById, beforeCount, messageId)
    if (index < 0) return false
    scope.launch {
        listState.animateScrollToItem(index)
        highlightId.value = messageId
        delay(1200)
        if (highlightId.value == messageId) highlightId.value = null
    }
    return true
}

/**
 * Does nothing for a message that is not a reply, or while jumps are locked. A quoted message that
 * is known but has no row on screen is only logged. A message that is not known at all produces a
 * notice for the user.
 */
private fun jumpToOriginal(
    messagesById: Map<String, Message>,
    context: Context,
    jumpLocked: MutableState<Boolean>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    message: Message,
) {
    val quoted = message.replyTo ?: return
    if (jumpLocked.value) return
    if (messagesById.containsKey(quoted)) {
        if (scrollAndFlash(
                canSearch, scope, rowIndexById, beforeCount, listState, highlightId, quoted,
            )
        ) {
            Diagnostics.log("chat.reply.jump", "found")
        } else {
            Diagnostics.log("chat.reply.jump.error", "found but not scrolled (feed not shown)")
        }
    } else {
        notifyUser(context, L.t("chat.quoteMissing"))
        Diagnostics.log("chat.reply.jump", "missing")
    }
}

/**
 * When messages are not loaded yet, the target id is stored in pendingPinId instead of jumping.
 */
private fun jumpToPinned(
    messagesLoaded: Boolean,
    messagesById: Map<String, Message>,
    context: Context,
    pendingPinId: MutableState<String?>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
    messageId: String?,
) {
    if (messageId == null) return
    if (!messagesLoaded) {
        // Messages not loaded yet: remember the target to jump to later.
        pendingPinId.value = messageId
        Diagnostics.log("chat.pin.jump", "waiting: messages not loaded yet")
        return
    }
    if (messagesById.containsKey(messageId)) {
        if (scrollAndFlash(
                canSearch, scope, rowIndexById, beforeCount, listState, highlightId, messageId,
            )
        ) {
            Diagnostics.log("chat.pin.jump", "found")
        } else {
            Diagnostics.log("chat.pin.jump.error", "found but not scrolled (feed not shown)")
        }
    } else {
        notifyUser(context, L.t("chat.quoteMissing"))
        Diagnostics.log("chat.pin.jump", "missing")
    }
}

/**
 * Each tap jumps to one pin and moves to the next, wrapping around. coerceAtMost clamps an index
 * left over from a longer list. For example, with 3 pins and pinIndex 5, i becomes 2, list[2] is
 * shown, and pinIndex becomes 0. The early return on an empty list keeps size - 1 and the modulo
 * away from zero.
 */
private fun pinBarTap(
    pinned: State<List<Message>>,
    pinIndex: MutableState<Int>,
    messagesLoaded: Boolean,
    messagesById: Map<String, Message>,
    context: Context,
    pendingPinId: MutableState<String?>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
) {
    val list = pinned.value
    if (list.isEmpty()) return
    val i = pinIndex.value.coerceAtMost(list.size - 1)
    jumpToPinned(
        messagesLoaded, messagesById, context, pendingPinId, canSearch, scope,
        rowIndexById, beforeCount, listState, highlightId,
        messageId = list[i].messageId,
    )
    pinIndex.value = (i + 1) % list.size
}

/**
 * A draft that trims to nothing is ignored. When consentGate returns false, the function returns
 * with the draft and the reply target untouched, so the text is not lost. Only after sendText are
 * the draft and reply cleared and the typing state reset to null.
 */
internal fun sendDraft(
    stores: Stores,
    conversationId: String,
    draft: MutableState<String>,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
) {
    val text = draft.value.trim()
    if (text.isEmpty()) return
    if (!consentGate(
            needsConsent, scope, consent, aiDismissed, consentWaiting, "text",
        )
    ) {
        return
    }
    stores.chat.sendText(text, conversationId, replyTo.value?.messageId)
    Diagnostics.log("chat.send", "kind=text len=${text.length}")
    draft.value = ""
    replyTo.value = null
    stores.chat.setTyping(null, conversationId)
}

/*
 * Gesture handlers and small composables for a chat screen's message feed, turning taps, swipes
 * and long presses on rows into changes of Compose state that the caller owns and passes in.
 * pendingPinId holds the pending jump. swipingId and swipeOffset together
 * decide which bubble moves. selectMode and selected hold the selection, and searchIndex holds the
 * current search match. A reply swipe calls swipeProgress while the finger moves and dragStart
 * when the drag is armed, then ends with swipeEnd, which clears the shared drag state. Scroll
 * targets come from rowIndexById and are shifted by beforeCount to become list positions.
 */
/**
 * Tap the notice body: jump to the pinned message in the thread. A tap that comes with a
 * horizontal swipe over the notice is ignored.
 */
private fun pinNoticeTap(
    zones: FeedGestureZones,
    row: ChatRow,
    messagesLoaded: Boolean,
    messagesById: Map<String, Message>,
    context: Context,
    pendingPinId: MutableState<String?>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
) {
    // The zones' horizontal flag is checked before anything else, so a swipe that passes over the
    // notice does not also trigger a jump.
    if (zones.horizontal) {
        Diagnostics.log("chat.pin.jump.ignored", "horizontal swipe over the notice")
        return
    }
    // The cast assumes the row is a Notice; any other row kind throws ClassCastException. A notice
    // without pinNotice hands a null id to jumpToPinned.
    jumpToPinned(messagesLoaded, messagesById, context, pendingPinId, canSearch, scope, rowIndexById, beforeCount, listState, highlightId, (row as ChatRow.Notice).m.pinNotice?.messageId)
}

/**
 * The button on a missed call: rings the peer back with the call's media type (audio if
 * unknown). A tap that comes with a horizontal swipe over the button is ignored.
 */
private fun missedCallTap(
    zones: FeedGestureZones,
    stores: Stores,
    ref: PeerRef,
    row: ChatRow,
) {
    if (zones.horizontal) {
        Diagnostics.log("chat.callBack.ignored", "horizontal swipe over the button")
        return
    }
    // The cast throws for any row other than Missed. A missing call record or a null media type
    // falls back to AUDIO, so such a call is rung back as audio and logged as "audio".
    val mediaType = (row as ChatRow.Missed).m.call?.mediaType ?: MediaType.AUDIO
    stores.startCall(ref.userId, mediaType)
    Diagnostics.log("chat.callBack", mediaType.name.lowercase())
}

/** Tap the quoted original of a reply: jump to it. */
private fun originalTap(
    message: Message,
    messagesById: Map<String, Message>,
    context: Context,
    jumpLocked: MutableState<Boolean>,
    canSearch: Boolean,
    scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    listState: LazyListState,
    highlightId: MutableState<String?>,
) {
    jumpToOriginal(messagesById, context, jumpLocked, canSearch, scope, rowIndexById, beforeCount, listState, highlightId, message)
}

/** Resend a failed message once the consent gate lets it through. */
private fun retryTap(stores: Stores, message: Message, needsConsent: Boolean, scope: CoroutineScope, consent: State<Boolean?>, aiDismissed: MutableState<Boolean>, consentWaiting: MutableState<Boolean>) {
    // The retry runs only when consentGate returns true; "retry" is the tag passed to the gate
    // along with the dialog and session states.
    if (consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "retry")) stores.chat.retry(message.messageId)
}

/** Tap a media bubble: shows its first attachment once it is available locally. */
private fun mediaAttachmentTap(message: Message, viewer: MutableState<Pair<String, Int>?>) {
    // Only the first attachment is checked; if it has no local URI the tap does nothing.
    if (message.attachments.firstOrNull()?.localUri == null) return
    // Position 0 points at the first attachment, the one checked above.
    viewer.value = message.messageId to 0
}

/** Tap a file bubble: opens the first attachment if it is available locally. */
private fun fileOpenTap(message: Message, context: Context) {
    message.attachments.firstOrNull()?.localUri?.let { openUri(context, it, message.attachments.first().mime ?: mimeOf(message.attachments.first().fileName, "*/*")) }
}

/** A tap on an attachment; once it is available locally it is opened by [attachmentResolved]. */
private fun attachmentTap(context: Context,
                          stores: Stores,
                          message: Message,
                          viewer: MutableState<Pair<String, Int>?>,
                          a: AttachmentRef) {
    // Delegates to the overload that takes the chat store; the lambda receives the attachment that
    // overload resolves.
    attachmentTap(context, stores.chat, message, a) { attachmentResolved(message, context, viewer, it) }
}

/** Opens an attachment that is available locally; without a local copy nothing happens. */
private fun attachmentResolved(message: Message, context: Context,
                               viewer: MutableState<Pair<String, Int>?>, resolved: AttachmentRef) {
    val localUri = resolved.localUri ?: return
    // Photos and videos are shown in-app through viewer; every other kind is handed to openUri
    // with the attachment's MIME type or one derived by mimeOf.
    if (resolved.kind == MessageKind.VIDEO || resolved.kind == MessageKind.PHOTO) {
        // Photos and videos are shown at their position among the message's attachments
        viewer.value = message.messageId to
                (message.attachments.indexOfFirst { it.attachmentId == resolved.attachmentId }.coerceAtLeast(0))
    } else openUri(context, localUri, resolved.mime ?: mimeOf(resolved.fileName, if (resolved.kind == MessageKind.VIDEO) "video/*" else if (resolved.kind == MessageKind.PHOTO) "image/*" else "*/*"))
}

/** Tap the card: open the chat with the contact if they have a user id, else add them to the phone contacts */
private fun contactTap(message: Message, controller: NavHostController, stores: Stores, context: Context) {
    // With a user id, this navigates to "chat/" followed by the conversation id that
    // conversationWith returns. Without one, the name and E.164 phone are passed to
    // addToPhoneContacts. A message with no contact does nothing.
    message.contact?.let { c -> if (c.userId != null) controller.navigate("chat/${stores.chat.conversationWith(c.userId)}") else addToPhoneContacts(context, c.name, c.phoneE164) }
}

/** Tap a location bubble: open it in a map app */
private fun locationTap(message: Message, context: Context) {
    // A message without a location does nothing.
    message.location?.let { loc -> openGeo(context, loc) }
}

/** The bubble horizontal offset while it is swiped for a reply: only the swiped row follows. */
private fun messageOffset(message: Message, swipingId: MutableState<String?>, swipeOffset: MutableState<Float>, density: Density): IntOffset {
    // Only the row whose id matches swipingId moves. For example, a swipeOffset of 37.6 gives
    // 38 px on that row and 0 on every other row; the vertical offset is always 0.
    val offsetPx = if (swipingId.value == message.messageId) swipeOffset.value.roundToInt() else 0
    return IntOffset(offsetPx, 0)
}

/**
 * True whenever the zones' startRight flag is false.
 */
internal fun isNotStartRight(zones: FeedGestureZones): Boolean = !zones.startRight

/** Advance the reply drag: the highlight and the bubble follow the finger. */
private fun swipeProgress(message: Message, swipingId: MutableState<String?>, swipeOffset: MutableState<Float>, dx: Float) {
    // Setting swipingId ties the offset to this row in messageOffset; dx is stored unchanged,
    // without clamping.
    swipingId.value = message.messageId
    swipeOffset.value = dx
}

/** The reply drag is armed: sets the drag flag and gives a haptic tick. */
private fun dragStart(feedback: HapticFeedback, dragging: MutableState<Boolean>) {
    // Only the flag is set here; offset and highlight come from swipeProgress.
    dragging.value = true
    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
/**
 * The reply drag is over: if the gesture was accepted the message becomes the reply target,
 * then the offset, the drag flag and the highlight are reset.
 */
private fun swipeEnd(message: Message, replyTo: MutableState<Message?>, swipeOffset: MutableState<Float>, dragging: MutableState<Boolean>, swipingId: MutableState<String?>, accepted: Boolean, dx: Float) {
    // The caller decides acceptance; both branches fall through to the same reset.
    if (accepted) {
        replyTo.value = message
        Diagnostics.log("chat.reply", "swipe")
    } else {
        Diagnostics.log("chat.reply.swipeIgnored", "dx")
    }
    // The reset runs on both paths, so no row stays shifted, highlighted or marked as dragging
    // after the gesture.
    swipeOffset.value = 0f
    dragging.value = false
    swipingId.value = null
}

/** Tap a message in select mode: pick / drop it from the selection set. */
private fun toggleSelection(message: Message, selectMode: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    // Outside select mode, taps leave the selection untouched.
    if (!selectMode.value) return
    // Set minus and plus build a new set, so the state gets a new value and observers see the
    // change. For example, tapping b in {a, b} gives {a}, and tapping it again gives {a, b}.
    selected.value = if (message.messageId in selected.value) selected.value - message.messageId else selected.value + message.messageId
}

/** The long press outside select mode: a haptic pulse and the action menu. */
private fun longPress(feedback: HapticFeedback, message: Message, selectMode: MutableState<Boolean>, menuFor: MutableState<Message?>) {
        // In select mode a long press does nothing.
        if (!selectMode.value) {
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            menuFor.value = message
        }
    }

/** The scale tied to the drag flag: 110% while it is set, 80% otherwise. */
private fun scaleBubble(dragging: MutableState<Boolean>, graphicsLayer: GraphicsLayerScope) {
    // Both axes use the same factor, so the bubble keeps its proportions.
    graphicsLayer.scaleX = if (dragging.value) 1.1f else 0.8f
    graphicsLayer.scaleY = if (dragging.value) 1.1f else 0.8f
}

/**
 * The scroll-down button: scrolls to the first unread message if it is known, not on screen
 * and not just scrolled to; otherwise scrolls to the bottom.
 */
private fun scrollDownTap(targetId: String?, listState: LazyListState, scope: CoroutineScope, rowIndexById: HashMap<String, Int>, beforeCount: Int, scrollPending: MutableState<Boolean>, scrollIndex: MutableState<Int>) {
    // A null target id and an id missing from rowIndexById both give -1.
    val idx = targetId?.let { rowIndexById.getOrDefault(it, -1) } ?: -1
    // Whether the first unread message is already on screen
    val atUnread = idx < 0 || listState.layoutInfo.visibleItemsInfo.any { item -> item.index == idx + beforeCount }
    // This scrolls to the first unread only when it is known, no unread jump is pending and it is
    // off screen. For example, with idx 5 and offset 1, if item 6 is not visible this scrolls to 6
    // and sets pending, so the next press takes the else branch.
    if (idx >= 0 && !scrollPending.value && !atUnread) {
        // The next press goes to the bottom
        scrollPending.value = true
        Diagnostics.log("chat.down", "first unread")
        scope.launch { listState.animateScrollToItem(idx + beforeCount) }
    } else {
        // Index 0 is treated as the bottom. Clearing scrollPending lets a later press target the
        // first unread again, and scrollIndex is reset to 0.
        scope.launch { listState.animateScrollToItem(0) }
        scrollIndex.value = 0
        scrollPending.value = false
        Diagnostics.log("chat.down", "bottom")
    }
}

/** Accessibility label for the scroll-down control button: one label for all states. */
private fun SemanticsPropertyReceiver.describeScrollDown() {
    // The label is the same whichever target the button will scroll to.
    contentDescription = L.t("chat.scrollDown")
}

/** Step one match up, to the older one. */
private fun olderTap(list: List<Message>, searchIndex: MutableState<Int>) {
    // Higher indexes are older matches. The value is clamped to size - 1, so with 5 matches, index
    // 4 stays 4; with an empty list the bound is -1.
    searchIndex.value = (searchIndex.value + 1).coerceAtMost(list.size - 1)
    Diagnostics.log("chat.search.step", "older")
}

@Composable
private fun OlderIcon(list: List<Message>, p: Palette, searchIndex: MutableState<Int>) {
    // The accent tint shows while an older match exists, using the same bound as olderTap;
    // otherwise the icon is dimmed to half alpha.
    Icon(Icons.Filled.KeyboardArrowUp, L.t("search.older"),
        tint = if (searchIndex.value < list.size - 1) p.accent else p.text2.copy(alpha = 0.5f))
}

/** Step one match down, to the newer one. */
private fun newerTap(searchIndex: MutableState<Int>) {
    // Clamped at 0: the newest match stays selected when pressed again.
    searchIndex.value = (searchIndex.value - 1).coerceAtLeast(0)
    Diagnostics.log("chat.search.step", "newer")
}

@Composable
private fun NewerIcon(p: Palette, searchIndex: MutableState<Int>) {
    // The icon is highlighted while a newer match exists, that is, while the index is above 0.
    Icon(Icons.Filled.KeyboardArrowDown, L.t("search.newer"),
        tint = if (searchIndex.value > 0) p.accent else p.text2.copy(alpha = 0.5f))
}

/** Leave select mode and drop the picked set. */
private fun clearSelection(selectMode: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    // Both are cleared together so select mode never stays on with a stale selection.
    selectMode.value = false
    selected.value = emptySet()
}

@Composable
private fun RowScope.CancelLabel(p: Palette) {
    // The label uses the accent colour, like the toolbar icons.
    Text(L.t("cancel"), color = p.accent)
}

/** Hand the picked messages over for forwarding. */
private fun exportSelection(selected: MutableState<Set<String>>, forwarding: MutableState<List<String>>) {
    // The list follows the set's iteration order, and the selection itself is left in place.
    forwarding.value = selected.value.toList()
}

@Composable
private fun ForwardIcon(p: Palette) {
    // The reply icon is drawn under the forward label.
    Icon(Icons.Outlined.Reply, L.t("menu.forward"), tint = p.accent)
}

/*
 * Event handlers and small UI pieces for a chat screen that read and write screen state held in
 * Compose state holders, always through helper getters and setters such as setSelectedIds or
 * setPendingVoice. The caller owns each holder: selection, draft, edit and reply targets, pending
 * voice file, recording flag and viewer highlight. These functions only change those holders; they
 * never create state. Many handlers also call stores.chat, the audio player or the voice recorder,
 * and log to Diagnostics. A few wrappers cast star-projected holders to concrete types before
 * passing them to handleMenu, submitEdit and send.
 */
/**
 * Filtering keeps the order of list, not the order of selection, so messages are shared in the
 * order they appear. The selection is read again for each element, and selected ids with no
 * message in list are skipped.
 */
fun shareSelected(list: List<Message>, state: MutableState<Set<String>>, context: Context) {
    list.filterTo(ArrayList()) { selectedIds(state).contains(it.messageId) }.forEach { shareMessage(context, it) }
}

/**
 * The ids are read before the selection is cleared, so swapping these steps would delete nothing.
 * After that the confirm flag in deleteSelectedOpen is turned off.
 */
fun deleteSelected(stores: Stores, selection: MutableState<Set<String>>, deleteSelectedOpen: MutableState<Boolean>) {
    stores.chat.delete(selectedIds(selection).toList())
    setDeleteSelectedOpen(deleteSelectedOpen, false)
    setSelectedIds(selection, emptySet())
}

fun openDeleteConfirm(deleteSelectedOpen: MutableState<Boolean>) {
    setDeleteSelectedOpen(deleteSelectedOpen, true)
}

/**
 * Clearing the edit target also empties the draft, so text typed during the edit is dropped.
 */
fun cancelEdit(editing: MutableState<Message?>, draft: MutableState<String>) {
    setEditTarget(editing, null)
    setDraftText(draft, "")
    Diagnostics.log("chat.edit", "cancel")
}

fun cancelReply(replyTo: MutableState<Message?>) {
    setReplyTarget(replyTo, null)
    Diagnostics.log("chat.reply.cancel")
}

/**
 * Discards the voice preview by clearing the pending file holder and stopping the preview player.
 */
fun clearVoicePreview(previewPlayer: AudioPlayerStore, pendingVoice: MutableState<LocalFile?>) {
    setPendingVoice(pendingVoice, null)
    previewPlayer.stop()
}

/**
 * Shared playback on player is paused before the preview is toggled on previewPlayer under the fixed key
 * "preview", so both players never sound at once.
 */
fun playPreview(player: AudioPlayerStore, previewPlayer: AudioPlayerStore, context: Context, file: LocalFile) {
    player.pauseShared()
    previewPlayer.toggle(context, "preview", file.uri)
}

fun sendVoice(previewPlayer: AudioPlayerStore, stores: Stores, file: LocalFile, conversationId: String, needsConsent: Boolean, scope: CoroutineScope, consent: State<Boolean?>, aiDismissed: MutableState<Boolean>, consentWaiting: MutableState<Boolean>, pendingVoice: MutableState<LocalFile?>) {
    previewPlayer.stop()
    // Playback has already stopped whether or not consent is given. The file is sent, and the
    // pending holder cleared, only when consentGate returns true; otherwise the preview stays.
    if (consentGate(needsConsent, scope, consent, aiDismissed, consentWaiting, "voice")) {
        stores.chat.sendAttachments(listOf(file), null, conversationId)
        setPendingVoice(pendingVoice, null)
    }
}

fun cancelRecording(recorder: VoiceRecorder, locked: MutableState<Boolean>) {
    recorder.cancel()
    setRecordingLocked(locked, false)
}

fun toggleRecordingPause(player: AudioPlayerStore, recorder: VoiceRecorder, recState: State<RecState>) {
    // Shared playback is paused only when recording resumes; pausing the recorder leaves playback
    // alone.
    if (recorderState(recState).paused) {
        player.pauseShared()
        recorder.resume()
    } else recorder.pause()
}

fun sendLocked(recorder: VoiceRecorder, stores: Stores, conversationId: String, feedback: HapticFeedback, consentGateRef: State<(String) -> Boolean>, locked: MutableState<Boolean>) {
    // The gate is read each time sendRecorded calls the callback.
    sendRecorded(recorder, stores, conversationId, feedback, "locked") {
        consentGateRef.value(it)
    }
    // The recording flag is reset after sendRecorded returns, whatever the callback decided.
    setRecordingLocked(locked, false)
}

fun stopRecording(recorder: VoiceRecorder, pendingVoice: MutableState<LocalFile?>) {
    // Whatever recorder.stop returns becomes the pending file, which then waits for sendVoice or
    // clearVoicePreview.
    setPendingVoice(pendingVoice, recorder.stop())
}

fun updateDraft(stores: Stores, conversationId: String, draft: MutableState<String>, text: String) {
    setDraftText(draft, text)
    // An empty draft reports a null typing kind, which ends the indicator. Any non-empty text,
    // even a single space, reports TYPING for the chat.
    stores.chat.setTyping(if (text.isEmpty()) null else TypingKind.TYPING, conversationId)
}

/**
 * The placeholder shows only while the draft is empty, and the inner field is drawn after it so
 * the field sits on top.
 */
@Composable private fun placeholderBox(palette: Palette, draft: MutableState<String>, inner: @Composable () -> Unit) = Box(contentAlignment = Alignment.TopStart) {
    if (draftText(draft).isEmpty()) Text(L.t("chat.placeholder"), color = TG.secondary(palette), fontSize = 17.sp)
    inner()
}

fun attachTap(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, attachSheetOpen: MutableState<Boolean>) {
    Diagnostics.log("chat.tap", "attach")
    // Focus is cleared before the sheet opens. When keyboard is null the keyboard is simply not
    // hidden.
    focusManager.clearFocus(); keyboard?.hide()
    setAttachSheetVisible(attachSheetOpen, true)
}

fun closeAttachSheet(attachSheetOpen: MutableState<Boolean>) { setAttachSheetVisible(attachSheetOpen, false) }

/**
 * Setting the highlight pair to null is what closes the viewer; the reply and jump handlers below
 * do the same as their first step.
 */
fun closeViewer(viewer: MutableState<Pair<String, Int>?>) { setViewer(viewer, null) }

/**
 * Deletes only the shown message; the viewer highlight is left as it is.
 */
fun deleteFromViewer(stores: Stores, vm: Message) {
    stores.chat.delete(listOf(vm.messageId))
    Diagnostics.log("chat.viewer.delete")
}

fun replyFromViewer(viewer: MutableState<Pair<String, Int>?>, replyTo: MutableState<Message?>, message: Message) {
    setViewer(viewer, null)
    setReplyTarget(replyTo, message)
    Diagnostics.log("chat.reply", "viewer")
}

fun jumpFromViewer(viewer: MutableState<Pair<String, Int>?>, messagesLoaded: Boolean, messagesById: Map<String, Message>, context: android.content.Context, pendingPinId: MutableState<String?>, canSearch: Boolean, scope: kotlinx.coroutines.CoroutineScope, rowIndexById: HashMap<String, Int>, beforeCount: Int, listState: androidx.compose.foundation.lazy.LazyListState, highlightId: MutableState<String?>, message: Message) {
    setViewer(viewer, null)
    // The viewer closes first, then jumpToPinned gets the other arguments unchanged and message's id as
    // the target.
    jumpToPinned(messagesLoaded, messagesById, context, pendingPinId, canSearch, scope, rowIndexById, beforeCount, listState, highlightId, message.messageId)
    Diagnostics.log("chat.viewer.showInChat")
}

fun clearAttachTarget(state: MutableState<String?>) { setAttachTarget(state, null) }

/**
 * Casts each holder to the type handleMenu expects and passes message after action a. The casts
 * are unchecked, so a wrong holder type fails only when handleMenu reads that holder.
 */
@Suppress("UNCHECKED_CAST")
fun menuHandler(
    message: Message,
    context: Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
    manager: androidx.compose.ui.platform.ClipboardManager,
    stores: Stores,
    state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
    state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>,
    store: AudioPlayerStore,
    state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>,
    scope: CoroutineScope,
    state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>,
    a: MenuAction,
) = handleMenu(
    context, launcher as androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, manager, stores,
    state as MutableState<Message?>, state1 as MutableState<Message?>, state2 as MutableState<Message?>, state3 as MutableState<String>,
    state4 as MutableState<List<String>?>, state5 as MutableState<Message?>, store,
    state6 as MutableState<Boolean>, state7 as MutableState<Set<String>>, state8 as MutableState<Message?>, state9 as MutableState<Message?>,
    scope, state10 as MutableState<Int>,
    state11 as MutableState<List<String>?>, state12 as MutableState<String?>, a, message,
)

@Composable private fun shareIcon(palette: Palette) = Icon(Icons.Outlined.Share, contentDescription = L.t("menu.share"), tint = palette.accent)
@Composable private fun deleteIcon(palette: Palette) = Icon(Icons.Outlined.Delete, contentDescription = L.t("menu.delete"), tint = palette.error)
/**
 * Shares the error tint with deleteIcon.
 */
@Composable private fun cancelIcon(palette: Palette) = Icon(Icons.Outlined.Delete, contentDescription = L.t("cancel"), tint = palette.error)

fun galleryLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L.t("attach.gallery") }
/**
 * The returned block calls isHoldActive every time it runs: scale is 1.5 on both axes while
 * recording and 1 otherwise.
 */
fun pulseScale(holdActive: MutableState<Boolean>): GraphicsLayerScope.() -> Unit = { val s = if (isHoldActive(holdActive)) 1.5f else 1f; scaleX = s; scaleY = s }
/**
 * The accessibility click starts recording; returning true reports the action as handled.
 */
fun voiceLabel(semantics: SemanticsPropertyReceiver, context: Context, store: AudioPlayerStore, recorder: VoiceRecorder, launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>) { semantics.contentDescription = L.t("kind.voice"); semantics.onClick { startRecording(context, store, recorder, launcher); true } }
fun doneLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = L.t("edit.done") }
fun submitEditAction(scope: CoroutineScope, editing: MutableState<Message?>, draft: MutableState<String>, stores: Stores, context: Context) =
    submitEdit(scope, editing, draft, stores, context)
/** Sends the draft through sendDraft, with the consent gate's holders and the reply target. */
fun sendAction(stores: Stores, conversationId: String, draft: MutableState<String>, needsConsent: Boolean, scope: CoroutineScope, consent: State<Boolean?>, aiDismissed: MutableState<Boolean>, consentWaiting: MutableState<Boolean>, replyTo: MutableState<Message?>) =
    sendDraft(stores, conversationId, draft, needsConsent, scope, consent, aiDismissed, consentWaiting, replyTo)
fun sendLabel(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Send" }

/*
 * Handlers and small composables for the chat screen's attachment menu, location sending and pin
 * dialog. None of them own any state: the caller passes in Compose state holders, and each handler
 * first resets one of them (the attach menu flag, locationOutcome, pinTarget or pinError) before
 * it launches an activity-result launcher or hands off to helpers such as startLocation,
 * loadPickedFiles, sendLocationPoint or runPin. In the location flow, the LOCATION choice either asks
 * for permissions or starts locating. The caller then settles the resulting outcome through retry,
 * settings, sending an approximate point or cancelling, and each of these nulls locationOutcome
 * first. The pin dialog shows a title, two choices and a cancel button, all driven by the
 * message's current pinned flag.
 */
/**
 * Sends the chosen attachment kind to its launcher or to the location flow.
 */
internal fun onAttachKindChosen(
    pickMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    audioLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    contactLauncher: ManagedActivityResultLauncher<Void?, Uri?>,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissions: Array<String>,
    attachSheetOpen: MutableState<Boolean>,
    mediaGeneration: MutableState<Int>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    kind: AttachKind
) {
    // The menu is closed and MediaCache.generation is copied into mediaGeneration before any
    // launcher runs, so the snapshot matches the cache at the moment of choosing.
    attachSheetOpen.value = false
    mediaGeneration.value = MediaCache.generation
    when (kind) {
        AttachKind.SYSTEM_PICKER -> pickMediaLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        )
        AttachKind.CAMERA -> openCamera(context, cameraLauncher)
        AttachKind.FILE -> fileLauncher.launch(arrayOf("*/*"))
        AttachKind.AUDIO -> audioLauncher.launch(arrayOf("audio/*"))
        // The contact contract takes no input, so null is the only argument.
        AttachKind.CONTACT -> contactLauncher.launch(null)
        AttachKind.LOCATION -> {
            // Ask for permission only when no test override is set and neither location permission is granted
            val fineGranted = LocationTestHook.override != null
                    || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // The permission prompt runs only when both checks fail. For example, fine denied but
            // coarse granted skips the prompt and starts locating with coarse access. When the
            // test override is set, fineGranted is true and no real permission is checked.
            if (!fineGranted && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                locationPermissionLauncher.launch(locationPermissions)
            } else {
                // The wait notice is shown before startLocation begins, in the same order that
                // retryLocation uses.
                notifyUser(context, L.t("location.wait"))
                startLocation(
                    context,
                    locationOutcome,
                    stores,
                    conversationId,
                    needsConsent,
                    scope,
                    consent,
                    aiDismissed,
                    consentWaiting
                )
            }
        }
    }
}

/**
 * The menu closes synchronously, while the copying of the picked media runs in a coroutine on the
 * given scope and reports through pendingPicks.
 */
internal fun onPicked(
    scope: CoroutineScope,
    attachMenuOpen: MutableState<Boolean>,
    context: Context,
    pendingPicks: MutableState<List<LocalFile>?>,
    picked: List<DeviceMedia>
) {
    attachMenuOpen.value = false
    scope.launch { loadPickedFiles(context, picked, pendingPicks) }
}

/**
 * A null kind means no permission prompt is shown.
 */
internal fun dismissPermissionPrompt(kindState: MutableState<PermissionKind?>) {
    kindState.value = null
}

/**
 * Repeats the granted branch of LOCATION without checking permissions again.
 */
internal fun retryLocation(
    context: Context,
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>
) {
    notifyUser(context, L.t("location.wait"))
    startLocation(
        context,
        locationOutcome,
        stores,
        conversationId,
        needsConsent,
        scope,
        consent,
        aiDismissed,
        consentWaiting
    )
}

/**
 * The old outcome is cleared and locationRequested is set before launching, so both are already
 * updated when the permission result comes back.
 */
internal fun requestLocationPermissions(
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissions: Array<String>,
    locationOutcome: MutableState<LocationOutcome?>,
    locationRequested: MutableState<Boolean>
) {
    locationOutcome.value = null
    locationRequested.value = true
    locationPermissionLauncher.launch(locationPermissions)
}

/**
 * permanentlyDenied is passed on unchanged to openLocationSettings, after the outcome dialog is
 * dismissed.
 */
internal fun handleLocationDenied(
    context: Context,
    locationOutcome: MutableState<LocationOutcome?>,
    permanentlyDenied: Boolean
) {
    locationOutcome.value = null
    openLocationSettings(context, permanentlyDenied)
}

/**
 * Sends the point it was given, passing true as the last argument, which matches the log line that
 * marks the point as sent approximate.
 */
internal fun onLocationPointSent(
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    conversationId: String,
    needsConsent: Boolean,
    scope: CoroutineScope,
    consent: State<Boolean?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    point: GeoPoint
) {
    locationOutcome.value = null
    Diagnostics.log("location", "sent as is (approximate)")
    sendLocationPoint(stores, conversationId, needsConsent, scope, consent, aiDismissed, consentWaiting, point, true)
}

/**
 * Cancelling only dismisses the outcome and logs; nothing is sent.
 */
internal fun onLocationCancelled(locationOutcome: MutableState<LocationOutcome?>) {
    locationOutcome.value = null
    Diagnostics.log("location", "cancelled")
}

/**
 * A null pinTarget hides the pin dialog.
 */
internal fun dismissPinDialog(pinTarget: MutableState<Message?>) {
    pinTarget.value = null
}

/**
 * The title key follows the message's current state: a pinned message gets the unpin title.
 */
@Composable
internal fun pinDialogTitle(message: Message) {
    Text(
        L.t(
            if (message.pinned) "unpin.dialogTitle" else "pin.dialogTitle"
        )
    )
}

/**
 * Both buttons clear pinTarget before calling runPin with !message.pinned, so a pinned message is
 * unpinned and an unpinned one is pinned. They differ only in forBoth. The test tags identify
 * each choice.
 */
@Composable
internal fun pinChoices(
    scope: CoroutineScope,
    stores: Stores,
    message: Message,
    pinTarget: MutableState<Message?>,
    pinIndex: MutableState<Int>,
    pinHiddenFor: MutableState<List<String>?>,
    pinError: MutableState<String?>,
    ref: PeerRef
) {
    Column {
        TextButton(
            onClick = {
                pinTarget.value = null
                runPin(
                    scope,
                    stores,
                    pinIndex,
                    pinHiddenFor,
                    pinError,
                    message,
                    !message.pinned,
                    forBoth = true
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pin.choice.both")
        ) {
            // L.f fills the peer's display name into the "mine and peer" label.
            Text(
                L.f(
                    if (message.pinned) "unpin.mineAndPeer" else "pin.mineAndPeer",
                    ref.displayName
                )
            )
        }
        TextButton(
            onClick = {
                pinTarget.value = null
                runPin(
                    scope,
                    stores,
                    pinIndex,
                    pinHiddenFor,
                    pinError,
                    message,
                    !message.pinned,
                    forBoth = false
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pin.choice.mine")
        ) {
            Text(
                L.t(
                    if (message.pinned) "unpin.mineOnly" else "pin.mineOnly"
                )
            )
        }
    }
}

/**
 * Cancel only hides the dialog and does not call runPin.
 */
@Composable
internal fun pinCancelButton(pinTarget: MutableState<Message?>) {
    TextButton(
        onClick = { pinTarget.value = null }
    ) { Text(L.t("cancel")) }
}

/**
 * A null pinError removes the error dialog.
 */
internal fun clearPinError(pinError: MutableState<String?>) {
    pinError.value = null
}

/**
 * Tapping OK clears pinError, the same effect as clearPinError.
 */
@Composable
internal fun pinErrorButton(pinError: MutableState<String?>) {
    TextButton(onClick = { pinError.value = null }) { Text(L.t("common.ok")) }
}

/**
 * The error text is shown as given, tagged so it can be found in tests.
 */
@Composable
internal fun pinErrorText(error: String) {
    Text(error, modifier = Modifier.testTag("pin.error"))
}

/*
 * Chat screen helpers: small actions that close the menu, dialogs and sheets, and composables that
 * build the block, delete-conversation and attachment dialogs. Every piece of state is a
 * MutableState passed in by the caller, and these functions change it only through the matching
 * set helpers. Blocking runs in a coroutine on the caller's scope and reports progress through
 * flags. Deleting removes the conversation before leaving the screen. Forwarding and sharing act
 * on the message ids the user has selected.
 */
/**
 * Closes the pin list, then passes only the message id to jumpToPinned. It then looks the id up in the
 * pinned messages. If the message is third in the list, pinIndex becomes 2. If the message is not
 * there, the index is -1 and pinIndex keeps its old value.
 */
private fun jumpToMessageAndSelect(
    pinListVisible: MutableState<Boolean>, messagesLoaded: Boolean, messagesById: Map<String, Message>, context: Context,
    pendingPinId: MutableState<String?>, canSearch: Boolean, scope: CoroutineScope,
    rowIndexById: HashMap<String, Int>, beforeCount: Int, listState: LazyListState,
    highlightId: MutableState<String?>, pinned: State<List<Message>>, pinIndex: MutableState<Int>,
    message: Message
) {
    setPinListVisible(pinListVisible, false)
    jumpToPinned(
        messagesLoaded, messagesById, context, pendingPinId, canSearch, scope,
        rowIndexById, beforeCount, listState, highlightId, message.messageId
    )
    // Remember the position of the message in the loaded list, if it is there
    messagesOf(pinned).indexOfFirst { it.messageId == message.messageId }.takeIf { it >= 0 }
        ?.let { setPinIndex(pinIndex, it) }
}

private fun closeSelection(pinListVisible: MutableState<Boolean>) { setPinListVisible(pinListVisible, false) }

private fun clearPendingMessage(pendingMessage: MutableState<Message?>) { setPendingMessage(pendingMessage, null) }

private fun hideUnblockDialog(unblockDialogOpen: MutableState<Boolean>) { setUnblockDialogOpen(unblockDialogOpen, false) }

@Composable
private fun UnblockDialogTitle(ref: PeerRef) {
    Text(text = L.f("block.unTitle", ref.displayName))
}

@Composable
private fun UnblockConfirmButton(
    scope: CoroutineScope,
    stores: Stores,
    ref: PeerRef,
    unblockDialogOpen: MutableState<Boolean>,
    unblockBusy: MutableState<Boolean>,
    unblockError: MutableState<String?>
) {
    // The click closes the dialog, sets the in-progress flag and clears unblockError before the coroutine
    // starts. This way an old value from an earlier attempt is gone while the new one runs.
    TextButton(
        onClick = {
            setUnblockDialogOpen(unblockDialogOpen, false)
            setUnblockBusy(unblockBusy, true)
            setUnblockError(unblockError, null)
            scope.launch {
                try {
                    stores.people.setBlocked(ref.userId, false)
                } catch (e: Exception) {
                    // On failure, the exception's message, which may be null, is written into
                    // unblockError.
                    setUnblockError(unblockError, e.message)
                } finally {
                    // The finally block clears the flag after success, after failure and after
                    // cancellation, so the in-progress state can never stay set.
                    setUnblockBusy(unblockBusy, false)
                }
            }
        }
    ) { Text(text = L.t("peer.unblock")) }
}

@Composable
private fun UnblockCancelButton(unblockDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { setUnblockDialogOpen(unblockDialogOpen, false) }) {
        Text(text = L.t("cancel"))
    }
}

private fun dismissDeleteDialog(deleteDialogOpen: MutableState<Boolean>) { setDeleteDialogOpen(deleteDialogOpen, false) }

@Composable
private fun DeleteConversationTitle(ref: PeerRef) {
    Text(text = L.f("conv.deleteTitle", ref.displayName))
}

@Composable
private fun DeleteConversationButton(
    stores: Stores,
    peerId: String,
    navController: NavHostController,
    deleteDialogOpen: MutableState<Boolean>,
    palette: Palette
) {
    // The order matters here: the conversation is deleted and the dialog closed first, and only
    // then is this chat screen popped from the back stack.
    TextButton(
        onClick = {
            stores.chat.deleteConversation(peerId)
            setDeleteDialogOpen(deleteDialogOpen, false)
            navController.popBackStack()
        }
    ) { DeleteConfirmLabel(palette) }
}

/**
 * Declared on RowScope because it is called inside the content lambda of TextButton, which is a
 * RowScope.
 */
@Composable
private fun RowScope.DeleteConfirmLabel(palette: Palette) {
    Text(text = L.t("conv.deleteConfirm"), color = palette.error)
}

@Composable
private fun DismissButton(deleteDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { setDeleteDialogOpen(deleteDialogOpen, false) }) {
        Text(text = L.t("cancel"))
    }
}

private fun clearForwardList(forwardIds: MutableState<List<String>?>) { setForwardIds(forwardIds, null) }

/**
 * The shared messages keep the order of messages, not the order of selection. With messages [a, b,
 * c] and selection [c, a], the result is [a, c]. Ids with no loaded message are skipped.
 */
private fun shareSelected(context: Context, messages: List<Message>, selectedIds: List<String>) {
    shareMessages(context, messages.filter { it.messageId in selectedIds })
}

private fun forwardSelected(
    stores: Stores,
    ids: List<String>,
    forwardIds: MutableState<List<String>?>,
    forwardDialogOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    target: String
) {
    // After forwarding, all three selection states are reset: forwardIds is set to null, the
    // dialog is closed and selectedIds is set to an empty set.
    stores.forwardAndOpen(ids, target, "chat")
    setForwardIds(forwardIds, null)
    setForwardDialogOpen(forwardDialogOpen, false)
    setSelectedIds(selectedIds, setOf())
}

/**
 * Empties the pending attachments before closing the sheet.
 */
private fun resetAttachments(attachments: MutableState<List<LocalFile>>, attachSheetOpen: MutableState<Boolean>) {
    setAttachments(attachments, listOf())
    setAttachSheetOpen(attachSheetOpen, false)
}

@Composable
private fun GalleryAttachLabel(attachments: MutableState<List<LocalFile>>) {
    // Appends a middle dot and the attachment count to the label. With three files the label ends
    // in " · 3".
    Text(text = L.t("attach.gallery") + " \u00b7 " + getAttachments(attachments).size)
}

/*
 * Renders a dimmed overlay for a message's menu: taps on the backdrop call onClose, and the inner
 * padded box hands the message, theme, stores, flags and its own constraint scope to
 * MessageMenuContent.
 */
// Dimmed full-screen layer that closes on tap and centers the menu area inside the system bars.
@Composable
fun MessageMenuOverlay(
    m: Message,
    peer: PeerRef,
    me: PeerRef,
    canEdit: Boolean,
    onClose: () -> Unit,
    reportEnabled: Boolean = false,
    editPending: Boolean = false,
    onAction: (MenuAction) -> Unit,
) {
    // Locals are read here and passed down as plain arguments; audio comes from stores, which is
    // also passed whole.
    val palette = LocalPalette.current
    val stores = LocalStores.current
    val audio = stores.audio
    // indication = null suppresses the ripple on backdrop taps, and the remembered interaction
    // source survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClose() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Insets apply inside the scrim, so the dim still covers the whole screen while the
        // centered area shrinks for bars and keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .testTag("menu.area"),
            contentAlignment = Alignment.Center,
        ) {
            // Arguments are positional, so their order must match the callee's parameters; the
            // receiver is the BoxWithConstraints scope.
            MessageMenuContent(
                m, palette, peer, me, audio, stores, onClose, onAction,
                canEdit, editPending, reportEnabled,
            )
        }
    }
}

/*
 * Builds the long-press menu for one message as a column laid out inside a BoxWithConstraints
 * scope and aligned to the sender's side. Quick-reaction taps go straight to messageMenuReact
 * together with the stores, the user's own ref and onClose. Every action row only reports a MenuAction
 * through onAction and leaves the work to the caller. Which rows appear depends on the message's
 * kind, pinned and fromMe fields and on the canEdit, editPending and canReport arguments, while
 * the speak row also reads stores.speech.speakingId.
 */
// Content of the message menu: quick reactions, the message bubble and the action rows.
@Composable
fun BoxWithConstraintsScope.MessageMenuContent(
    message: Message,
    palette: Palette,
    peer: PeerRef,
    me: PeerRef,
    player: AudioPlayerStore,
    stores: Stores,
    onClose: () -> Unit,
    onAction: (MenuAction) -> Unit,
    canEdit: Boolean,
    editPending: Boolean,
    canReport: Boolean,
) {
    // A minimum height of maxHeight with CenterVertically spacing centres a short menu in the box,
    // and verticalScroll lets a menu taller than the box scroll instead of being clipped.
    Column(
        modifier = Modifier
            .heightIn(min = maxHeight) // fills the available height
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = if (message.fromMe) Alignment.End else Alignment.Start,
    ) {
        // Reaction strip in a glass pill. Tapping a quick emoji applies it.
        Row(
            modifier = Modifier.height(56.dp).glass(palette, shape = CircleShape).padding(horizontal = 6.dp)
                .testTag("menu.reactions"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Emojis appear in the order stored in stores.appearance.quickReactions; an empty list
            // leaves the pill holding only its padding.
            for (emoji in stores.appearance.quickReactions) {
                // onClose is handed on rather than called here, so closing the menu after a
                // reaction is up to messageMenuReact.
                Text(
                    emoji, fontSize = 26.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(40.dp, 44.dp)
                        .clickable { messageMenuReact(stores, me, emoji, onClose, message) },
                )
            }
        }
        // Preview of the message itself.
        MessageBubble(message, null, peer, me, null, player)
        // Actions card in a glass pill.
        Column(
            modifier = Modifier.width(280.dp).glass(palette, shape = RoundedCornerShape(22.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reply is offered for every message kind.
            MenuRow(L.t("menu.reply"), Icons.Outlined.Reply) { onAction(MenuAction.REPLY) }
            // Editable → `menu.edit`; otherwise a pending edit shows its own row.
            if (canEdit) {
                // canEdit wins over editPending; when both are false, no edit-related row is
                // shown.
                MenuRow(L.t("menu.edit"), Icons.Outlined.Edit) { onAction(MenuAction.EDIT) }
            } else if (editPending) {
                // This row has no click handler passed here, so it sends no MenuAction.
                PendingEditRow()
            }
            // Missed calls and pin notices can't be pinned. Toggle label flips on
            // the row's `pinned` bit; the click site picks Pin vs Unpin from the
            // same bit so the intent always matches the label.
            if (message.kind != MessageKind.CALL_MISSED && message.kind != MessageKind.PIN_NOTICE) {
                // For example, a pinned text message shows the menu.unpin label and sends
                // MenuAction.UNPIN.
                MenuRow(
                    L.t(if (message.pinned) "menu.unpin" else "menu.pin"),
                    Icons.Filled.PushPin,
                ) { onAction(if (message.pinned) MenuAction.UNPIN else MenuAction.PIN) }
            }
            // Forward and Share are offered for every kind, including missed calls and pin
            // notices.
            MenuRow(L.t("menu.forward"), Icons.Outlined.Send) { onAction(MenuAction.FORWARD) }
            MenuRow(L.t("menu.share"), Icons.Outlined.Share) { onAction(MenuAction.SHARE) }
            // Copy for text and contacts, save for media, nothing for locations,
            // save-file for everything else.
            when (message.kind) {
                // Contacts share the copy row with plain text.
                MessageKind.TEXT, MessageKind.CONTACT ->
                    MenuRow(L.t("menu.copy"), Icons.Outlined.ContentCopy) { onAction(MenuAction.COPY) }
                // Photo and video send the same MenuAction.SAVE as the file branch below; only the
                // label and icon differ.
                MessageKind.PHOTO, MessageKind.VIDEO ->
                    MenuRow(L.t("menu.save"), Icons.Outlined.SaveAlt) { onAction(MenuAction.SAVE) }
                // Locations get neither a copy row nor a save row.
                MessageKind.LOCATION -> Unit
                else -> MenuRow(L.t("menu.saveFile"), Icons.Outlined.Folder) { onAction(MenuAction.SAVE) }
            }
            // Text-to-speech: non-empty text bubbles only.
            if (message.kind == MessageKind.TEXT && !message.text.isNullOrEmpty()) {
                // The row shows the stop label only when the id held in speakingId equals this
                // message's id; a different message being spoken still shows menu.speak here.
                val speaking = stores.speech.speakingId.value == message.messageId
                // Both labels send the same MenuAction.SPEAK, so starting versus stopping is
                // decided by the handler of that action.
                MenuRow(
                    L.t(if (speaking) "menu.speakStop" else "menu.speak"),
                    if (speaking) Icons.Outlined.VolumeOff else Icons.Outlined.VolumeUp,
                    tag = "menu.speak",
                ) { onAction(MenuAction.SPEAK) }
            }
            // Select is offered for every message.
            MenuRow(L.t("menu.select"), Icons.Outlined.CheckCircle) { onAction(MenuAction.SELECT) }
            // Report — incoming messages only, and only when reporting is available.
            if (!message.fromMe && message.kind != MessageKind.CALL_MISSED && canReport) {
                // Missed calls are excluded even when incoming, and canReport set to false hides
                // this row for every message.
                MenuRow(L.t("report.action"), Icons.Outlined.Report, tag = "menu.report") {
                    onAction(MenuAction.REPORT)
                }
            }
            // Delete is always the last row and the only one drawn with the error tint and the
            // danger flag.
            MenuRow(L.t("menu.delete"), Icons.Outlined.Delete, color = palette.error, last = true, tag = "menu.delete") {
                onAction(MenuAction.DELETE)
            }
        }
        // The hint uses the same 280.dp width as the actions card, so its centred text lines up
        // under the card.
        Text(
            L.t("menu.deleteHint"),
            fontSize = 12.sp, color = palette.text2, textAlign = TextAlign.Center,
            modifier = Modifier.width(280.dp),
        )
    }
}

/*
 * One row of the chat feed and the chat screen itself. chatRowItem draws a day label, a pin
 * notice, a collapsed missed-call row or a message bubble, and joins each to the row handlers
 * above: taps, the long press that opens the message menu, selection, and the leftward swipe that
 * makes the message the reply target. ChatScreen holds the screen's state and joins the parts of
 * this file: the top bar with calls, search and selection, the pin bar, the feed built by
 * buildChatList, the composer with voice recording, the attachment flows and their launchers, and
 * the menus, dialogs, sheets and viewers. The route's id is the conversation id.
 */
@Composable
private fun chatRowItem(
    rows: List<ChatRow>,
    peer: PeerRef,
    zones: FeedGestureZones,
    needsConsent: Boolean,
    selectedIds: MutableState<Set<String>>,
    messagesById: Map<String, Message>,
    messagesLoaded: Boolean,
    rowIndexById: HashMap<String, Int>,
    beforeCount: Int,
    scope: CoroutineScope,
    listState: LazyListState,
    context: Context,
    stores: Stores,
    replyTo: MutableState<Message?>,
    conversationId: String,
    palette: Palette,
    feedback: HapticFeedback,
    player: AudioPlayerStore,
    canSearch: Boolean,
    meState: State<PeerRef>,
    controller: NavHostController,
    consent: State<Boolean?>,
    menuTarget: MutableState<Message?>,
    selecting: MutableState<Boolean>,
    viewer: MutableState<Pair<String, Int>?>,
    swipingId: MutableState<String?>,
    swipeOffset: MutableState<Float>,
    searchQuery: MutableState<String>,
    highlightId: MutableState<String?>,
    pendingPinId: MutableState<String?>,
    aiDismissed: MutableState<Boolean>,
    consentWaiting: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    item: LazyItemScope,
    index: Int,
) {
    when (val row = rows[index]) {
        is ChatRow.Day -> Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(
                Fmt.dayLabel(row.date),
                Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.2f))
                    .padding(horizontal = 10.dp, vertical = 3.dp).testTag("chat.day"),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        is ChatRow.Notice -> PinNoticeRow(row.m, peer.displayName) {
            pinNoticeTap(zones, row, messagesLoaded, messagesById, context, pendingPinId, canSearch, scope,
                rowIndexById, beforeCount, listState, highlightId)
        }
        is ChatRow.Missed -> MissedCallRow(row.m, row.count) { missedCallTap(zones, stores, peer, row) }
        is ChatRow.Msg -> {
            val m = row.m
            // Null both for a message that replies to nothing and for one whose original is gone.
            val quoted = m.replyTo?.let { messagesById[it] }
            // Nothing is swiped to reply while selecting.
            val swipeable = !selecting.value
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(if (highlightId.value == m.messageId) palette.accent.copy(alpha = 0.18f) else Color.Transparent)
                    .pointerInput(m.messageId, swipeable) {
                        if (!swipeable) return@pointerInput
                        // The drag arms past 64 dp to the left; releasing armed makes the reply.
                        val armPx = 64.dp.toPx()
                        var dx = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { dx = 0f },
                            onDragEnd = { swipeEnd(m, replyTo, swipeOffset, dragging, swipingId, dx <= -armPx, dx) },
                            onDragCancel = { swipeEnd(m, replyTo, swipeOffset, dragging, swipingId, false, dx) },
                        ) { change, amount ->
                            // A drag that began in the right system-gesture zone is the system's.
                            if (!isNotStartRight(zones)) return@detectHorizontalDragGestures
                            dx = (dx + amount).coerceIn(-armPx * 1.5f, 0f)
                            change.consume()
                            swipeProgress(m, swipingId, swipeOffset, dx)
                            if (!dragging.value && dx <= -armPx) dragStart(feedback, dragging)
                        }
                    }
                    .combinedClickable(
                        onClick = { toggleSelection(m, selecting, selectedIds) },
                        onLongClick = { longPress(feedback, m, selecting, menuTarget) },
                    )
                    .testTag("chat.msg"),
                contentAlignment = Alignment.CenterEnd,
            ) {
                MessageBubble(
                    m, quoted, peer, meState.value,
                    if (selecting.value) m.messageId in selectedIds.value else null,
                    player,
                    onTapFailed = { retryTap(stores, m, needsConsent, scope, consent, aiDismissed, consentWaiting) },
                    onOpenMedia = { mediaAttachmentTap(m, viewer) },
                    onOpenFile = { fileOpenTap(m, context) },
                    onOpenContact = { contactTap(m, controller, stores, context) },
                    onOpenLocation = { locationTap(m, context) },
                    onTapAttachment = { a -> attachmentTap(context, stores, m, viewer, a) },
                    replyMissing = m.replyTo != null && quoted == null,
                    searchQuery = searchQuery.value.ifEmpty { null },
                    // Jumps wait while selecting, like the swipe.
                    onTapQuote = {
                        originalTap(m, messagesById, context, selecting, canSearch, scope, rowIndexById,
                            beforeCount, listState, highlightId)
                    },
                    tail = row.tail,
                    modifier = Modifier.offset { messageOffset(m, swipingId, swipeOffset, this) },
                )
                if (swipingId.value == m.messageId && swipeOffset.value != 0f) {
                    Box(
                        Modifier.padding(end = 12.dp).size(32.dp).clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.3f)).testTag("swipe.arrow"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.Reply, null, Modifier.size(18.dp).graphicsLayer { scaleBubble(dragging, this) }, tint = Color.White)
                    }
                }
            }
        }
    }
}

/** Chat with one conversation; [peerId] is the conversation id from the route. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(peerId: String, autoSearch: Boolean = false) {
    val conversationId = peerId
    val stores = LocalStores.current
    val nav = LocalNav.current
    val palette = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val lifecycleOwner = LocalLifecycleOwner.current

    // ─── What the stores say about this conversation
    val conversations by stores.conversations.collectAsState()
    val contacts by stores.contacts.collectAsState()
    val conversation = conversations.firstOrNull { it.conversationId == conversationId }
    val userId = conversation?.peer?.userId ?: conversationId
    // A contact carries the freshest names and the blocked flag; a stranger falls back to the bare id.
    val ref = contacts.firstOrNull { it.userId == userId } ?: conversation?.peer ?: PeerRef(userId, "")
    val meState = stores.me.collectAsState()
    val typing by stores.typing.collectAsState()
    val connection by stores.connection.collectAsState()
    val currentCall by stores.currentCall.collectAsState()
    val wallpaper by stores.appearance.wallpaper.collectAsState()
    val messagesFlow = remember(conversationId) { stores.chat.messages(conversationId) }
    // Null until the first list arrives, so "not loaded yet" differs from an empty chat.
    val loaded by messagesFlow.collectAsState(null)
    val messagesLoaded = loaded != null
    val feed = remember(loaded) { FeedData.build(loaded ?: emptyList()) }
    val limitsFlow = remember { stores.chat.limits }
    val limits = limitsFlow.collectAsState(MessageLimits())
    val pinnedFlow = remember(conversationId) { stores.chat.pinned(conversationId) }
    val pinned = pinnedFlow.collectAsState(emptyList())
    val supportFlow = remember { stores.chat.support }
    val support by supportFlow.collectAsState(null)
    val consentFlow = remember { stores.chat.supportAIConsent }
    val consent = consentFlow.collectAsState(null)
    val reportFlow = remember { stores.chat.reportMessageEnabled }
    val reportEnabled by reportFlow.collectAsState(false)
    val isSupport = support?.userId == userId
    // The support chat answers through the AI until its consent is given; developers skip it.
    val needsConsent = isSupport && support?.isDeveloper != true

    // ─── Screen state
    val draft = remember(conversationId) { mutableStateOf(conversation?.draft ?: "") }
    val replyTo = remember { mutableStateOf<Message?>(null) }
    val editing = remember { mutableStateOf<Message?>(null) }
    val menuTarget = remember { mutableStateOf<Message?>(null) }
    val selecting = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val forwardIds = remember { mutableStateOf<List<String>?>(null) }
    val selectionForward = remember { mutableStateOf(emptyList<String>()) }
    val forwardDialogOpen = remember { mutableStateOf(false) }
    val deleteSelectedOpen = remember { mutableStateOf(false) }
    val pendingSave = remember { mutableStateOf<Message?>(null) }
    val reportTarget = remember { mutableStateOf<Message?>(null) }
    val pinTarget = remember { mutableStateOf<Message?>(null) }
    val pinIndex = remember { mutableStateOf(0) }
    val pinHiddenFor = remember { mutableStateOf<List<String>?>(null) }
    val pinError = remember { mutableStateOf<String?>(null) }
    val pinListVisible = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(autoSearch) }
    val searchQuery = remember { mutableStateOf("") }
    val searchMatch = remember { mutableStateOf(0) }
    val highlightId = remember { mutableStateOf<String?>(null) }
    val pendingPinId = remember { mutableStateOf<String?>(null) }
    val viewer = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val swipingId = remember { mutableStateOf<String?>(null) }
    val swipeOffset = remember { mutableStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    val aiAccepted = remember { mutableStateOf(false) }
    val aiDismissed = remember { mutableStateOf(false) }
    val aiRequest = remember { mutableStateOf(false) }
    val consentWaiting = remember { mutableStateOf(false) }
    val callMenuOpen = remember { mutableStateOf(false) }
    val moreMenuOpen = remember { mutableStateOf(false) }
    val videoHintShown = remember { mutableStateOf(!stores.appearancePrefsFlag("hint.videoCall.shown")) }
    val attachSheetOpen = remember { mutableStateOf(false) }
    val attachments = remember { mutableStateOf(emptyList<LocalFile>()) }
    val caption = remember { mutableStateOf("") }
    val hd = remember { mutableStateOf(false) }
    val mediaGeneration = remember { mutableStateOf(MediaCache.generation) }
    val cameraFile = remember { mutableStateOf<File?>(null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val locationOutcome = remember { mutableStateOf<LocationOutcome?>(null) }
    val upgradeAfterPermission = remember { mutableStateOf(false) }
    val permissionNotice = remember { mutableStateOf<PermissionKind?>(null) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    val unblockDialogOpen = remember { mutableStateOf(false) }
    val unblockBusy = remember { mutableStateOf(false) }
    val unblockError = remember { mutableStateOf<String?>(null) }
    val holdActive = remember { mutableStateOf(false) }
    val holdDX = remember { mutableStateOf(0f) }
    val holdDY = remember { mutableStateOf(0f) }
    val locked = remember { mutableStateOf(false) }
    val pendingVoice = remember { mutableStateOf<LocalFile?>(null) }
    val lastReadId = remember { mutableStateOf<String?>(null) }
    val scrollPending = remember { mutableStateOf(false) }
    val scrollIndex = remember { mutableStateOf(0) }
    val revealed = remember { mutableStateOf(false) }
    val zones = remember { FeedGestureZones() }
    val feedMemory = remember { FeedMemory() }
    val listState = rememberLazyListState()
    val player = stores.audio
    val preview = remember { AudioPlayerStore() }
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    val recState = recorder.state.collectAsState()
    val rec = recState.value

    // Rows before the messages in the list: the bottom spacer and at most one AI item.
    val showAiCard = needsConsent && consent.value != true && !aiDismissed.value
    val showAiWaiting = isSupport && aiRequest.value
    val beforeCount = 1 + if (showAiCard || showAiWaiting) 1 else 0
    val anchorIndex = rememberUpdatedState(beforeCount)
    val canSearch = messagesLoaded && revealed.value
    val topEdgePx = with(density) { 24.dp.toPx() }
    val consentGateRef = rememberUpdatedState { kind: String ->
        consentGateFor(needsConsent, scope, consent, aiDismissed, consentWaiting, kind)
    }

    // ─── Launchers
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onMediaPermissionResult(context, pendingSave, it)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        microphonePermissionResult(player, recorder, permissionNotice, it)
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        onCameraResult(mediaGeneration, cameraFile, needsConsent, scope, consent, aiDismissed, consentWaiting,
            cameraUri, stores, conversationId, ok)
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraPermissionResult(context, takePicture, cameraFile, cameraUri, permissionNotice, it)
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onGalleryPicked(mediaGeneration, context, attachments, listOfNotNull(uri))
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { onFileResult(mediaGeneration, needsConsent, scope, consent, aiDismissed, consentWaiting, stores, conversationId, context, it) }
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { onAudioResult(mediaGeneration, needsConsent, scope, consent, aiDismissed, consentWaiting, stores, conversationId, context, it) }
    }
    val pickContact = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        onContactResult(context, needsConsent, scope, consent, aiDismissed, consentWaiting, stores, conversationId, uri)
    }
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locationPermissionResult(context, upgradeAfterPermission, locationOutcome, stores, conversationId, needsConsent,
            scope, consent, aiDismissed, consentWaiting, it)
    }

    // ─── Effects
    DisposableEffect(conversationId) {
        FeedProbe.screenShown(conversationId)
        ChatDisposable(stores, conversationId, player, preview, recorder, draft)
    }
    // Where the feed stands now; capped drops the rows, as on leaving.
    val placeNow = rememberUpdatedState { capped: Boolean ->
        currentFeedPlace(listState, anchorIndex, topEdgePx, feed.rowIdx, capped)
    }
    val saveFeed = rememberUpdatedState { why: String ->
        saveFeedAnchor(conversationId, revealed.value, placeNow, feedMemory, stores, why)
    }
    DisposableEffect(lifecycleOwner) { observeFeedOnStop(lifecycleOwner, saveFeed) }
    DisposableEffect(conversationId) { SavePlaceDisposable(saveFeed) }
    // The feed opens where it was left, once the rows are there; without rows it shows after a while.
    LaunchedEffect(messagesLoaded) {
        if (!messagesLoaded || revealed.value) return@LaunchedEffect
        val start = feedStart(FeedAnchors.load(stores.flagsPrefs, conversationId), true, feed.rowIdx as Map<String?, Int>, beforeCount)
        start.lost?.let { Diagnostics.log("chat.feed", "saved row gone ${it.take(8)}") }
        listState.scrollToItem(start.index, start.off)
        revealed.value = true
    }
    LaunchedEffect(Unit) {
        delay(FEED_REVEAL_LIMIT_MS)
        revealed.value = true
    }
    LaunchedEffect(feed) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.key } }
            .collect(ReadMarkCollector(feed.sorted, stores, conversationId, feed.rowIdx, feed.rows, lastReadId))
    }
    LaunchedEffect(conversationId) {
        snapshotFlow { isScrolledPastAnchor(anchorIndex, listState, topEdgePx) }
            .distinctUntilChanged().collect(ViewingBottomCollector(stores, conversationId))
    }
    LaunchedEffect(conversationId) {
        snapshotFlow { listState.isScrollInProgress }.collect(ChatSettledCollector(placeNow, feedMemory))
    }
    // A pin jump asked for before the messages came runs once they are here.
    LaunchedEffect(messagesLoaded, pendingPinId.value) {
        val id = pendingPinId.value ?: return@LaunchedEffect
        if (!messagesLoaded) return@LaunchedEffect
        pendingPinId.value = null
        jumpToPinned(true, feed.byId, context, pendingPinId, canSearch, scope, feed.idRow, beforeCount, listState, highlightId, id)
    }
    // The AI's answer ends the waiting line.
    val newestIncoming = feed.sorted.lastOrNull { !it.fromMe }?.messageId
    LaunchedEffect(newestIncoming) { if (aiRequest.value) aiRequest.value = false }
    // The peer sees "recording" while a voice message is being recorded.
    val wasRecording = remember { mutableStateOf(false) }
    LaunchedEffect(rec.isRecording) {
        if (rec.isRecording) stores.chat.setTyping(TypingKind.RECORDING_VOICE, conversationId)
        else if (wasRecording.value) stores.chat.setTyping(null, conversationId)
        wasRecording.value = rec.isRecording
    }
    // A recording that reaches the voice limit stops into the preview, as a stop by the user does.
    val voiceLimitReached = rec.isRecording && rec.seconds >= limits.value.voiceSeconds
    LaunchedEffect(voiceLimitReached) {
        if (!voiceLimitReached) return@LaunchedEffect
        stopRecording(recorder, pendingVoice)
        holdActive.value = false; setRecordingLocked(locked, false)
        notifyUser(context, L.f("limit.voiceStopped", limits.value.voiceSeconds / 60))
    }
    LaunchedEffect(videoHintShown.value) {
        if (videoHintShown.value) stores.setAppearancePrefsFlag("hint.videoCall.shown", true)
    }
    // Search runs over the loaded messages, newest match first.
    val matches = remember(feed, searchQuery.value) {
        if (searchQuery.value.isBlank()) emptyList()
        else feed.sorted.filter { SearchText.matches(it.text, searchQuery.value) }.asReversed()
    }
    val currentMatch = matches.getOrNull(searchMatch.value)?.messageId
    LaunchedEffect(currentMatch) {
        currentMatch?.let { scrollAndFlash(canSearch, scope, feed.idRow, beforeCount, listState, highlightId, it) }
    }
    BackHandler(selecting.value || searching.value) {
        if (selecting.value) clearSelection(selecting, selectedIds)
        else closeSearch(matches.map { it.messageId }, searching, searchQuery, searchMatch)
    }
    // The first unread incoming message when the chat opened; the scroll-down button goes there first.
    val firstUnreadId = remember(conversationId, messagesLoaded) {
        val unread = conversation?.unread ?: 0
        feed.sorted.filter { !it.fromMe }.takeLast(unread).firstOrNull()?.messageId
    }

    Box(Modifier.fillMaxSize().testTag("chat.screen")) {
        WallpaperBackground(wallpaper, palette, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().imePadding()) {
            // ─── Top bar: selection, search or the peer
            Row(
                Modifier.fillMaxWidth().background(palette.surface).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when {
                    selecting.value -> {
                        TextButton({ clearSelection(selecting, selectedIds) }, Modifier.testTag("chat.select.cancel")) { CancelLabel(palette) }
                        Text(
                            L.f("select.title", selectedIds.value.size), Modifier.weight(1f),
                            color = palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        )
                        IconButton({ shareSelected(context, feed.sorted, selectedIds.value.toList()) }, Modifier.testTag("chat.select.share")) { shareIcon(palette) }
                        IconButton({
                            exportSelection(selectedIds, selectionForward)
                            forwardDialogOpen.value = true
                        }, Modifier.testTag("chat.select.forward")) { ForwardIcon(palette) }
                        IconButton({ openDeleteConfirm(deleteSelectedOpen) }, Modifier.testTag("chat.select.delete")) { deleteIcon(palette) }
                    }
                    searching.value -> {
                        IconButton({ closeSearch(matches.map { it.messageId }, searching, searchQuery, searchMatch) }, Modifier.testTag("chat.search.close")) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("back"), tint = palette.accent)
                        }
                        val searchFocus = remember { FocusRequester() }
                        LaunchedEffect(Unit) { runCatching { searchFocus.requestFocus() } }
                        BasicTextField(
                            searchQuery.value, { updateSearchQuery(searchQuery, searchMatch, it) },
                            Modifier.weight(1f).focusRequester(searchFocus).testTag("chat.search.field"),
                            singleLine = true,
                            textStyle = TextStyle(color = palette.text, fontSize = 17.sp),
                            cursorBrush = SolidColor(palette.accent),
                            decorationBox = { SearchFieldDecoration(palette, searchQuery, it) },
                        )
                        if (searchQuery.value.isNotEmpty()) {
                            IconButton({ clearSearchQuery(searchQuery, searchMatch) }, Modifier.testTag("chat.search.clear")) {
                                Icon(Icons.Filled.Close, L.t("close"), tint = palette.text2)
                            }
                        }
                    }
                    else -> {
                        IconButton({ navigateBack(nav) }, Modifier.semantics { setBackDescription() }.testTag("chat.back")) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = palette.accent)
                        }
                        Row(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onTitleTap(nav, ref) }
                                .padding(vertical = 4.dp).testTag("chat.title"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            AvatarView(ref, 40)
                            Column {
                                Text(ref.displayName, color = palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                when {
                                    connection != ConnectionState.ONLINE -> ConnectionStatus(connection, compact = true)
                                    typing[userId] == TypingKind.TYPING -> Text(L.t("chat.typing"), color = palette.accent, fontSize = 13.sp, modifier = Modifier.testTag("chat.typing"))
                                    typing[userId] == TypingKind.RECORDING_VOICE -> Text(L.t("chat.recording"), color = palette.accent, fontSize = 13.sp, modifier = Modifier.testTag("chat.typing"))
                                }
                            }
                        }
                        if (!isSupport) Box {
                            Box(
                                Modifier.size(44.dp).clip(CircleShape)
                                    .combinedClickable(
                                        onClick = { onCallAudioTap(stores, ref, videoHintShown) },
                                        onLongClick = { onCallLongPress(feedback, callMenuOpen) },
                                    )
                                    .semantics { setCallDescription() }.testTag("chat.call"),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Outlined.Call, null, tint = palette.accent) }
                            DropdownMenu(isCallMenuOpen(callMenuOpen), { closeCallMenu(callMenuOpen) }) {
                                callDropdownMenu(stores, ref, callMenuOpen)
                            }
                        }
                        Box {
                            IconButton({ openMoreMenu(moreMenuOpen) }, Modifier.semantics { setMoreDescription() }.testTag("chat.more")) {
                                Icon(Icons.Filled.MoreVert, null, tint = palette.accent)
                            }
                            DropdownMenu(isMoreMenuOpen(moreMenuOpen), { closeMoreMenu(moreMenuOpen) }) {
                                moreDropdownMenu(currentCall != null, stores, ref, moreMenuOpen, searching)
                                DropdownMenuItem(
                                    text = { Text(L.t("conv.delete"), color = palette.error) },
                                    onClick = {
                                        closeMoreMenu(moreMenuOpen)
                                        setDeleteDialogOpen(deleteDialogOpen, true)
                                    },
                                    modifier = Modifier.testTag("chat.more.delete"),
                                )
                            }
                        }
                    }
                }
            }
            if (isVideoHintShown(videoHintShown) && !isSupport && !searching.value && !selecting.value) {
                Box(Modifier.fillMaxWidth().padding(end = 8.dp, top = 4.dp), contentAlignment = Alignment.TopEnd) { videoCallHint(videoHintShown) }
            }
            // ─── Pins: hidden once closed, until a new pin
            val pinnedNow = pinned.value
            if (pinnedNow.isNotEmpty() && pinHiddenFor.value != pinnedNow.map { it.messageId }) {
                PinnedBar(
                    pinnedNow, pinIndex.value,
                    onTap = {
                        onPinBarTap(pinned, pinIndex, messagesLoaded, feed.byId, context, pendingPinId, canSearch, scope,
                            feed.idRow, beforeCount, listState, highlightId)
                    },
                    onClose = { onPinBarClose(pinned, pinHiddenFor) },
                    onList = { onPinListOpen(pinListVisible) },
                )
            }
            // ─── Feed
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    Modifier.fillMaxSize()
                        .feedBackSwipe(zones, !selecting.value) { onEdgeBack(backDispatcher, nav, it) }
                        .onGloballyPositioned { onFeedLayout(feed.rows, listState, it) }
                        .alpha(if (revealed.value) 1f else 0f)
                        .testTag("chat.list"),
                    state = listState,
                    reverseLayout = true,
                ) {
                    buildChatList(
                        showAiCard, showAiWaiting, feed.rows, scope, stores, aiAccepted, aiDismissed, aiRequest,
                        palette, ref, zones, needsConsent, selectedIds, feed.byId, messagesLoaded, feed.idRow,
                        beforeCount, listState, context, replyTo, conversationId, feedback, player, canSearch,
                        meState, nav, consent, menuTarget, selecting, viewer, swipingId, swipeOffset, searchQuery,
                        highlightId, pendingPinId, consentWaiting, dragging, this,
                    )
                }
                if (isScrolledPastAnchor(anchorIndex, listState, topEdgePx)) {
                    Box(
                        Modifier.align(Alignment.BottomEnd).padding(12.dp).size(44.dp).clip(CircleShape)
                            .background(palette.surface).border(1.dp, palette.line, CircleShape)
                            .clickable { scrollDownTap(firstUnreadId, listState, scope, feed.idRow, beforeCount, scrollPending, scrollIndex) }
                            .semantics { describeScrollDown() }.testTag("chat.down"),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.KeyboardArrowDown, null, tint = palette.text2) }
                }
                if (consentWaiting.value) {
                    Row(
                        Modifier.align(Alignment.BottomCenter).padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(palette.surface).padding(start = 14.dp).testTag("support.ai.waitingConsent"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(L.t("support.ai.consent"), Modifier.weight(1f), color = palette.text, fontSize = 14.sp, maxLines = 3)
                        consentButton(consentWaiting)
                    }
                }
                if (holdActive.value) LockHint(palette, holdDY.value, Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 12.dp))
            }
            // ─── Bottom: search steps, unblock, recording, voice preview or the composer
            Column(Modifier.fillMaxWidth().background(palette.surface).navigationBarsPadding()) {
                when {
                    searching.value -> Row(
                        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (matches.isEmpty()) (if (searchQuery.value.isBlank()) "" else L.t("search.noResults"))
                            else L.f("search.counter", searchMatch.value + 1, matches.size),
                            Modifier.weight(1f).testTag("chat.search.counter"), color = palette.text2, fontSize = 15.sp,
                        )
                        IconButton({ olderTap(matches, searchMatch) }, Modifier.testTag("chat.search.older")) { OlderIcon(matches, palette, searchMatch) }
                        IconButton({ newerTap(searchMatch) }, Modifier.testTag("chat.search.newer")) { NewerIcon(palette, searchMatch) }
                    }
                    ref.blocked -> Column(Modifier.fillMaxWidth()) {
                        TextButton(
                            { setUnblockDialogOpen(unblockDialogOpen, true) }, Modifier.fillMaxWidth().testTag("chat.unblock"),
                            enabled = !unblockBusy.value, content = ComposableSingletonsChatKt.unblockButtonContent,
                        )
                        unblockError.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = palette.error, fontSize = 13.sp) }
                    }
                    rec.isRecording && !holdActive.value -> LockedRecordingRow(
                        rec, palette,
                        onDelete = { cancelRecording(recorder, locked) },
                        onPauseResume = { toggleRecordingPause(player, recorder, recState) },
                        // A locked hold sends at once; a recording started by a tap stops into a preview.
                        onSend = {
                            if (locked.value) sendLocked(recorder, stores, conversationId, feedback, consentGateRef, locked)
                            else stopRecording(recorder, pendingVoice)
                        },
                    )
                    pendingVoice.value != null -> {
                        val file = pendingVoice.value!!
                        Row(
                            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 6.dp).testTag("voice.preview"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            IconButton({ clearVoicePreview(preview, pendingVoice) }, Modifier.testTag("voice.preview.delete")) { cancelIcon(palette) }
                            IconButton({ playPreview(player, preview, context, file) }, Modifier.testTag("voice.preview.play")) {
                                Icon(if (preview.playingId.value == "preview") Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = palette.accent)
                            }
                            Waveform(if (preview.playingId.value == "preview") preview.progress.value else 0f, file.uri.hashCode(), palette, Modifier.weight(1f))
                            Text(Fmt.duration(file.durationSec ?: 0.0), color = palette.text2, fontSize = 13.sp)
                            IconButton({
                                sendVoice(preview, stores, file, conversationId, needsConsent, scope, consent, aiDismissed, consentWaiting, pendingVoice)
                            }, Modifier.semantics { sendLabel(this) }.testTag("voice.preview.send")) {
                                Icon(Icons.Filled.ArrowUpward, null, tint = palette.accent)
                            }
                        }
                    }
                    else -> {
                        // The message being edited or answered, above the input.
                        val quoted = editing.value ?: replyTo.value
                        if (quoted != null) Row(
                            Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp).testTag(if (editing.value != null) "composer.edit" else "composer.reply"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(if (editing.value != null) Icons.Outlined.Edit else Icons.Outlined.Reply, null, tint = palette.accent)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    if (editing.value != null) L.t("edit.title") else if (quoted.fromMe) meState.value.profileName else ref.displayName,
                                    color = palette.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                )
                                Text(quoted.preview, color = palette.text2, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            IconButton({ if (editing.value != null) cancelEdit(editing, draft) else cancelReply(replyTo) }, Modifier.testTag("composer.quote.close")) {
                                Icon(Icons.Filled.Close, L.t("close"), tint = palette.text2)
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 6.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (holdActive.value) {
                                HoldStatus(rec, palette, holdDX.value, Modifier.weight(1f).padding(start = 10.dp))
                            } else {
                                IconButton({ attachTap(focus, keyboard, attachSheetOpen) }, Modifier.semantics { galleryLabel(this) }.testTag("chat.attach")) {
                                    Icon(Icons.Filled.AttachFile, null, tint = palette.text2)
                                }
                                BasicTextField(
                                    draft.value, { updateDraft(stores, conversationId, draft, it) },
                                    Modifier.weight(1f).padding(vertical = 8.dp).testTag("chat.input"),
                                    textStyle = TextStyle(color = palette.text, fontSize = 17.sp),
                                    cursorBrush = SolidColor(palette.accent),
                                    maxLines = 6,
                                    decorationBox = { placeholderBox(palette, draft, it) },
                                )
                            }
                            when {
                                editing.value != null -> Box(
                                    Modifier.size(44.dp).clip(CircleShape).background(palette.accent)
                                        .clickable { submitEditAction(scope, editing, draft, stores, context) }
                                        .semantics { doneLabel(this) }.testTag("chat.editDone"),
                                    contentAlignment = Alignment.Center,
                                ) { Icon(Icons.Filled.Check, null, tint = palette.onAccent) }
                                draft.value.isNotBlank() -> Box(
                                    Modifier.size(44.dp).clip(CircleShape).background(palette.accent)
                                        .clickable {
                                            // A text over the limit is not sent; the draft stays.
                                            if (draft.value.trim().length > limits.value.textChars) notifyUser(context, L.f("limit.text", limits.value.textChars))
                                            else sendAction(stores, conversationId, draft, needsConsent, scope, consent, aiDismissed, consentWaiting, replyTo)
                                        }
                                        .semantics { sendLabel(this) }.testTag("chat.send"),
                                    contentAlignment = Alignment.Center,
                                ) { Icon(Icons.Filled.ArrowUpward, null, tint = palette.onAccent) }
                                else -> {
                                    val micGesture = remember(conversationId) {
                                        MicGestureHandler(feedback, context, player, recorder, micPermission, holdActive, holdDX, holdDY,
                                            locked, stores, conversationId, consentGateRef)
                                    }
                                    Box(
                                        Modifier.size(44.dp).graphicsLayer(pulseScale(holdActive)).clip(CircleShape)
                                            .background(if (holdActive.value) palette.accent else Color.Transparent)
                                            .pointerInput(Unit, micGesture)
                                            .semantics { voiceLabel(this, context, player, recorder, micPermission) }
                                            .testTag("chat.mic"),
                                        contentAlignment = Alignment.Center,
                                    ) { Icon(Icons.Filled.Mic, null, tint = if (holdActive.value) palette.onAccent else palette.text2) }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ─── Menus, dialogs, sheets and viewers over the screen
        menuTarget.value?.let { m ->
            MessageMenuOverlay(
                m, ref, meState.value, canEdit(limits, m), { menuTarget.value = null }, reportEnabled, editPending(limits, m),
            ) { a ->
                handleMenu(context, storagePermission, clipboard, stores, menuTarget, replyTo, editing, draft, forwardIds,
                    pendingSave, player, selecting, selectedIds, reportTarget, pinTarget, scope, pinIndex, pinHiddenFor, pinError, a, m)
            }
        }
        viewer.value?.let { (id, at) ->
            MediaViewer(
                feed.sorted, id, at, ref.displayName,
                onShowInChat = { vm ->
                    jumpFromViewer(viewer, messagesLoaded, feed.byId, context, pendingPinId, canSearch, scope, feed.idRow,
                        beforeCount, listState, highlightId, vm)
                },
                onReply = { replyFromViewer(viewer, replyTo, it) },
                onDelete = { deleteFromViewer(stores, it) },
                onClose = { closeViewer(viewer) },
            )
        }
    }

    if (attachSheetOpen.value) {
        ModalBottomSheet({ closeAttachSheet(attachSheetOpen) }, containerColor = palette.bg, modifier = Modifier.testTag("attach.sheet")) {
            listOf(
                AttachKind.SYSTEM_PICKER to "attach.gallery", AttachKind.CAMERA to "attach.camera", AttachKind.FILE to "attach.file",
                AttachKind.AUDIO to "attach.audio", AttachKind.CONTACT to "attach.contact", AttachKind.LOCATION to "attach.location",
            ).forEach { (kind, key) ->
                Text(
                    L.t(key),
                    Modifier.fillMaxWidth().clickable {
                        onAttachKindChosen(pickMedia, pickFiles, pickAudio, pickContact, context, locationPermission, locationPermissions,
                            attachSheetOpen, mediaGeneration, cameraPermission, locationOutcome, stores, conversationId, needsConsent,
                            scope, consent, aiDismissed, consentWaiting, kind)
                    }.padding(horizontal = 24.dp, vertical = 14.dp).testTag("attach.${kind.name.lowercase()}"),
                    color = palette.text, fontSize = 17.sp,
                )
            }
            Spacer(Modifier.navigationBarsPadding().height(12.dp))
        }
    }
    // Picked photos, videos and files wait here for a caption.
    if (attachments.value.isNotEmpty()) {
        val media = attachments.value.any { it.kind == MessageKind.PHOTO || it.kind == MessageKind.VIDEO }
        AlertDialog(
            onDismissRequest = { resetAttachments(attachments, attachSheetOpen) },
            confirmButton = {
                sendButton(needsConsent, consent, scope, stores, media, conversationId, { resetAttachments(attachments, attachSheetOpen) },
                    aiDismissed, consentWaiting, attachments, hd, caption)
            },
            dismissButton = { dismissButton { resetAttachments(attachments, attachSheetOpen) } },
            title = { GalleryAttachLabel(attachments) },
            text = { chatInputColumn(media, caption, hd) },
            modifier = Modifier.testTag("pick.sheet"),
        )
    }
    locationOutcome.value?.let { outcome ->
        LocationIssueDialog(
            outcome,
            onRetry = {
                retryLocation(context, locationOutcome, stores, conversationId, needsConsent, scope, consent, aiDismissed, consentWaiting)
            },
            onAllow = { requestLocationPermissions(locationPermission, locationPermissions, locationOutcome, upgradeAfterPermission) },
            onSettings = { handleLocationDenied(context, locationOutcome, it) },
            onSendAsIs = {
                onLocationPointSent(locationOutcome, stores, conversationId, needsConsent, scope, consent, aiDismissed, consentWaiting, it)
            },
            onDismiss = { onLocationCancelled(locationOutcome) },
        )
    }
    permissionNotice.value?.let { kind ->
        AlertDialog(
            onDismissRequest = { dismissPermissionPrompt(permissionNotice) },
            confirmButton = {
                TextButton({
                    dismissPermissionPrompt(permissionNotice)
                    Permissions.openSettings(context)
                }) { Text(L.t("location.openSettings")) }
            },
            dismissButton = { TextButton({ dismissPermissionPrompt(permissionNotice) }, content = ComposableSingletonsChatKt.closeButtonContent) },
            title = { Text(kind.title) },
            text = { Text(kind.deniedText) },
            modifier = Modifier.testTag("perm.denied"),
        )
    }
    pinTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { dismissPinDialog(pinTarget) },
            confirmButton = {},
            dismissButton = { pinCancelButton(pinTarget) },
            title = { pinDialogTitle(m) },
            text = { pinChoices(scope, stores, m, pinTarget, pinIndex, pinHiddenFor, pinError, ref) },
        )
    }
    pinError.value?.let { e ->
        AlertDialog(onDismissRequest = { clearPinError(pinError) }, confirmButton = { pinErrorButton(pinError) }, text = { pinErrorText(e) })
    }
    if (pinListVisible.value) {
        PinnedListSheet(pinned.value, onPick = {
            jumpToMessageAndSelect(pinListVisible, messagesLoaded, feed.byId, context, pendingPinId, canSearch, scope, feed.idRow,
                beforeCount, listState, highlightId, pinned, pinIndex, it)
        }, onClose = { closeSelection(pinListVisible) })
    }
    if (deleteSelectedOpen.value) {
        AlertDialog(
            onDismissRequest = { deleteSelectedOpen.value = false },
            confirmButton = {
                TextButton({
                    deleteSelected(stores, selectedIds, deleteSelectedOpen)
                    clearSelection(selecting, selectedIds)
                }, Modifier.testTag("chat.select.deleteConfirm")) { Text(L.t("menu.delete"), color = palette.error) }
            },
            dismissButton = { TextButton({ deleteSelectedOpen.value = false }, content = ComposableSingletonsChatKt.deleteCancelButtonContent) },
            text = { Text(L.f("tg.deleteN", selectedIds.value.size)) },
        )
    }
    if (deleteDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { dismissDeleteDialog(deleteDialogOpen) },
            confirmButton = { DeleteConversationButton(stores, conversationId, nav, deleteDialogOpen, palette) },
            dismissButton = { DismissButton(deleteDialogOpen) },
            title = { DeleteConversationTitle(ref) },
            text = ComposableSingletonsChatKt.deleteBodyText,
        )
    }
    if (unblockDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { hideUnblockDialog(unblockDialogOpen) },
            confirmButton = { UnblockConfirmButton(scope, stores, ref, unblockDialogOpen, unblockBusy, unblockError) },
            dismissButton = { UnblockCancelButton(unblockDialogOpen) },
            title = { UnblockDialogTitle(ref) },
            text = ComposableSingletonsChatKt.unblockBodyText,
        )
    }
    // Forwarding from the menu carries one id, from the selection all selected ones.
    val forwarding = forwardIds.value ?: selectionForward.value.takeIf { forwardDialogOpen.value }
    if (forwarding != null) {
        ForwardPicker(conversationId, {
            clearForwardList(forwardIds)
            forwardDialogOpen.value = false
        }) { target ->
            forwardSelected(stores, forwarding, forwardIds, forwardDialogOpen, selectedIds, target)
            selecting.value = false
        }
    }
    reportTarget.value?.let { m -> ReportSheet(ref.userId, ref.displayName, m) { reportTarget.value = null } }
}

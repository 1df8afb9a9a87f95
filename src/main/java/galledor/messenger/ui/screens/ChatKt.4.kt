/*
 * Handlers and small composables for the chat screen's attachment menu, location sending and pin
 * dialog. None of them own any state: the caller passes in Compose state holders, and each handler
 * first resets one of them (the attach menu flag, locationOutcome, pinTarget or pinError) before
 * it launches an activity-result launcher or hands off to helpers such as startLocation,
 * uploadPicked, sendLocationPoint or runPin. In the location flow, the LOCATION choice either asks
 * for permissions or starts locating. The caller then settles the resulting outcome through retry,
 * settings, sending an approximate point or cancelling, and each of these nulls locationOutcome
 * first. The pin dialog shows a title, two choices and a cancel button, all driven by the
 * message's current pinned flag.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.Message
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.Stores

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
    attachMenuOpen: MutableState<Boolean>,
    mediaGeneration: MutableState<Int>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    locationOutcome: MutableState<LocationOutcome?>,
    stores: Stores,
    peerKey: String,
    encrypted: Boolean,
    scope: CoroutineScope,
    locating: State<Boolean>,
    sending: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    kind: AttachKind
) {
    // The menu is closed and MediaCache.generation is copied into mediaGeneration before any
    // launcher runs, so the snapshot matches the cache at the moment of choosing.
    attachMenuOpen.value = false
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
                    peerKey,
                    encrypted,
                    scope,
                    locating,
                    sending,
                    pending
                )
            }
        }
    }
}

/**
 * The menu closes synchronously, while the upload of the picked URIs runs in a coroutine on the
 * given scope and reports through pendingPicks.
 */
internal fun onPicked(
    scope: CoroutineScope,
    attachMenuOpen: MutableState<Boolean>,
    context: Context,
    pendingPicks: MutableState<List<Uri>>,
    picked: List<Uri>
) {
    attachMenuOpen.value = false
    scope.launch { uploadPicked(context, picked, pendingPicks) }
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
    peerKey: String,
    encrypted: Boolean,
    scope: CoroutineScope,
    locating: State<Boolean>,
    sending: MutableState<Boolean>,
    pending: MutableState<Boolean>
) {
    notifyUser(context, L.t("location.wait"))
    startLocation(
        context,
        locationOutcome,
        stores,
        peerKey,
        encrypted,
        scope,
        locating,
        sending,
        pending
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
    peerKey: String,
    encrypted: Boolean,
    scope: CoroutineScope,
    locating: State<Boolean>,
    sending: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    point: GeoPoint
) {
    locationOutcome.value = null
    Diagnostics.log("location", "sent as is (approximate)")
    sendLocationPoint(stores, peerKey, encrypted, scope, locating, sending, pending, point, true)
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
 * unpinned and an unpinned one is pinned. They differ only in withPeer. The test tags identify
 * each choice.
 */
@Composable
internal fun pinChoices(
    scope: CoroutineScope,
    stores: Stores,
    message: Message,
    pinTarget: MutableState<Message?>,
    pinStatus: MutableState<Int>,
    pinnedNames: MutableState<List<String>>,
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
                    pinStatus,
                    pinnedNames,
                    pinError,
                    message,
                    !message.pinned,
                    withPeer = true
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
                    pinStatus,
                    pinnedNames,
                    pinError,
                    message,
                    !message.pinned,
                    withPeer = false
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
    ) { Text(L.t("common.cancel")) }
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

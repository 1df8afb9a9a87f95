/*
 * Two call-screen overlay plates: a dismissible VPN hint and a red audio-problem warning. The VPN
 * plate asks vpnHintKind which hint applies, given the call and the call ids whose hints were
 * dismissed, and draws nothing when it returns null. Dismissed ids live in VpnHintMemory and in
 * local Compose state. A click updates both, so the plate hides at once and later compositions
 * start from the same ids. Both plates log to Diagnostics when a plate appears or its problem
 * changes, and use a polite live region.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AudioProblem
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette

@Composable
internal fun VpnHintPlate(call: CallSnapshot, onVideo: Boolean, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // remember has no keys, so VpnHintMemory is read only when this composable enters composition;
    // afterwards these states alone drive recomposition.
    val dismissedState = remember { mutableStateOf(VpnHintMemory.dismissedFor) }
    val videoDismissedState = remember { mutableStateOf(VpnHintMemory.videoDismissedFor) }
    // A null kind returns before the effect, so a hidden plate logs nothing.
    val kind = vpnHintKind(
        call,
        dismissedState.value,
        videoDismissedState.value,
    ) ?: return
    val callId = call.callId
    // Keyed on call id and kind, so "shown" is logged once per pair rather than on every
    // recomposition.
    LaunchedEffect(callId, kind) {
        Diagnostics.log(kind.key, "shown")
    }
    // Нажатие скрывает плашку для текущего звонка.
    val label = L.t(kind.key)
    // Over video, a translucent black backdrop with white text is used instead of palette colours.
    val textColor = if (onVideo) Color.White else palette.text
    val backdrop = if (onVideo) Color.Black.copy(alpha = 0.45f) else palette.glass
    Text(
        text = label,
        color = textColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(backdrop)
            .clickable {
                // The global memory is written before the state, so the next recomposition and any
                // later re-entry see the same dismissed id.
                VpnHintMemory.dismissedFor = call.callId
                dismissedState.value = call.callId
                // Only the VIDEO kind also records the video-specific dismissal; other kinds set
                // just the general one.
                if (kind == VpnHintKind.VIDEO) {
                    VpnHintMemory.videoDismissedFor = call.callId
                    videoDismissedState.value = call.callId
                }
                Diagnostics.log(kind.key, "dismissed")
            }
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(kind.key)
            // Вежливая живая область: TalkBack объявляет плашку при её появлении.
            .semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/** Плашка про проблему со звуком в звонке. Показ логируется при каждой смене проблемы. */
@Composable
private fun AudioProblemPlate(pr: AudioProblem, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // Any problem other than NO_OUTGOING falls through to the incoming key and, below, the
    // volume-off icon.
    val key = if (pr == AudioProblem.NO_OUTGOING)
        "call.audioProblem.noOutgoing" else "call.audioProblem.noIncoming"
    // Keyed on the problem, so a change from one problem to the other logs again.
    LaunchedEffect(pr) { Diagnostics.log("call.audioProblem", pr.name) }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(palette.error.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(key)
            // Иконка и текст озвучиваются одним узлом.
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no description because the merged node is announced through the text.
        Icon(
            if (pr == AudioProblem.NO_OUTGOING) Icons.Filled.MicOff else Icons.Filled.VolumeOff,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(20.dp),
        )
        Text(
            L.t(key),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/*
 * Shows a bottom sheet for picking a call's audio output and decides which VPN hint card, if any,
 * a call snapshot should show. The sheet lists every output, checks the one whose id matches the
 * current output, and only reports picks and dismissal through callbacks, so the caller owns
 * whether it stays open. vpnHintKind gates on call phase, then on the absence of competing call
 * states, then on the hint flags against per-call dismissal ids; vpnHintVisible reduces that
 * result to a boolean.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AudioOutput
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette

/**
 * Picking a row does not close the sheet here; onPick and onClose are separate, so the caller must
 * hide it after a pick if that is wanted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioOutputSheet(
    outs: List<AudioOutput>,
    cur: AudioOutput?,
    onPick: (AudioOutput) -> Unit,
    onClose: () -> Unit,
) {
    val palette = LocalPalette.current
    // The sheet opens fully expanded instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("call.output.sheet"),
        sheetState = sheetState,
        containerColor = palette.bg,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(
                L.t("call.output.title"),
                color = palette.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            for (o in outs) {
                // Selection is compared by id, so a different AudioOutput instance for the same
                // device still gets the check mark.
                val selected = o.id == cur?.id
                // All rows share one test tag, and merged semantics expose each row as a single
                // node carrying its selected state.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onPick(o) }
                        .padding(horizontal = 20.dp, vertical = 14.dp)
                        .testTag("call.output")
                        .semantics(mergeDescendants = true) { this.selected = selected },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Icon(outputIcon(o.kind), null, Modifier.size(24.dp), tint = palette.text)
                    Text(outputName(o), color = palette.text, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    if (selected) {
                        Icon(Icons.Filled.Check, null, Modifier.size(22.dp), tint = palette.accent)
                    }
                }
            }
        }
    }
}

/** Which VPN card, if any, to show during [c]. The audio and video cards are dismissed separately. */
fun vpnHintKind(c: CallSnapshot, dismissedFor: String?, videoDismissedFor: String? = null): VpnHintKind? {
    // Calls in any other phase never get a VPN card.
    if (c.phase == CallPhase.OUTGOING || c.phase == CallPhase.CONNECTING || c.phase == CallPhase.ACTIVE) {
        // A card is suppressed while any other condition is on screen: an audio problem, system
        // mic silencing, a paused camera on either side, hold on either side, or a pending video
        // offer.
        if (c.audioProblem == null && (!c.micSilencedBySystem) && !c.cameraPaused && !c.peerCameraPaused
            && !c.onHold && !c.peerOnHold && c.videoOffer == null) {
            // A video hint takes precedence; once dismissed, no card is shown for this call.
            if (c.vpnVideoHint) return if (videoDismissedFor != c.callId) VpnHintKind.VIDEO else null
            // Dismissal is remembered by call id, so with dismissedFor "a" and callId "b" the CALL
            // card still appears.
            if (c.vpnHint && dismissedFor != c.callId) return VpnHintKind.CALL
        }
    }
    return null
}

/**
 * Takes the same dismissal ids as vpnHintKind, so both always agree.
 */
fun vpnHintVisible(c: CallSnapshot, dismissedFor: String?, videoDismissedFor: String? = null): Boolean =
    vpnHintKind(c, dismissedFor, videoDismissedFor) != null

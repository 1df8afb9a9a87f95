/*
 * Builds the Compose pieces of the in-call UI: inset-padding helpers, a modifier that turns a
 * faded overlay into a tap catcher, a hold pill, a top call banner and a resume pill, plus a
 * helper that frees an Android View from its parent. CallBar is the only stateful part. It reads
 * the phase and connect time from a CallSnapshot and keeps its own one-second clock, so its
 * duration text refreshes without the caller pushing new snapshots.
 */
package galledor.messenger.ui.screens

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.delay
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L

/**
 * Pads by the status bar height even while the bar is hidden, so content does not shift when
 * system bars toggle during a call; the opt-in is needed because this inset is experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Modifier.callStatusBarsPadding(): Modifier =
    windowInsetsPadding(WindowInsets.statusBarsIgnoringVisibility)

/**
 * Same as the status bar variant, but reserves the navigation bar height whether or not that bar
 * is currently shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Modifier.callNavigationBarsPadding(): Modifier =
    windowInsetsPadding(WindowInsets.navigationBarsIgnoringVisibility)

// region Private

/// Applies the given alpha and, when hidden, lets a tap anywhere call `onTap`.
private fun Modifier.autoHidden(hidden: Boolean, alpha: Float, onTap: () -> Unit): Modifier =
    this
        .alpha(alpha)
        .then(
            if (hidden) {
                // pointerInput keyed on a stable Unit so the gesture survives recomposition.
                // Initial Pass lets the hidden control buttons underneath still receive the tap.
                Modifier.pointerInput(Unit) {
                    awaitEachGesture {
                        // The down is only observed, never consumed, so nothing here blocks the
                        // controls from handling the same touch.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        // Fires on touch-down rather than release, once per gesture, since
                        // awaitEachGesture waits for all pointers to lift before looping.
                        onTap()
                    }
                }
            } else {
                // While visible, no input handler is attached, so taps reach the controls
                // normally.
                Modifier
            },
        )

@Composable
private fun HoldPill(text: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill is circular, and padding sits inside the fill.
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFFC77A12))
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("call.hold"),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/// Detaches the view from its parent ViewGroup, if any, and returns it.
fun detachedFromParent(v: View): View {
    (v.parent as? ViewGroup)?.removeView(v)
    // The same instance is returned so it can be added to a new parent; with no parent, or a
    // parent that is not a ViewGroup, nothing is removed.
    return v
}

/// Top banner for an ongoing call with the peer's name and a self-ticking duration.
/// Tapping it calls `onTap`.
@Composable
fun CallBar(call: CallSnapshot, onTap: () -> Unit) {
    // Ticks every second; the duration text recomputes from `now` on recomposition.
    val now = remember { mutableStateOf(Date()) }
    // Starts once when CallBar enters composition and is cancelled when it leaves, since delay
    // suspends cancellably; each write to now triggers recomposition.
    LaunchedEffect(Unit) { while (true) { delay(1_000L); now.value = Date() } }

    // While reconnecting, the status text replaces the duration entirely.
    val duration = if (call.phase == CallPhase.RECONNECTING) {
        L.t("call.reconnecting")
    } else {
        // Elapsed time is passed as fractional seconds, e.g. connectedAt 90,500 ms before now
        // gives 90.5; before connectedAt is set the text is empty.
        call.connectedAt?.let { Fmt.duration((now.value.time - it.time) / 1000.0) }.orEmpty()
    }

    // Clickable follows statusBarsPadding, so the status bar strip is coloured but not tappable,
    // while the inner padding is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF2EB36B))
            .statusBarsPadding()
            .clickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("call.bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Decorative only; the text beside it carries the meaning.
        Icon(
            Icons.Filled.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        // One line with ellipsis keeps the banner at a fixed height when the peer's name is long.
        Text(
            L.f("call.bar", call.peer.displayName, duration),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/// Pill labelled with the resume text; tapping it calls `onClick`.
@Composable
private fun ResumeButton(onClick: () -> Unit) {
    // Clickable precedes padding, so the whole padded pill responds to taps.
    Text(
        L.t("call.resume"),
        modifier = Modifier
            .clip(CircleShape)
            .background(Color(0xFF2EA6FF))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("call.resume"),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

// endregion

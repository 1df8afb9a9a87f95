/*
 * Renders the connectivity test screen and drives a run through the ConnTestPort that the Stores
 * provide. ConnTestScreen collects the port's state flow and the diagnostic call's availability
 * flow. It then shows the start/cancel button, a refusal banner, progress or the final phase, one
 * row per tested variant, the best variant and an optional diagnostic-call entry. A button tap
 * goes through toggle, which either cancels or starts the run; a start refusal goes back into
 * state held only by the screen. Each result row is built by ConnTestRow, which uses
 * connResultText for its localised outcome.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import galledor.messenger.ui.Card
import galledor.messenger.ui.CardRow
import galledor.messenger.ui.Chevron
import galledor.messenger.ui.ConnTestPort
import galledor.messenger.ui.ConnTestRefusal
import galledor.messenger.ui.ConnTestResult
import galledor.messenger.ui.ConnTestState
import galledor.messenger.ui.ConnTestVariant
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores

/** Placeholder for a metric that was not measured. */
const val NO_NUMBER = "—"

/**
 * Entry to the connectivity test: shown only when a connectivity-test backend is wired and
 * this isn't a store build.
 */
internal val Stores.showConnTest: Boolean get() = connTest != null && !UiOptions.storeBuild

/** Primary full-width action button (Start/Cancel) — red when [danger]. */
@Composable
fun BigAction(palette: Palette, text: String, danger: Boolean, tag: String, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the touch feedback stay
    // inside the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (danger) palette.error else palette.accent)
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour is onAccent in both the accent and the error variant.
        Text(text, color = palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Connectivity test screen: starts or cancels a run, shows its progress, the per-variant
 * results and the best variant, and links to the diagnostic call when it is available.
 */
@Composable
fun ConnTestScreen() {
    val palette = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val connTest = stores.connTest
    val diagCall = stores.diagCall

    // Without a port, a remembered flow holding a default ConnTestState stands in, so
    // collectAsState always has a source. Because it is remembered, recomposition doesn't create a
    // new flow and restart collection.
    val state by (connTest?.state ?: remember { MutableStateFlow(ConnTestState()) })
        .collectAsState()
    // Without a diagnostic call this is a remembered false, so the diagnostic-call entry stays
    // hidden.
    val diagAvailable by (diagCall?.available ?: remember { MutableStateFlow(false) })
        .collectAsState()
    // The refusal lives only in this composition, so the banner is gone once the screen leaves
    // composition.
    var refusal by remember { mutableStateOf<ConnTestRefusal?>(null) }
    // Any phase other than RUNNING, DONE or CANCELLED counts as neither running nor ended. In that
    // case no progress line, no final-state line and no best line are shown.
    val running = state.phase == ConnTestState.Phase.RUNNING
    val ended = state.phase == ConnTestState.Phase.DONE ||
        state.phase == ConnTestState.Phase.CANCELLED

    // A fresh run clears the previous refusal banner the moment it starts.
    LaunchedEffect(running) { if (running) refusal = null }
    // Log the phase and the number of result rows when the screen appears.
    LaunchedEffect(Unit) {
        // This runs once each time the screen enters composition and reads the state as it is at
        // that moment.
        Diagnostics.log("connTest.screen", "appear phase=${state.phase.name.lowercase()} " +
            "rows=${state.results.size}")
    }

    Column(Modifier.fillMaxSize().background(palette.bg)) {
        ScreenHeader(L.t("connTest.title"), onBack = { nav.popBackStack() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(L.t("connTest.intro"), color = palette.text, fontSize = 17.sp,
                modifier = Modifier.testTag("connTest.intro"))

            // Start / Cancel.
            BigAction(
                palette,
                text = L.t(if (running) "connTest.cancel" else "connTest.start"),
                danger = running,
                tag = if (running) "connTest.cancel" else "connTest.start",
            ) {
                // This passes the running value from the composition that built the button. With a
                // null port the tap does nothing.
                toggle(connTest, running) { reason ->
                    refusal = reason
                }
            }

            // Refusal banner, localised per refusal code.
            refusal?.let { reason ->
                Text(L.t("connTest.refusal.${reason.code}"), color = palette.error,
                    fontSize = 15.sp, modifier = Modifier.testTag("connTest.refusal"))
            }

            // Progress line while running.
            if (running) {
                // Node and protocol are shown only once current is above zero and both are set.
                // For example, current = 0 gives the preparing text. The !! below depend on this
                // check of the same state value.
                val progressText = if (state.current > 0 && state.currentNode != null &&
                    state.currentProto != null
                ) {
                    L.f(
                        "connTest.progress", state.current, state.total,
                        state.currentNode!!, state.currentProto!!.code.uppercase(),
                    )
                } else {
                    L.t("connTest.preparing")
                }
                Row(
                    Modifier.testTag("connTest.progress"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), color = palette.accent, strokeWidth = 2.dp)
                    Text(progressText, color = palette.text, fontSize = 15.sp)
                }
            } else if (ended) {
                // Reached only for DONE or CANCELLED, so any phase other than DONE reads as
                // cancelled here.
                Text(
                    L.t(
                        if (state.phase == ConnTestState.Phase.DONE)
                            "connTest.state.done" else "connTest.state.cancelled"
                    ),
                    color = palette.text2, fontSize = 15.sp,
                    modifier = Modifier.testTag("connTest.state"),
                )
            }

            // Results table — one row per tested variant.
            if (state.results.isNotEmpty()) {
                Card(palette) {
                    // Rows keep the order of state.results, and each is tagged with its variant
                    // id.
                    state.results.forEachIndexed { i, v ->
                        Column(
                            Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                                .testTag("connTest.row.${v.id}"),
                        ) { ConnTestRow(palette, v) }
                        // A divider is drawn only between rows. With three results, dividers
                        // follow indices 0 and 1, but not the last row.
                        if (i < state.results.size - 1) {
                            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
                        }
                    }
                }
            }

            // Best variant, once the run has ended.
            if (ended) {
                // With no best variant, a fixed no-best text replaces the formatted one.
                val best = state.best?.let { L.f("connTest.best", it) } ?: L.t("connTest.noBest")
                Text(best, color = palette.text, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("connTest.best"))
            }

            // Entry to the diagnostic call, only when it is available and never on a store build.
            if (diagCall != null && diagAvailable && !UiOptions.storeBuild) {
                Card(palette) {
                    Box(Modifier.testTag("connTest.diagCall")) {
                        // The row opens the "diagcall" route on the shared nav controller.
                        CardRow(
                            palette, Icons.Filled.Phone, Color(0xFF3E9BE0),
                            L.t("diagCall.title"), last = false,
                            onClick = { nav.navigate("diagcall") },
                        ) { Chevron(palette) }
                    }
                }
            }

            // The hint is shown in every phase, below everything else.
            Text(L.t("connTest.hint"), color = palette.text2, fontSize = 13.sp,
                modifier = Modifier.testTag("connTest.hint"))
        }
    }
}

/**
 * Start when idle, cancel when running. Records the refusal (if any) so the banner renders.
 */
private fun toggle(
    port: ConnTestPort?, running: Boolean, onRefusal: (ConnTestRefusal?) -> Unit,
) {
    // Without a port the call returns at once, and the refusal callback is not invoked.
    port ?: return
    // This branches on the caller's running value, not on a fresh read of the port state.
    if (running) {
        Diagnostics.log("connTest.cancel", "tap")
        port.cancel()
    } else {
        // start returns a refusal, or null when the run was accepted.
        val r = port.start()
        // This is called with null too, so an accepted start clears any earlier banner straight
        // away. The LaunchedEffect on running clears it again once the phase changes.
        onRefusal(r)
        // The log tells an accepted start apart from a refusal and records the refusal code.
        Diagnostics.log("connTest.start", if (r == null) "started" else "refused ${r.code}")
    }
}

/** Localised result of one variant, with the failure reason when there is one. */
private fun connResultText(v: ConnTestVariant): String = when (v.result) {
    // OK and CANCELLED map to a single fixed string each.
    ConnTestResult.OK -> L.t("connTest.res.ok")
    ConnTestResult.CANCELLED -> L.t("connTest.res.cancelled")
    ConnTestResult.FAIL -> {
        val reasonKey = v.fail
        // A failure without a reason is just the fail text. With reason code X it becomes the fail
        // text, then ": ", then the string for "connTest.fail.X".
        L.t("connTest.res.fail") +
            if (reasonKey == null) "" else ": ${L.t("connTest.fail.${reasonKey.code}")}"
    }
}

/** One result row: node, protocol, result and metrics. */
@Composable
private fun ConnTestRow(palette: Palette, v: ConnTestVariant) {
    // The result text colour follows the outcome: normal text, the secondary colour for cancelled,
    // and the error colour for a failure.
    val resultColor = when (v.result) {
        ConnTestResult.OK -> palette.text
        ConnTestResult.CANCELLED -> palette.text2
        ConnTestResult.FAIL -> palette.error
    }
    // Each metric that is null shows NO_NUMBER. The others are formatted through their own
    // localised pattern.
    val loop = v.loopP50Ms?.let { L.f("connTest.ms", it) } ?: NO_NUMBER
    val loss = v.lossPct?.let { L.f("connTest.pct", it) } ?: NO_NUMBER
    val speed = v.kbpsAvg?.let { L.f("connTest.kbps", it) } ?: NO_NUMBER

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The protocol code is upper-cased to match the progress line.
        Text("${v.node} · ${v.proto.code.uppercase()}", color = palette.text,
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the result text the width left after the title and spacer, and End
        // alignment pushes it to the right edge.
        Text(connResultText(v), color = resultColor, fontSize = 15.sp, textAlign = TextAlign.End,
            modifier = Modifier.weight(1f).testTag("connTest.result"))
    }
    // The metrics line sits under the title row in the column that the caller supplies.
    Text(
        "${L.t("connTest.loop")}: $loop · ${L.t("connTest.loss")}: $loss " +
            "· ${L.t("connTest.speed")}: $speed",
        color = palette.text2, fontSize = 13.sp,
    )
}

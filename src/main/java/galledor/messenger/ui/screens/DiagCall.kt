/*
 * Renders a screen that starts or cancels a diagnostic call and shows its live progress and
 * per-phase results. DiagCallScreen collects DiagCallState from the stores' port and works out
 * from the phase whether a run is active. That flag decides between the mode picker, a start or
 * cancel button, a progress row and the final end reason. Taps go through toggleDiagCall, which
 * either cancels the run or asks the stores to start one and hands any refusal back into
 * screen-local state. PhaseRow formats each result row, using small helpers that map enum values
 * to localization keys and show a dash for any absent metric.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.flow.MutableStateFlow

import galledor.messenger.ui.Card
import galledor.messenger.ui.DiagCallEnd
import galledor.messenger.ui.DiagCallPhase
import galledor.messenger.ui.DiagCallPhaseFail
import galledor.messenger.ui.DiagCallPhaseKind
import galledor.messenger.ui.DiagCallPort
import galledor.messenger.ui.DiagCallRefusal
import galledor.messenger.ui.DiagCallState
import galledor.messenger.ui.DiagCallVpn
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Palette
import galledor.messenger.ui.Stores

/** Whether a finished run's end reason should be shown in the error colour. */
fun diagEndIsProblem(e: DiagCallEnd): Boolean = when (e) {
	// Only DONE, CANCELLED and INTERRUPTED count as normal endings; every other end reason falls
	// to the else branch and is shown in the error colour.
	DiagCallEnd.DONE, DiagCallEnd.CANCELLED, DiagCallEnd.INTERRUPTED -> false
	else -> true
}

/** Localization key for a finished run's end reason. */
fun diagEndKey(e: DiagCallEnd): String = "diagCall.end." + when (e) {
	DiagCallEnd.DONE -> "done"
	DiagCallEnd.CANCELLED -> "cancelled"
	DiagCallEnd.INTERRUPTED -> "interrupted"
	DiagCallEnd.NOT_ANSWERED -> "notAnswered"
	DiagCallEnd.DECLINED -> "declined"
	DiagCallEnd.BUSY -> "busy"
	DiagCallEnd.UNKNOWN_USER -> "unknownUser"
	DiagCallEnd.BLOCKED -> "blocked"
	DiagCallEnd.SELF_CALL -> "selfCall"
	DiagCallEnd.CONNECT_TIMEOUT -> "connectTimeout"
	DiagCallEnd.FAILED -> "failed"
}

/**
 * Call diagnostics screen: starts or cancels a diagnostic call through [DiagCallPort] and shows
 * the live progress and the per-phase results.
 */
@Composable
fun DiagCallScreen() {
	val p = LocalPalette.current
	val stores = LocalStores.current
	val nav = LocalNav.current

	val port = stores.diagCall
	// Without a port, a remembered local flow holding a default DiagCallState lets the screen
	// still render, and remember keeps that same flow across recompositions.
	val stateFlow = port?.state ?: remember { MutableStateFlow(DiagCallState()) }
	val state by stateFlow.collectAsState()

	// Refusal from the last start attempt, shown under the button while no run is active.
	var refusal by remember { mutableStateOf<DiagCallRefusal?>(null) }
	// The chosen mode lives only in this composition and is passed to the start request on the
	// next tap.
	var video by remember { mutableStateOf(false) }

	// Only CALLING, CONNECTING and RUNNING count as a run in progress; any other phase shows the
	// start button and the mode picker.
	val active = state.phase == DiagCallState.Phase.CALLING ||
		state.phase == DiagCallState.Phase.CONNECTING ||
		state.phase == DiagCallState.Phase.RUNNING

	// Once a live state (CALLING/CONNECTING/...) is seen after a start, clear any stale
	// refusal so a second attempt's UI is not pre-poisoned by the previous run's denial.
	LaunchedEffect(state.phase) {
		if (state.phase != DiagCallState.Phase.IDLE && state.phase != DiagCallState.Phase.FINISHED) {
			refusal = null
		}
		// Because the effect is keyed on phase, this logs once for each change into FINISHED; a
		// null end is written as "-".
		if (state.phase == DiagCallState.Phase.FINISHED) {
			Diagnostics.log("diagCall.finished", "end=${state.end?.code ?: "-"} rows=${state.results.size} total=${state.total}")
		}
	}

	// Keyed on Unit, this runs once each time the screen enters composition and records the phase
	// seen at that moment.
	LaunchedEffect(Unit) {
		Diagnostics.log("diagCall.screen", "appear phase=${state.phase.name.lowercase()} rows=${state.results.size}")
	}

	Column(Modifier.fillMaxSize().background(p.bg)) {
		ScreenHeader(L.t("diagCall.title"), { nav.popBackStack() })
		Column(
			Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
			verticalArrangement = Arrangement.spacedBy(14.dp),
		) {
			Text(
				L.t("diagCall.intro"),
				color = p.text, fontSize = 17.sp,
				modifier = Modifier.testTag("diagCall.intro"),
			)

			// The picker is hidden during a run, so the mode cannot change after the start request
			// has been sent.
			if (!active) {
				ModePicker(p, video = video, onSelect = { video = it })
			}

			// The label, danger styling and test tag all switch on active together, so the same
			// button starts a run and cancels it.
			BigAction(
				p,
				text = L.t(if (active) "diagCall.cancel" else "diagCall.start"),
				danger = active,
				tag = if (active) "diagCall.cancel" else "diagCall.start",
				onClick = { toggleDiagCall(port, active, stores, video, onRefusal = { refusal = it }) },
			)

			// A refusal is hidden while a run is active, even in the frame before the effect above
			// clears it.
			refusal?.takeIf { !active }?.let { refusedState ->
				Text(
					L.t("diagCall.refusal.${refusalKey(refusedState)}"),
					color = p.error, fontSize = 15.sp,
					modifier = Modifier.testTag("diagCall.refusal"),
				)
			}

			if (active) {
				// RUNNING shows counted progress only when both counters are positive; for
				// example, current=2 and total=5 passes, while current=0 falls through to the
				// connecting label.
				val progressLabel = when {
					state.phase == DiagCallState.Phase.CALLING -> L.t("diagCall.calling")
					state.phase == DiagCallState.Phase.RUNNING && state.current > 0 && state.total > 0 ->
						L.f("diagCall.progress", state.current, state.total,
							kindText(state.currentKind, state.currentNode))
					else -> L.t("diagCall.connecting")
				}
				Row(Modifier.testTag("diagCall.progress"),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalAlignment = Alignment.CenterVertically) {
					CircularProgressIndicator(
						modifier = Modifier.size(20.dp),
						strokeWidth = 2.dp,
						color = p.accent,
					)
					Text(progressLabel, color = p.text, fontSize = 15.sp)
				}
			} else if (state.phase == DiagCallState.Phase.FINISHED) {
				// A FINISHED state with a null end shows no end line at all.
				val end = state.end
				if (end != null) {
					val endText = L.t(diagEndKey(end))
					Text(endText, color = if (diagEndIsProblem(end)) p.error else p.text2, fontSize = 15.sp,
						modifier = Modifier.testTag("diagCall.end"))
				}
			}

			// The live per-phase log.
			if (state.results.isNotEmpty()) {
				Card(p) {
					// Each row is tagged with the phase's own index, not its position in the list.
					state.results.forEachIndexed { i, r ->
						Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
							.testTag("diagCall.row.${r.index}"),
							verticalArrangement = Arrangement.spacedBy(3.dp)) {
							PhaseRow(p, r)
						}
						// Dividers go only between rows: three results give dividers after rows 0
						// and 1.
						if (i < state.results.size - 1)
							Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
					}
				}
			}

			// The hint appears only after a finished run that produced at least one row.
			if (state.phase == DiagCallState.Phase.FINISHED && state.results.isNotEmpty()) {
				Text(
					L.t("diagCall.hint"),
					color = p.text2, fontSize = 13.sp,
					modifier = Modifier.testTag("diagCall.hint"),
				)
			}
		}
	}

}

/**
 * A null port makes the tap do nothing. An active run is cancelled without touching the refusal.
 * Otherwise the start callback receives null on success or a refusal, and null is also forwarded
 * so that a previously shown refusal is cleared.
 */
private fun toggleDiagCall(
	port: DiagCallPort?,
	active: Boolean,
	stores: Stores,
	video: Boolean,
	onRefusal: (DiagCallRefusal?) -> Unit,
) {
	if (port == null) return
	if (active) {
		Diagnostics.log("diagCall.cancel", "tap")
		port.cancel()
		return
	}
	stores.startDiagCall(video) { refusal ->
		onRefusal(refusal)
		Diagnostics.log("diagCall.start",
			(if (refusal == null) "started" else "refused ${refusal.code}") + " video=${if (video) 1 else 0}")
	}
}

/**
 * The refusal code is used directly as the key suffix after "diagCall.refusal.".
 */
private fun refusalKey(r: DiagCallRefusal): String = r.code

/** Picks between the audio and video diagnostic modes. */
@Composable
private fun ModePicker(p: Palette, video: Boolean, onSelect: (Boolean) -> Unit) {
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		Row(Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp))
			.border(1.dp, p.line, RoundedCornerShape(12.dp)).testTag("diagCall.mode")) {
			// Two equal-width segments map false to audio and true to video; semantics marks each
			// one as a radio button with its selected state.
			listOf(false to "diagCall.mode.audio", true to "diagCall.mode.video").forEach { (value, key) ->
				val on = video == value
				Box(Modifier.weight(1f).fillMaxHeight()
					.background(if (on) p.accent else p.surface)
					.clickable { onSelect(value) }
					.semantics { this.selected = on; this.role = Role.RadioButton }
					.testTag(key),
					contentAlignment = Alignment.Center) {
					Text(L.t(key), color = if (on) p.onAccent else p.text,
						fontSize = 16.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
				}
			}
		}
		// The hint text follows the current selection.
		Text(
			L.t(if (video) "diagCall.mode.video.hint" else "diagCall.mode.audio.hint"),
			color = p.text2, fontSize = 13.sp,
			modifier = Modifier.testTag("diagCall.mode.hint"),
		)
	}
}

/** Localized label for the kind of phase currently running; falls back to "auto". */
private fun kindText(k: DiagCallPhaseKind?, node: String?): String = when (k) {
	// A NODE phase names its node when one is known and otherwise uses the generic any-node label.
	DiagCallPhaseKind.NODE ->
		node?.let { L.f("diagCall.kind.node", it) } ?: L.t("diagCall.kind.nodeAny")
	DiagCallPhaseKind.BACK -> L.t("diagCall.kind.back")
	DiagCallPhaseKind.DIRECT -> L.t("diagCall.kind.direct")
	// A null kind is labelled the same way as AUTO.
	DiagCallPhaseKind.AUTO, null -> L.t("diagCall.kind.auto")
}

// Number formatting — "—" placeholder for an absent metric.
private fun ms(n: Int?) = n?.let { L.f("diagCall.ms", it) } ?: "—"
private fun pct(x: Double?) = x?.let { L.f("diagCall.pct", it) } ?: "—"
private fun num(n: Int?) = n?.toString() ?: "—"

/**
 * A single dash appears only when all three values are missing; otherwise each missing value is
 * dashed on its own, so min=null, avg=40, max=90 passes "—", "40" and "90" into the triple.
 */
private fun rtt(v: DiagCallPhase): String =
	if (v.rttMinMs == null && v.rttAvgMs == null && v.rttMaxMs == null) "—"
	else L.f("diagCall.msTriple", num(v.rttMinMs), num(v.rttAvgMs), num(v.rttMaxMs))

/**
 * As with rtt, a single dash covers the case where both directions are missing, and otherwise one
 * missing side is dashed on its own.
 */
private fun speed(up: Int?, down: Int?) =
	if (up == null && down == null) "—"
	else L.f("diagCall.kbps", num(up), num(down))

/**
 * The key suffix is the VPN constant's name in lower case.
 */
private fun vpnText(x: DiagCallVpn): String = L.t("diagCall.vpn.${x.name.lowercase()}")

/** A one-line phase title: "<index> · <what this phase asked for>". */
private fun phaseTitle(v: DiagCallPhase): String {
	// Unlike kindText, this when has no null branch, because the phase's kind is required here.
	val kindLabel = when (v.kind) {
		DiagCallPhaseKind.NODE -> v.want?.let { L.f("diagCall.row.node", it) }
			?: L.t("diagCall.row.nodeAny")
		DiagCallPhaseKind.BACK -> L.t("diagCall.row.back")
		DiagCallPhaseKind.DIRECT -> L.t("diagCall.row.direct")
		DiagCallPhaseKind.AUTO -> L.t("diagCall.row.auto")
	}
	return "${v.index} · $kindLabel"
}

/** A cancelled or no-direct phase gets its own wording instead of the generic failure prefix. */
private fun phaseResult(v: DiagCallPhase): String {
	// Success takes precedence over any fail value, and a missing fail value gives the generic
	// failure text.
	if (v.ok) return L.t("diagCall.res.ok")
	val f = v.fail ?: return L.t("diagCall.res.fail")
	if (f == DiagCallPhaseFail.CANCELLED) return L.t("diagCall.fail.cancelled")
	if (f == DiagCallPhaseFail.NO_DIRECT) return L.t("diagCall.fail.no_direct")
	val base = "${L.t("diagCall.res.fail")}: ${L.t("diagCall.fail.${f.code}")}"
	// Only a node mismatch appends the node actually reached, so a got value of "x" gives "<fail>:
	// <reason> (x)".
	return if (f == DiagCallPhaseFail.NODE_MISMATCH && v.got != null) "$base (${v.got})" else base
}

@Composable
private fun PhaseRow(p: Palette, v: DiagCallPhase) {
	// A cancelled or no-direct phase is shown in the secondary colour rather than the error colour.
	val informational = v.fail == DiagCallPhaseFail.CANCELLED || v.fail == DiagCallPhaseFail.NO_DIRECT
	// Success uses the main text colour, cancelled and no-direct use the secondary colour, and
	// every other failure uses the error colour.
	val resultColor = if (v.ok) p.text else if (informational) p.text2 else p.error
	// A successful DIRECT phase shows the direct label in place of a node name; otherwise it shows
	// the reached node or a dash.
	val gotText = if (v.kind == DiagCallPhaseKind.DIRECT && v.ok) L.t("diagCall.node.direct")
		else (v.got ?: "—")
	Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
		Text(phaseTitle(v), color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
		Spacer(Modifier.width(8.dp))
		Text(
			phaseResult(v),
			color = resultColor, fontSize = 15.sp,
			textAlign = TextAlign.End,
			modifier = Modifier.weight(1f).testTag("diagCall.result"),
		)
	}
	// Body lines, each "<label>: <value>".
	val lines = buildList {
		add("${L.t("diagCall.node")}: $gotText · ${L.t("diagCall.vpn")}: ${vpnText(v.vpn)}")
		add("${L.t("diagCall.switch")}: ${ms(v.switchMs)} · ${L.t("diagCall.gap")}: ${ms(v.gapMs)}")
		add("${L.t("diagCall.rtt")}: ${rtt(v)}")
		add("${L.t("diagCall.jitter")}: ${ms(v.jitterMs)} · ${L.t("diagCall.loss")}: ${pct(v.lossPct)}")
		add("${L.t("diagCall.speed")}: ${speed(v.kbpsUp, v.kbpsDown)}")
		// The video line is added only when at least one video metric is present, so an audio run
		// shows five body lines.
		if (v.vKbpsUp != null || v.vKbpsDown != null || v.vRes != null)
			add("${L.t("diagCall.video")}: ${speed(v.vKbpsUp, v.vKbpsDown)} · ${v.vRes ?: "—"}")
	}
	lines.forEach { line ->
		Text(line, color = p.text2, fontSize = 13.sp)
	}
	// A no-direct phase also gets an explanatory note below its metric lines.
	if (v.fail == DiagCallPhaseFail.NO_DIRECT) {
		Text(
			L.t("diagCall.noDirect.note"),
			color = p.text2, fontSize = 13.sp,
			modifier = Modifier.testTag("diagCall.noDirect"),
		)
	}
}

/*
 * The diagnostic call's phase plan as the scenario runs it, on an environment with its own clock:
 * phases in plan order with their time budgets, the path asked for in each, and two node timeouts in
 * a row skipping the remaining nodes.
 */
package galledor.messenger.core

import android.app.Application
import galledor.messenger.ui.DiagCallEnd
import galledor.messenger.ui.DiagCallPhaseFail
import galledor.messenger.ui.DiagCallPhaseKind
import galledor.messenger.ui.DiagCallState
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagCallScenarioTest {
    /** An answered call whose media is up; no stats arrive, so no forced path is ever confirmed. */
    private class Env(override val iceServers: List<JSONObject>) : DiagCallEnvironment {
        override val appVersion = "0.8.28"
        override val callAccepted = true
        override val callEnded: DiagCallEnded? = null
        override val callTag = "?"
        override val createFailure: String? = null
        override val iceConnected = true
        override val mediaConnected = true
        override var negotiatedGeneration = 0
        override val net: String? = "wifi"
        override var nowMs = 0L
        override val vpn = "off"
        val paths = mutableListOf<DiagPath?>()
        val lines = mutableListOf<String>()
        var aborts = 0
        var hungUp = false
        override fun abortSwitch() { aborts++ }
        override fun hangUp() { hungUp = true }
        override fun log(line: String) { lines += line }
        override fun note(text: String) {}
        override fun placeCall(video: Boolean) {}
        override suspend fun sample(): DiagSample? = null
        override suspend fun sleep(ms: Long) { nowMs += ms }
        override fun switchPath(path: DiagPath?): Int? { paths += path; return ++negotiatedGeneration }
    }

    private fun node(name: String) =
        JSONObject().put("node", name).put("urls", JSONArray().put("turn:$name.example:3478"))

    @Test fun phasesFollowThePlanAndTwoNodeTimeoutsSkipTheRest() {
        val env = Env(listOf(node("LT"), node("XX"), node("TH"), node("SG")))
        var last = DiagCallState()
        val end = runBlocking { DiagCallScenario(env) { last = it }.run() }

        assertEquals(DiagCallEnd.DONE, end)
        val phases = last.results
        assertEquals(listOf(1, 2, 3, 4, 5, 6), phases.map { it.index })
        assertEquals(
            listOf(DiagCallPhaseKind.AUTO to null, DiagCallPhaseKind.DIRECT to null, DiagCallPhaseKind.NODE to "LT",
                DiagCallPhaseKind.NODE to "TH", DiagCallPhaseKind.NODE to "SG", DiagCallPhaseKind.BACK to null),
            phases.map { it.kind to it.want })
        assertEquals(listOf(true, false, false, false, false, true), phases.map { it.ok })
        assertEquals(
            listOf(null, DiagCallPhaseFail.NO_DIRECT, DiagCallPhaseFail.TIMEOUT, DiagCallPhaseFail.TIMEOUT,
                DiagCallPhaseFail.CANCELLED, null),
            phases.map { it.fail })
        assertEquals(listOf(40, 8, 8, 8, null, 20), phases.map { it.durS })
        // the skipped node asks for no path; the back phase returns to the usual one
        assertEquals(listOf(DiagPath.Direct, DiagPath.Node("LT"), DiagPath.Node("TH"), null), env.paths)
        assertEquals(3, env.aborts)
        assertEquals(DiagCallState.Phase.FINISHED, last.phase)
        assertEquals(6, last.total)
        assertTrue(env.hungUp)
        assertTrue(env.lines.last(), env.lines.last().contains("ok=2/6"))
    }
}

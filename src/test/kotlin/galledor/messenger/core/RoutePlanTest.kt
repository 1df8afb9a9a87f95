/*
 * Checks the relay order for four TURN entries, with "TH" as the chosen node. tags() writes each
 * entry as node plus stage, such as "LT2". Step A tries only TH1. Step B tries the other nodes'
 * entries in stages 1–4, sorted by stage, so LT2 comes before LT3 and SG6 is left out. Step C
 * takes every entry in the given order, and nothing follows C. The connect limits are 8 s for B
 * and 6 s for C.
 */
package galledor.messenger.core

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoutePlanTest {
    private fun turn(node: String, stage: Int) = JSONObject().put("node", node).put("stage", stage)
    private fun List<JSONObject>.tags() = map { "${it.getString("node")}${it.getInt("stage")}" }

    @Test fun relayFirstTriesTheNodeThenOtherRelaysByStageThenEverything() {
        val servers = listOf(turn("TH", 1), turn("LT", 3), turn("SG", 6), turn("LT", 2))
        assertEquals(RouteStep.A, RoutePlan.first(servers, "TH"))
        assertEquals(listOf("TH1"), RoutePlan.stepServers(RouteStep.A, servers, "TH").tags())
        assertEquals(RouteStep.B, RoutePlan.next(RouteStep.A, servers, "TH"))
        assertEquals(listOf("LT2", "LT3"), RoutePlan.stepServers(RouteStep.B, servers, "TH").tags())
        assertEquals(RouteStep.C, RoutePlan.next(RouteStep.B, servers, "TH"))
        assertEquals(listOf("TH1", "LT3", "LT2"), RoutePlan.stepServers(RouteStep.C, servers, "TH").tags())
        assertNull(RoutePlan.next(RouteStep.C, servers, "TH"))
        // With no other relay in stages 1-4, B is skipped.
        assertEquals(RouteStep.C, RoutePlan.next(RouteStep.A, listOf(turn("TH", 1), turn("SG", 6)), "TH"))
        assertEquals(8_000L, RoutePlan.connectLimitMs(RouteStep.B))
        assertEquals(6_000L, RoutePlan.connectLimitMs(RouteStep.C))
    }
}

package galledor.server

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest {
    private var kit: ServerKit? = null
    private fun kit(codeTtlSec: Int = 300) = ServerKit(codeTtlSec = codeTtlSec).also { kit = it }

    @After fun stop() { kit?.stop() }

    private fun confirm(k: ServerKit, id: String, code: String) =
        k.call("auth/confirm", JSONObject().put("auth_id", id).put("code", code))

    @Test fun wrongCodesCountDownThenEndTheAttempt() {
        val k = kit()
        val id = k.start("+79990001122")
        val code = k.codeFor("+79990001122")
        val wrong = if (code == "000000") "111111" else "000000"
        for (left in 4 downTo 1) {
            val (st, j) = confirm(k, id, wrong)
            assertEquals(400, st)
            assertEquals("code_invalid", j.getString("error"))
            assertEquals(left, j.getInt("attempts_left"))
        }
        assertEquals("too_many_attempts", confirm(k, id, wrong).second.getString("error"))
        assertEquals("auth_not_found", confirm(k, id, code).second.getString("error"))
    }

    @Test fun expiredCodeIsRefused() {
        val k = kit(codeTtlSec = 1)
        val id = k.start("+79990001122")
        val code = k.codeFor("+79990001122")
        Thread.sleep(1100)
        assertEquals("expired", k.call("auth/status?auth_id=$id").second.getString("reason"))
        assertEquals("code_expired", confirm(k, id, code).second.getString("error"))
    }

    @Test fun newSignInReplacesTheOlderSession() {
        val k = kit()
        val (user, oldToken) = k.signIn("+79990001122")
        val old = k.Ws(oldToken)
        assertEquals(user, old.userId)
        val (again, _) = k.signIn("+79990001122")
        assertEquals(user, again)
        assertEquals("replaced", old.next("error").getString("code"))
        val stale = k.Ws(oldToken, hello = false).next("closed")
        assertEquals(4001, stale.getInt("code"))
        assertEquals("unauthorized", stale.getString("reason"))
    }
}

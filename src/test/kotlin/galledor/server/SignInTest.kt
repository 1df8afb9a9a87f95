/*
 * Checks the sign-in flow through the client's AuthApi against an in-process server. Wrong codes
 * count down attempts_left and then end the attempt. A code past its TTL is reported expired and
 * refused. A second sign-in for the same phone keeps the user id, tells the old socket it was
 * replaced, and makes the old token fail at hello with close code 4001. kit() keeps the created
 * server so @After can stop it.
 */
package galledor.server

import galledor.messenger.core.ServerError
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like every test here: the Android classes on the test class path only work in its sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SignInTest {
    private var kit: ServerKit? = null
    /**
     * The TTL is a parameter so the expiry test can use 1 s.
     */
    private fun kit(codeTtlSec: Int = 300) = ServerKit(codeTtlSec = codeTtlSec).also { kit = it }

    @After fun stop() { kit?.stop() }

    /** The ServerError that the client's AuthApi throws for a refused confirm. */
    private fun refused(k: ServerKit, id: String, code: String): ServerError =
        assertThrows(ServerError::class.java) { k.call("auth/confirm", JSONObject().put("auth_id", id).put("code", code)) }

    @Test fun wrongCodesCountDownThenEndTheAttempt() {
        val k = kit()
        val id = k.start("+79990001122")
        val code = k.codeFor("+79990001122")
        // Picks a six-digit code that differs from the real one, whatever the real one is.
        val wrong = if (code == "000000") "111111" else "000000"
        // Four refusals leave 4, 3, 2 and 1 attempts; the fifth ends the attempt.
        for (left in 4 downTo 1) {
            val e = refused(k, id, wrong)
            assertEquals("code_invalid", e.code)
            assertEquals(left, e.body.getInt("attempts_left"))
        }
        assertEquals("too_many_attempts", refused(k, id, wrong).code)
        // Once the attempt has ended, even the right code finds no attempt to confirm.
        assertEquals("auth_not_found", refused(k, id, code).code)
    }

    @Test fun expiredCodeIsRefused() {
        val k = kit(codeTtlSec = 1)
        val id = k.start("+79990001122")
        val code = k.codeFor("+79990001122")
        // 1 100 ms is just past the 1 s TTL.
        Thread.sleep(1100)
        // auth/status already reports the expiry before any confirm is tried.
        assertEquals("expired", k.call("auth/status", query = mapOf("auth_id" to id)).getString("reason"))
        assertEquals("code_expired", refused(k, id, code).code)
    }

    @Test fun newSignInReplacesTheOlderSession() {
        val k = kit()
        val (user, oldToken) = k.signIn("+79990001122")
        val old = k.Ws(oldToken)
        assertEquals(user, old.userId)
        val (again, _) = k.signIn("+79990001122")
        assertEquals(user, again)
        assertEquals("replaced", old.next("error").getString("code"))
        // hello = false keeps Ws's init from waiting for hello.ok, so the first frame read is the
        // close that onClosing records.
        val stale = k.Ws(oldToken, hello = false).next("closed")
        assertEquals(4001, stale.getInt("code"))
        assertEquals("unauthorized", stale.getString("reason"))
    }
}

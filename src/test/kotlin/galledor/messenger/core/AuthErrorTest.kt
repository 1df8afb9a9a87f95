/*
 * Checks that `authError` turns a `ServerError`'s code, and an `IOException`, into the `AuthError`
 * the screens show. It checks that fields such as `attempts_left` and `retry_after` are read from
 * the error's JSON body, and that the channel argument, when left out, becomes Telegram. Unknown
 * codes and I/O failures both become `Network`.
 */
package galledor.messenger.core

import android.app.Application
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.CodeChannel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthErrorTest {

    /**
     * The body defaults to an empty JSON object, for codes that carry no extra fields.
     */
    private fun server(code: String, body: String = "{}") = ServerError(code, JSONObject(body))

    @Test
    fun serverCodesMapToTheReasonsTheScreenShows() {
        assertEquals(2, (authError(server("code_invalid", """{"attempts_left":2}""")) as AuthError.CodeInvalid).attemptsLeft)
        assertEquals(30, (authError(server("rate_limited", """{"retry_after":30}""")) as AuthError.RateLimited).retryAfter)
        assertEquals(CodeChannel.CALL, (authError(server("channel_disabled"), CodeChannel.CALL) as AuthError.ChannelDisabled).channel)
        assertEquals("a channel missing from the call counts as Telegram",
            CodeChannel.TELEGRAM, (authError(server("channel_disabled")) as AuthError.ChannelDisabled).channel)
        assertSame(AuthError.CodeExpired, authError(server("code_expired")))
        assertSame(AuthError.InvalidPhone, authError(server("bad_phone")))
        assertSame("an unknown code is shown as a network problem", AuthError.Network, authError(server("what")))
        assertSame(AuthError.Network, authError(IOException("reset")))
        // A server reason without its own text carries the text to show.
        assertEquals(true, (authError(server("user_limit")) as AuthError.Unknown).detail.isNotEmpty())
    }
}

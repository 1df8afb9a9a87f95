/*
 * Drives a new user's sign-in through the real screens against a `ServerKit` that accepts one
 * invite code and waits 2 seconds before a code can be resent. `toPhone` and `toCode` replay the
 * shared opening steps from a fresh launch: welcome, invite, phone, channel. Each test then checks
 * one stage: language, invite check, country and channel, code delivery and resend, wrong then
 * right code, or resuming after a restart. Codes are read back from the server with `app.code` for
 * the dialled number, so the tests never hard-code a code the server issued.
 */
package galledor.messenger

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.FirstLang
import galledor.messenger.ui.L
import galledor.server.ServerKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** A new user's sign-in from the first start, through the screens, against stubs/server with its invite gate on. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server accepts only `INVITE`, so any other six digits are refused; `resendAfterSec = 2`
     * keeps the resend countdown in `codeDeliveryResendAndChannelChange` short.
     */
    private val app = AppKit(compose, ServerKit(inviteCodes = setOf(INVITE), resendAfterSec = 2))

    @After fun stop() = app.stop()

    /**
     * This reports whether any node has exactly this text, and returns false instead of failing
     * when none does, so it can be polled inside `app.until`.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * This must start from a fresh app: it launches, accepts the welcome, enters the valid code,
     * and returns once the phone screen is found.
     */
    private fun toPhone() {
        app.launch()
        app.node("welcome.accept").performClick()
        app.node("invite.code").performTextInput(INVITE)  // a whole code goes by itself
        app.node("phone")
    }

    /** From the first start to the code screen for +7 [national] by [channel]. */
    private fun toCode(national: String, channel: String) {
        toPhone()
        app.node("phone.number").performTextInput("+7$national")
        app.node("phone.next").performClick()
        app.node("phone.channel.$channel").performClick()
        app.node("code")
    }

    @Test fun firstLaunchLanguageAndWelcome() {
        app.launch()
        app.node("welcome")
        assertTrue(shows(FirstLang.EN.t("accept")))  // the phone's language first
        app.node("welcome.lang").performClick()
        app.node("welcome.lang.ru").performClick()
        app.until("welcome in Russian") { shows(FirstLang.RU.t("accept")) }
        app.node("welcome.accept").performClick()
        app.node("invite")
        assertTrue(shows(FirstLang.RU.t("title")))
        assertEquals(AppLanguage.RU, L.language)
    }

    @Test fun inviteCodeOpensThePhoneScreen() {
        app.launch()
        app.node("welcome.accept").performClick()
        // This picks a six-digit code that cannot equal `INVITE`, so the server refuses it; the
        // message must then show 4 attempts left.
        app.node("invite.code").performTextInput(if (INVITE == "000000") "111111" else "000000")
        app.node("invite.invalid").assertTextEquals(String.format(FirstLang.EN.t("invalid"), 4))
        app.node("invite.code").performTextInput(INVITE)
        app.node("phone")
    }

    @Test fun phoneWithCountryAndChannel() {
        toPhone()
        app.node("phone.country").performClick()
        app.node("country.RU").performClick()
        app.node("phone.number").performTextInput("9990003003")
        app.node("phone.next").performClick()
        app.node("phone.channel.telegram")
        app.node("phone.channel.call").performClick()
        app.node("code")
        // `app.code` gives the code the server issued to this exact number; a call code has 4
        // digits.
        assertEquals(4, app.code("+79990003003").length)  // a call code went to this number
        assertTrue(shows(L.t("code.titleCall")))
    }

    @Test fun codeDeliveryResendAndChannelChange() {
        toCode("9990003004", "telegram")
        app.code("+79990003004")
        app.node("code.delivery").assertTextEquals(L.t("delivery.sent.telegram"))
        app.until("delivered") { shows(L.t("delivery.delivered.telegram")) }
        app.node("code.resendIn")
        app.node("code.resend").performClick()
        app.code("+79990003004")
        app.node("code.resendIn")
        app.node("code.switch").performClick()
        assertEquals(4, app.code("+79990003004").length)
        app.until("call code screen") { shows(L.t("code.titleCall")) }
    }

    @Test fun wrongCodeThenRightCodeAndNameReachTheMainScreen() {
        toCode("9990003005", "telegram")
        val code = app.code("+79990003005")
        // The same trick as on the invite screen: a code guaranteed to differ from the real one,
        // so the wrong-code message with 4 attempts left appears.
        app.node("code.input").performTextInput(if (code == "000000") "111111" else "000000")
        app.until("wrong code told") { shows(L.f("err.codeInvalid", 4)) }
        app.node("code.input").performTextInput(code)
        app.node("name.input").performTextInput("Boris")
        app.node("name.start").performClick()
        app.until("main screen") {
            // A permission prompt may come up before the chats tab; it is dismissed inside the
            // poll so the wait can still end on `tab.chats`.
            if (app.has("perm.later")) compose.onNodeWithTag("perm.later").performClick()
            app.has("tab.chats")
        }
        // The name typed on the name screen must be stored on the server account for this phone.
        assertEquals("Boris", app.kit.server.accounts.userByPhone("+79990003005")?.name)
    }

    @Test fun pendingSignInResumesAfterRestart() {
        toCode("9990003006", "call")
        val code = app.code("+79990003006")
        // A restart between code request and entry must land back on the code screen, with the
        // call title, and accept the code already issued.
        app.restart()
        app.node("code")
        assertTrue(shows(L.t("code.titleCall")))
        app.node("code.input").performTextInput(code)
        app.node("name")
    }

    private companion object {
        const val INVITE = "246810"
    }
}

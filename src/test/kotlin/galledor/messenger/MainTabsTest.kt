package galledor.messenger

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** The main tabs of a returning user against stubs/server: chats, search, contacts and calls. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTabsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose)
    private lateinit var me: String

    @Before fun start() {
        me = app.signedIn(ME)
    }

    @After fun stop() = app.stop()

    /** How many nodes match [m] (in the unmerged tree: the rows merge their parts). */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    /** A node tagged [tag] that holds [text]. */
    private fun row(tag: String, text: String) = hasTestTag(tag) and hasAnyDescendant(hasText(text))

    @Test fun chatListShowsUnreadAndLastMessageAndDeletesBySwipeAndSelection() {
        val b = app.otherPhone(B, "Boris")
        val c = app.otherPhone(C, "Clara")
        app.launch()
        app.node("tab.chats")
        b.chat.sendText("hello", me, null)
        b.chat.sendText("are you there?", me, null)
        c.chat.sendText("lunch at one", me, null)
        app.until("two chats listed") { count(hasTestTag("chat.row")) == 2 }
        app.until("unread counts") {
            count(row("chat.unread", "2")) == 1 && count(row("chat.unread", "1")) == 1
        }
        assertEquals(1, count(hasTestTag("chat.preview") and hasText("are you there?")))
        assertEquals(1, count(hasTestTag("chat.preview") and hasText("lunch at one")))
        assertEquals(1, count(row("tab.chats.badge", "2")))
        app.screenshot("tab-chats")

        val bFeed = b.feed(me)
        val cFeed = c.feed(me)
        app.until("the peers have their messages") { bFeed().size == 2 && cFeed().size == 1 }
        compose.onNode(row("chat.row", "Boris"), useUnmergedTree = true).performTouchInput { swipeLeft() }
        app.node("chats.deleteConfirm").performClick()
        app.until("Boris's chat gone here and there") { count(hasTestTag("chat.row")) == 1 && bFeed().isEmpty() }

        app.node("tabs.edit").performClick()
        app.node("chat.select").performClick()
        app.node("tabs.deleteSelected").performClick()
        app.node("chats.deleteConfirm").performClick()
        app.node("chats.empty")
        app.until("Clara's chat gone there") { cFeed().isEmpty() }
    }

    private companion object {
        const val ME = "+79990004001"
        const val B = "+79990004002"
        const val C = "+79990004003"
    }
}

/*
 * updateInfo is checked with 0.8.28 as the running version. A min_version of 0.9 is above it, so
 * the update is required, and lang "en" picks whats_new_en. A latest_version equal to the running
 * one gives null. A min of 0.8 with a latest of 0.8.30 gives an optional update with a 12-hour
 * reminder. Without update_url the result is null, even when min_version is 9.0.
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
class UpdateInfoTest {

    private fun info(conf: String, lang: String = "ru") = CoreAccount.updateInfo(JSONObject(conf), "0.8.28", lang)

    @Test
    fun versionsCompareByNumberAndDecideTheWindow() {
        val required = info("""{"update_url":"https://u","min_version":"0.9","latest_version":"1.0","whats_new":"н","whats_new_en":"n"}""", "en")!!
        assertEquals(true, required.required)
        assertEquals("1.0", required.latestVersion)
        assertEquals("n", required.whatsNew)
        // 0.8.28 is newer than 0.8.3 part by part, though not as text.
        assertNull(info("""{"update_url":"https://u","min_version":"0.8.3","latest_version":"0.8.28"}"""))
        val optional = info("""{"update_url":"https://u","min_version":"0.8","latest_version":"0.8.30","update_remind_hours":12}""")!!
        assertEquals(false, optional.required)
        assertEquals(12, optional.remindHours)
        assertNull("no link, no window", info("""{"min_version":"9.0"}"""))
    }
}

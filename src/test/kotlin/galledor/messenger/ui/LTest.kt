package galledor.messenger.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LTest {
    @After fun restoreDefault() { L.language = AppLanguage.RU }

    /** Both tables hold the same keys, and each pair the same format placeholders in the same order. */
    @Test fun tablesMatch() {
        assertEquals(L.en.keys, L.ru.keys)
        val placeholder = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z@%]""")
        fun marks(s: String) = placeholder.findAll(s).map { it.value }.toList()
        for ((key, text) in L.en) assertEquals(key, marks(text), marks(L.ru.getValue(key)))
    }

    /** Setting the language switches the table `t` reads and PeerRef's no-name label. */
    @Test fun languageSwitchesTextAndNoNameLabel() {
        L.language = AppLanguage.EN
        assertEquals("Settings", L.t("settings"))
        assertEquals("No name", PeerRef.noNameText)
        L.language = AppLanguage.RU
        assertEquals("Настройки", L.t("settings"))
        assertEquals("Без имени", PeerRef.noNameText)
        assertEquals("2 ч 5 мин", L.f("fail.hoursMinutes", 2, 5))
    }
}

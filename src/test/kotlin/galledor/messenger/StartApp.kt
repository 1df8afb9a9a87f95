/*
 * The start command (README): stubs/server on 127.0.0.1 and the app in Robolectric as the system starts
 * it (MessengerApp from the manifest, MainActivity from the launcher intent); the app runs for a few
 * seconds of its main looper, the window is written to target/screens/start.png, and the log is printed:
 * logcat with the app's CoreLog lines as they come, then the server's. Its name keeps it out of `mvn test`.
 */
package galledor.messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        ShadowLog.stream = System.out
        val app = AppKit(null)
        try {
            app.launch()
            app.runFor(5_000)
            println("window: ${app.screenshot("start")}")
        } finally {
            app.kit.logLines.forEach { println("server: $it") }
            app.stop()
        }
    }
}

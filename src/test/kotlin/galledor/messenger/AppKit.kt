/*
 * The harness of the job tests: stubs/server started in-process on 127.0.0.1 (one per test), the app
 * pointed at it and launched as the system launches it (MessengerApp from the manifest, MainActivity
 * from the launcher intent), a returning user's start, another phone beside the app, waiting with the
 * main looper running, and a PNG of the window.
 *
 * A test class runs with @RunWith(RobolectricTestRunner::class), @LazyApplication(LazyLoad.ON) (so
 * that MessengerApp is created after the server's address is set: the Compose rule's first wait creates
 * it) and @GraphicsMode(GraphicsMode.Mode.NATIVE); it holds `@get:Rule val compose =
 * createEmptyComposeRule()` and `private val app = AppKit(compose)` (or `AppKit(compose, ServerKit(...))`
 * for other server settings), and calls app.stop() in @After. A test then calls app.signedIn(phone) for a
 * returning user, app.launch(), and finds, clicks and types with app.node(tag) and the Compose rule.
 */
package galledor.messenger

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import galledor.messenger.core.AttachmentFiles
import galledor.messenger.core.AuthApi
import galledor.messenger.core.AndroidCallSounds
import galledor.messenger.core.Avatars
import galledor.messenger.core.ChatStore
import galledor.messenger.core.CoreCall
import galledor.messenger.core.CoreCallHistory
import galledor.messenger.core.CoreChat
import galledor.messenger.core.HttpAttachmentNet
import galledor.messenger.core.HttpAvatarNet
import galledor.messenger.core.HttpInboxApi
import galledor.messenger.core.MessageNotifier
import galledor.messenger.core.Names
import galledor.messenger.core.PassStore
import galledor.messenger.core.ServerClock
import galledor.messenger.core.Signaling
import galledor.messenger.core.WebRtcMedia
import galledor.messenger.ui.Message
import galledor.server.ServerKit
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock 20 ms on for every pass (about 4 times the wall clock), until [cond] holds; fails after [ms] of wall time. */
fun idleUntil(what: String, ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting: $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

class AppKit(
    /** Finds, clicks and types; null where nothing is looked for on the screen. */
    val compose: ComposeTestRule?,
    val kit: ServerKit = ServerKit(),
) {
    private val phones = ArrayList<OtherPhone>()
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    init {
        // CoreConfig reads it on each use; MessengerApp does not exist yet (LazyApplication).
        System.setProperty("galledor.signaling", "ws://127.0.0.1:${kit.port}/ws")
        // FileProvider keeps the folders of the first app it served for good; each test's app has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** MessengerApp, created from the manifest on the first use (the Compose rule's first wait does it). */
    val app: MessengerApp get() = RuntimeEnvironment.getApplication() as MessengerApp

    private var processLifecycle = false

    /** Starts MainActivity from the launcher intent (or [intent]). */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityScenario<MainActivity> {
        // The system starts ProcessLifecycleOwner (the manifest's androidx-startup provider) before any activity; Robolectric does not.
        if (!processLifecycle) {
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
            processLifecycle = true
        }
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    /**
     * The process dies and starts again with the same files: the activity goes, the old core's socket is
     * dropped, MessengerApp builds its core anew (onCreate on the same object; the old core's objects
     * linger unconnected) and the launcher starts MainActivity.
     */
    fun restart(): ActivityScenario<MainActivity> {
        scenario?.close()
        app.dropConnectionForCheck()
        app.onCreate()
        return launch()
    }

    /**
     * Before [launch], makes this a returning user's start: [phone] registered on the server with the
     * profile [name], its pass saved as the app saves it, the name and number known on the phone, the
     * permission prompts passed; then MessengerApp starts again over these files as in [restart] (the
     * app exists before any test code runs, so it could not find them on its first start). Returns the
     * user id.
     */
    fun signedIn(phone: String, name: String = "Anna"): String {
        val (uid, token) = named(phone, name)
        PassStore.save(app, PassStore.Pass(uid, token))
        Names(app).apply { setProfileName(uid, name); myPhone = phone }
        app.getSharedPreferences("galledor.ui.flags", Context.MODE_PRIVATE).edit()
            .putBoolean("permissions.onboardingDone", true).commit()
        app.onCreate()
        return uid
    }

    /** [phone] registered on the server with the profile [name]; returns (user id, token). */
    private fun named(phone: String, name: String): Pair<String, String> = kit.signIn(phone).also { (_, token) ->
        kit.Ws(token).apply {
            send(JSONObject().put("type", "profile.set").put("display_name", name))
            next("profile.set.ok")
            ws.close(1000, null)
        }
    }

    /** Another phone signed in as [phone] (with the profile [name] if given), online on the same server. */
    fun otherPhone(phone: String, name: String? = null): OtherPhone {
        if (name != null) named(phone, name)
        return OtherPhone(kit, app, phone).also {
            phones += it
            idleUntil("$phone online") { it.sig.userId.value == it.id }
        }
    }

    /** Waits, the main looper and Compose running (its clock, which effects' delays follow, in step), until [cond] holds. */
    fun until(what: String, ms: Long = 20_000, cond: () -> Boolean) = idleUntil(what, ms) {
        compose?.mainClock?.advanceTimeBy(20)
        cond()
    }

    /** Lets the app run for [ms] of its main looper's clock. */
    fun runFor(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        until("$ms ms passed") { SystemClock.uptimeMillis() >= end }
    }

    /** Whether a node tagged [tag] is on the screen now. */
    fun has(tag: String): Boolean = compose!!.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Waits until a node tagged [tag] is on the screen and returns it. */
    fun node(tag: String): SemanticsNodeInteraction {
        until("$tag shown") { has(tag) }
        return compose!!.onNodeWithTag(tag)
    }

    /** The sign-in code that the server "delivered" to [phone] (the next one in its log). */
    fun code(phone: String): String = kit.codeFor(phone)

    /** Writes the window as drawn to target/screens/[name].png: the activity's, or the one holding [windowOf] (a dialog's). */
    fun screenshot(name: String, windowOf: String? = null): File {
        val f = File("target/screens/$name.png").absoluteFile
        f.parentFile.mkdirs()
        val dialog = windowOf?.let { (node(it).fetchSemanticsNode().root as ViewRootForTest).view.rootView }
        scenario!!.onActivity { a ->
            val v = dialog ?: a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return f
    }

    fun stop() {
        scenario?.close()
        // ProcessLifecycleOwner, one for the whole JVM, tells the stop 700 ms after the last activity: the next test starts stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        phones.forEach { it.scope.cancel() }
        kit.stop()
        System.clearProperty("galledor.signaling")
    }
}

/**
 * Another phone in this process: signed in as [phone] on [kit]'s server, with its own Signaling,
 * CoreChat, WebRtcMedia and CoreCall built as MessengerApp builds them, on the main looper. Its
 * preferences and files stand apart from the app's under [base].
 */
class OtherPhone(kit: ServerKit, base: Context, phone: String) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val ctx: Context = object : ContextWrapper(base) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$phone.$name", mode)
        override fun getFilesDir() = File(base.filesDir, phone).also { it.mkdirs() }
    }
    val id: String
    val token: String
    val dir: File = ctx.filesDir
    /** The texts of the message notifications shown. */
    val notified = ArrayList<String>()
    val sig = Signaling(ctx, scope, "ws://127.0.0.1:${kit.port}/ws")
    val names = Names(ctx)
    /** Whether its calls may use the phone's camera. */
    var camera = false
    val media = WebRtcMedia(ctx, cameraGranted = { camera })
    val chat: CoreChat
    val call: CoreCall

    init {
        val (u, t) = kit.signIn(phone)
        id = u; token = t
        val files = AttachmentFiles(ctx, File(dir, "att"))
        val avatars = Avatars(ctx, HttpAvatarNet(kit.base) { token }, scope, files, { id }, names::touch)
        val notifier = object : MessageNotifier {
            override fun show(peer: String, title: String, text: String, quiet: Boolean) { notified += text }
            override fun chime() {}
            override fun clear(peer: String) {}
            override fun clearAll() {}
        }
        chat = CoreChat(sig, ChatStore(File(dir, "chat")), names, scope, { true }, { id },
            HttpInboxApi(AuthApi(kit.base)) { token }, notifier, files, HttpAttachmentNet(kit.base) { token }, { true }, avatars)
        call = CoreCall(sig, scope, names, media, AndroidCallSounds(ctx), CoreCallHistory(dir, names, scope),
            micGranted = { true }, myId = { sig.userId.value }, ui = null, foreground = { true }, system = null,
            recentFile = File(dir, "calls_recent.json"), serverClock = ServerClock(File(dir, "clock_offset.json")))
        media.signalingUp = { sig.userId.value != null }
        sig.onHelloOk = { chat.onHelloOk(it); call.onHelloOk(it) }
        sig.connect(token)
    }

    /** The latest list of the chat with [peer], kept up to date while the looper runs. */
    fun feed(peer: String): () -> List<Message> {
        var last = emptyList<Message>()
        scope.launch { chat.messages(peer).collect { last = it } }
        return { last }
    }
}

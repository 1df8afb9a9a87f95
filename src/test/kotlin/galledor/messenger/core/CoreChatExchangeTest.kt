package galledor.messenger.core

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageStatus
import galledor.server.ServerKit
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Two clients of the app exchange a text and a photo through stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreChatExchangeTest {
    private val kit = ServerKit()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun stop() { scope.cancel(); kit.stop() }

    /** One app: its own Signaling, ChatStore and files, built as MessengerApp builds CoreChat. */
    inner class App(phone: String) {
        val id: String
        private val token: String
        val dir = File(ctx.filesDir, phone)
        val notified = ArrayList<String>()
        val chat: CoreChat

        init {
            val (u, t) = kit.signIn(phone)
            id = u; token = t
            val base = kit.base
            val sig = Signaling(ctx, scope, "ws://127.0.0.1:${kit.port}/ws")
            val names = Names(ctx)
            val files = AttachmentFiles(ctx, File(dir, "att"))
            val avatars = Avatars(ctx, HttpAvatarNet(base) { token }, scope, files, { id }, names::touch)
            val notifier = object : MessageNotifier {
                override fun show(peer: String, title: String, text: String, quiet: Boolean) { notified += text }
                override fun chime() {}
                override fun clear(peer: String) {}
                override fun clearAll() {}
            }
            chat = CoreChat(sig, ChatStore(File(dir, "chat")), names, scope, { true }, { id },
                HttpInboxApi(AuthApi(base)) { token }, notifier, files, HttpAttachmentNet(base) { token }, { true }, avatars)
            sig.onHelloOk = { chat.onHelloOk(it) }
            sig.connect(token)
        }

        fun feed(peer: String): () -> List<Message> {
            var last = emptyList<Message>()
            scope.launch { chat.messages(peer).collect { last = it } }
            return { last }
        }
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test fun textAndPhotoGoFromOneAppToTheOther() {
        val a = App("+79990001001")
        val b = App("+79990001002")
        waitUntil("both online") { kit.server.onlineUsers().containsAll(listOf(a.id, b.id)) }
        val atA = a.feed(b.id)
        val atB = b.feed(a.id)

        a.chat.sendText("привет", b.id, null)
        waitUntil("text at B") { atB().any { it.text == "привет" } }
        waitUntil("delivered at A") { atA().single().status == MessageStatus.DELIVERED }
        assertEquals(listOf("привет"), b.notified)

        val jpeg = File(ctx.cacheDir, "pic.jpg")
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        jpeg.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        a.chat.sendAttachments(listOf(LocalFile(Uri.fromFile(jpeg).toString(), MessageKind.PHOTO)), "фото", b.id)
        waitUntil("photo at B") { atB().any { m -> m.kind == MessageKind.PHOTO && m.attachments.single().localUri != null } }
        val got = atB().single { it.kind == MessageKind.PHOTO }
        val sent = atA().single { it.kind == MessageKind.PHOTO }
        assertEquals("фото", got.text)
        assertEquals(sent.attachments.single().attachmentId, got.attachments.single().attachmentId)
        assertEquals(
            AttachmentFiles.sha256(File(Uri.parse(sent.attachments.single().localUri).path!!)),
            AttachmentFiles.sha256(File(Uri.parse(got.attachments.single().localUri).path!!)),
        )
        waitUntil("photo delivered at A") { atA().all { it.status == MessageStatus.DELIVERED } }
    }
}

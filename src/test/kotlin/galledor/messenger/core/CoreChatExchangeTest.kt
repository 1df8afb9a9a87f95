/*
 * Starts two app clients against the in-process server from ServerKit and checks delivery from one
 * to the other: first a text, then a JPEG photo with a caption. Each OtherPhone is kept in phones
 * so that the @After method can cancel its coroutine scope. Each side's feed is taken once and
 * then read again inside idleUntil conditions, which are polled until they hold. For the photo,
 * the test compares attachment ids and the SHA-256 of both local files, so the bytes must arrive
 * unchanged.
 */
package galledor.messenger.core

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import galledor.messenger.OtherPhone
import galledor.messenger.idleUntil
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.MessageStatus
import galledor.server.ServerKit
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Two clients of the app exchange a text and a photo through stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreChatExchangeTest {
    private val kit = ServerKit()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val phones = ArrayList<OtherPhone>()

    /**
     * Every phone's scope is cancelled first, and the server is stopped after that.
     */
    @After fun stop() { phones.forEach { it.scope.cancel() }; kit.stop() }

    private fun phone(number: String) = OtherPhone(kit, ctx, number).also { phones += it }

    @Test fun textAndPhotoGoFromOneAppToTheOther() {
        val a = phone("+79990001001")
        val b = phone("+79990001002")
        // Nothing is sent until the server lists both ids as online.
        idleUntil("both online") { kit.server.onlineUsers().containsAll(listOf(a.id, b.id)) }
        val atA = a.feed(b.id)
        val atB = b.feed(a.id)

        a.chat.sendText("привет", b.id, null)
        idleUntil("text at B") { atB().any { it.text == "привет" } }
        // single() holds because A's feed contains only the one text at this point.
        idleUntil("delivered at A") { atA().single().status == MessageStatus.DELIVERED }
        // B must have been notified exactly once, and with this text.
        assertEquals(listOf("привет"), b.notified)

        val jpeg = File(ctx.cacheDir, "pic.jpg")
        // A 640×480 bitmap filled with red and compressed at JPEG quality 90 gives a real image
        // file in the cache dir.
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        jpeg.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        a.chat.sendAttachments(listOf(LocalFile(Uri.fromFile(jpeg).toString(), MessageKind.PHOTO)), "фото", b.id)
        // The condition waits for B's copy to have a localUri, so the file exists on B's side
        // before it is hashed below.
        idleUntil("photo at B") { atB().any { m -> m.kind == MessageKind.PHOTO && m.attachments.single().localUri != null } }
        val got = atB().single { it.kind == MessageKind.PHOTO }
        val sent = atA().single { it.kind == MessageKind.PHOTO }
        assertEquals("фото", got.text)
        assertEquals(sent.attachments.single().attachmentId, got.attachments.single().attachmentId)
        assertEquals(
            AttachmentFiles.sha256(File(Uri.parse(sent.attachments.single().localUri).path!!)),
            AttachmentFiles.sha256(File(Uri.parse(got.attachments.single().localUri).path!!)),
        )
        // Both of A's messages, the text and the photo, must reach DELIVERED.
        idleUntil("photo delivered at A") { atA().all { it.status == MessageStatus.DELIVERED } }
    }
}

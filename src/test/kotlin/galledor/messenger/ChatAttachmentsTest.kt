/*
 * Tests chat attachments end to end, both the ones the user sends and the ones the peer (a second
 * simulated phone) sends. Each test signs in, launches the app and creates the peer. It registers
 * the fake Phone provider under four authorities, hooks the speaker listener into AudioTrack, and
 * opens the chat after the peer's greeting. For outgoing attachments, attach taps the sheet item
 * and answer intercepts the activity the app starts for a result. answer then returns a content
 * URI made by Phone.doc, which the provider resolves back to a temporary file. atPeer polls the
 * peer's copy until its files are downloaded. The companion builds the test media (JPEG, PCM, WAV
 * and MP4) from scratch, so byte-exact comparisons are possible.
 */
package galledor.messenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.media.MediaRecorder
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import galledor.messenger.ui.ContactCard
import galledor.messenger.ui.GeoPoint
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageLimits
import galledor.messenger.ui.MessageKind
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Attachments in a chat from the start, against stubs/server: what the app sends from the gallery, the camera,
 * the files, the contacts, the location and the microphone, and what it receives, downloads, shows, saves and plays.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatAttachmentsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose)
    private lateinit var me: String
    private lateinit var peer: OtherPhone
    private lateinit var atPeer: () -> List<Message>

    /** A returning user opens the chat from the list after the peer's greeting. */
    @Before fun openChat() {
        me = app.signedIn(ME)
        app.launch()
        peer = app.otherPhone(PEER, "Oleg")
        atPeer = peer.feed(me)
        // The listener is registered per test and removed in @After, so the heard counter only
        // grows during this test.
        ShadowAudioTrack.addAudioDataListener(speaker)
        // docs lives in a companion object that outlives a test, so clearing it restarts URI
        // numbering at 1 and drops files from earlier tests.
        Phone.docs.clear()
        // The same provider class answers the photo picker, the documents, the contacts and
        // MediaStore, so every URI the app resolves reaches Phone.
        listOf(Phone.MEDIA, Phone.DOCS, ContactsContract.AUTHORITY, MediaStore.AUTHORITY).forEach { Robolectric.setupContentProvider(Phone::class.java, it) }
        peer.chat.sendText("Hi", me, null)
        app.node("chat.row").performClick()
        app.node("chat.screen")
    }

    @After fun stop() {
        ShadowAudioTrack.removeAudioDataListener(speaker)
        app.app.voiceSession?.release()  // one voice session a process
        app.stop()
    }

    /** Robolectric's AudioTrack takes sound as fast as it is written: this speaker plays it in real time and counts it. */
    @Volatile private var heard = 0
    /**
     * The listener receives the track and its format with each write, and adds the bytes to heard
     * before sleeping for their playing time.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, f ->
        heard += data.size
        // The sleep assumes 2 bytes per sample: 16,000 bytes at 8,000 Hz mono give 16000 × 1000 /
        // (8000 × 1 × 2) = 1,000 ms.
        Thread.sleep(data.size * 1000L / (f.sampleRate * f.channelCount * 2))
    }

    /** Chooses [kind] in the attach sheet; the system activity it starts gets [result] (null: none started). */
    private fun attach(kind: String, action: String? = null, result: Intent? = null) {
        app.node("chat.attach").performClick()
        app.node("attach.$kind").performClick()
        // With no action given, no system activity is expected, as for the camera, whose answer is
        // given by shoot, and for location, whose prompt comes first.
        if (action != null) answer(action) { result }
    }

    /** Answers the activity the app started for a result with what [result] gives (it may write to the request). */
    private fun answer(action: String, result: (Intent) -> Intent?) {
        // peek leaves the request queued, so the nextStartedActivityForResult call below still
        // finds it.
        app.until("$action started") { started() != null }
        app.scenario!!.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            // The assertion makes sure the request answered is the one the test meant, not some
            // other activity.
            assertEquals(action, req.intent.action)
            // The result is always RESULT_OK; the intent may be null, as for the camera, which
            // writes its photo to the request's output URI.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result(req.intent))
        }
    }

    /** Answers the system's permission prompt that the app raised: all granted or all denied. */
    private fun permissions(granted: Boolean) = answer(PERMISSIONS) { req ->
        val names = req.getStringArrayExtra("${PERMISSIONS_EXTRA}_NAMES")!!
        // Permissions are granted in the shadow before the result is sent, so the app's own
        // permission check agrees with the result it receives.
        if (granted) shadowOf(app.app).grantPermissions(*names)
        val r = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The reply uses the extra names of Android's permission request, suffixed _NAMES and
        // _RESULTS, with one result per name.
        Intent().putExtra("${PERMISSIONS_EXTRA}_NAMES", names).putExtra("${PERMISSIONS_EXTRA}_RESULTS", IntArray(names.size) { r })
    }

    private fun started(): Intent? {
        var i: Intent? = null
        // onActivity runs on the main thread, so the intent is passed out through a local
        // variable.
        app.scenario!!.onActivity { i = shadowOf(it).peekNextStartedActivityForResult()?.intent }
        return i
    }

    /** The peer's copy of its only message of [kind], once its files are on the peer's phone. */
    private fun atPeer(kind: MessageKind): Message {
        // A message only counts once every attachment has a localUri, meaning the peer has
        // downloaded it.
        app.until("$kind at the peer") { atPeer().any { it.kind == kind && it.attachments.all { a -> a.localUri != null } } }
        // single fails if more than one message of this kind arrived, which is why cameraPhoto
        // counts its second photo by other means.
        return atPeer().single { it.kind == kind }
    }

    /**
     * Works only for a message with exactly one attachment, stored as a file URI.
     */
    private fun bytes(m: Message) = File(Uri.parse(m.attachments.single().localUri).path!!).readBytes()

    @Test fun photoAndVideoFromTheGalleryWithACaption() {
        // 1,500 ms of tone is 12,000 samples, or 24,000 bytes, inside the MP4.
        val video = mp4(pcm(1500))
        // An image or video type gives the URI the photo picker's authority.
        attach("system_picker", MediaStore.ACTION_PICK_IMAGES, Intent().setData(Phone.doc("beach.jpg", "image/jpeg", jpeg())))
        // The caption field is matched inside the pick sheet by its set-text action.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("pick.sheet"))).performTextInput("The sea")
        app.node("pick.send").performClick()
        attach("system_picker", MediaStore.ACTION_PICK_IMAGES, Intent().setData(Phone.doc("waves.mp4", "video/mp4", video)))
        app.node("pick.send").performClick()

        val photo = atPeer(MessageKind.PHOTO)
        assertEquals("The sea", photo.text)
        // The width matches the 320-pixel JPEG.
        assertEquals(320, photo.attachments.single().pixelWidth)
        // The video arrives byte for byte as sent.
        assertArrayEquals(video, bytes(atPeer(MessageKind.VIDEO)))
        // Both tiles must reach the "ready" state.
        app.until("both shown") { compose.onAllNodes(hasTestTag("msg.attachment") and hasStateDescription("ready")).fetchSemanticsNodes().size == 2 }
        app.screenshot("chat-gallery")
    }

    @Test fun cameraPhoto() {
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        shoot(jpeg())
        assertEquals(320, atPeer(MessageKind.PHOTO).attachments.single().pixelWidth)
        // A shot held upright: the camera writes the pixels sideways and an EXIF orientation of 90°.
        val upright = File.createTempFile("shot", ".jpg").apply { writeBytes(jpeg()) }
        ExifInterface(upright.path).apply {
            // Only the EXIF tag changes; the pixels stay 320×240.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        shoot(upright.readBytes())
        app.until("the upright photo at the peer") { atPeer().count { it.kind == MessageKind.PHOTO } == 2 }
        val a = atPeer().last { it.kind == MessageKind.PHOTO }.attachments.single()
        // The peer sees the size with the orientation applied: 240 wide and 320 high.
        assertEquals(240 to 320, a.pixelWidth to a.pixelHeight)
    }

    /** Takes a photo with the camera app, which writes [shot]. */
    private fun shoot(shot: ByteArray) {
        attach("camera")
        answer(MediaStore.ACTION_IMAGE_CAPTURE) { req ->
            val out = IntentCompat.getParcelableExtra(req, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.app.contentResolver.openOutputStream(out)!!.use { it.write(shot) }
            null
        }
    }

    @Test fun fileFromTheDocuments() {
        // Sent as a file, the text must arrive byte for byte under its picked name.
        val text = "Shopping: bread, milk\n".toByteArray()
        attach("file", Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Phone.doc("list.txt", "text/plain", text)))
        val got = atPeer(MessageKind.FILE)
        assertEquals("list.txt", got.attachments.single().fileName)
        assertArrayEquals(text, bytes(got))
        app.until("the file shown") { compose.onAllNodesWithText("list.txt").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun contactFromThePhoneBook() {
        // Contact id "7" maps to a name and a formatted number; the pick URI ends in that id.
        Phone.contacts["7"] = "Boris Ivanov" to "+7 (999) 123-45-67"
        attach("contact", Intent.ACTION_PICK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        app.until("the contact at the peer") { atPeer().any { it.kind == MessageKind.CONTACT } }
        // The card carries the number with its spaces, brackets and dashes removed.
        assertEquals(ContactCard("Boris Ivanov", "+79991234567"), atPeer().single { it.kind == MessageKind.CONTACT }.contact)
    }

    @Test fun locationAfterThePermissionDeniedOnce() {
        attach("location")
        // A denial opens a dialog that explains it instead of asking for a location.
        permissions(granted = false)
        app.node("loc.dialog")
        assertEquals(L.t("location.denied"), app.node("loc.body").text())
        app.node("loc.cancel").performClick()
        attach("location")
        permissions(granted = true)
        val gps = app.app.getSystemService(LocationManager::class.java)
        // The fix is only simulated once the app has registered for GPS updates; a fix sent
        // earlier would reach no one.
        app.until("asked for a fix") { shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.9386; longitude = 30.3141; accuracy = 8f; time = System.currentTimeMillis()
        })
        app.until("the place at the peer") { atPeer().any { it.kind == MessageKind.LOCATION } }
        // The location arrives with the coordinates that were simulated.
        assertEquals(GeoPoint(59.9386, 30.3141), atPeer().single { it.kind == MessageKind.LOCATION }.location)
    }

    @Test fun receivedPhotoAndVideoDownloadedOpenedSavedAndPlayed() {
        // The files are written to the peer's directory, from which the peer sends them as file
        // URIs.
        val photo = File(peer.dir, "sunset.jpg").apply { writeBytes(jpeg()) }
        val sound = pcm(3000)
        val video = File(peer.dir, "waves.mp4").apply { writeBytes(mp4(sound)) }
        peer.chat.sendAttachments(listOf(LocalFile(Uri.fromFile(photo).toString(), MessageKind.PHOTO)), "Sunset", me)
        // Waiting for the photo tile first means the only "notLoaded" tile afterward is the
        // video's.
        app.until("the photo here") { app.has("msg.attachment") }
        peer.chat.sendAttachments(listOf(LocalFile(Uri.fromFile(video).toString(), MessageKind.VIDEO)), null, me)
        // A photo comes by itself; a video off Wi-Fi waits for a tap.
        val id = tile("notLoaded").fetchSemanticsNode().id
        val videoTile = compose.onNode(SemanticsMatcher("the video's tile") { it.id == id })
        videoTile.performClick()
        app.until("the video downloaded") { videoTile.state() == "ready" }
        videoTile.performClick()
        app.node("video.viewer")
        // 3,000 ms of sound shows as 0:03 on both sides of the time label.
        app.until("the video played to its end") { app.node("viewer.video.time").text() == "0:03 / 0:03" }
        // Each PCM byte of the first play must have been written to the AudioTrack.
        assertEquals("all its sound reached the speaker", sound.size, heard)
        app.screenshot("viewer-video", "viewer.root")
        app.node("viewer.video.speed").performClick()
        // The speed label is read from the button's state description.
        assertEquals("1,5×", app.node("viewer.video.speed").state())
        app.node("viewer.video.play").performClick()
        // At 1.5× speed the second play writes about 1/1.5 of the bytes, so the total nears 1 +
        // 0.67 = 1.67 times the sound. More than 1.6 shows it restarted; under 1.75 shows it did
        // not play at normal speed.
        app.until("played again") { heard > sound.size * 1.6 }
        app.runFor(500)
        assertTrue("again from the start, 1.5 times as fast: $heard", heard < sound.size * 1.75)

        app.node("viewer.pager").performTouchInput { swipeRight() }
        // Swiping right goes back to the photo, the first of two pages.
        app.until("the photo's page") { app.node("viewer.root").state() == "page=1/2" }
        app.node("viewer.more").performClick()
        app.node("viewer.save").performClick()
        app.until("saved") { app.has("viewer.toast") }
        assertEquals(L.t("media.savedAndroid"), app.node("viewer.toast").text())
        // The save is the single entry that Phone.insert added under the MediaStore authority.
        val saved = Phone.docs.entries.single { it.key.authority == MediaStore.AUTHORITY }.value.first
        assertEquals("Pictures", saved.parentFile!!.name)
        // Thumbnails are excluded, so the downloaded photo is compared with the saved one.
        val got = File(app.app.filesDir, "core/att").listFiles { f -> f.name.endsWith(".jpg") && !f.name.contains("thumb") }!!.single()
        assertArrayEquals(got.readBytes(), saved.readBytes())
        app.screenshot("viewer-photo", "viewer.root")
    }

    /**
     * The shadow replaces MediaRecorder, so the recording has real content.
     */
    @Test @Config(shadows = [Microphone::class])
    fun voiceRecordedSentAndPlayedWithSpeedAndTheVoiceBar() {
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.node("chat.mic").performClick()
        app.node("voice.locked")
        // The clock is read directly, because the recording length is measured in wall time.
        val t0 = System.currentTimeMillis()
        app.until("over two seconds recorded") { System.currentTimeMillis() - t0 > 2500 }
        app.node("voice.locked.send").performClick()
        app.node("voice.preview.send").performClick()
        val got = atPeer(MessageKind.VOICE)
        // The peer gets exactly the WAV that Microphone wrote.
        assertArrayEquals(Microphone.sound, bytes(got))
        // 2.5 seconds recorded leaves a margin over the 2.4 seconds required.
        assertTrue("${got.attachments.single().durationSec}", got.attachments.single().durationSec!! > 2.4)

        app.node("msg.voice.play").performClick()
        app.node("voice.bar")
        app.node("voice.bar.rate").performClick()
        assertEquals("1.5×", app.node("voice.bar.rate").state())
        // The rate chip and the player agree on 1.5.
        assertEquals(1.5f, app.app.voiceSession!!.player.playbackParameters.speed)
        app.screenshot("chat-voice")
        app.node("voice.bar.toggle").performClick()
        // The pause is checked in the core's playback state, not only on screen.
        app.until("paused") { app.app.core.voice!!.playback.value?.isPlaying == false }
        app.node("voice.bar.close").performClick()
        app.until("the bar gone") { !app.has("voice.bar") }
    }

    /** VoiceRecorder instrumented reads the looper's clock, so the limit's ten minutes pass at once. */
    @Test @Config(shadows = [Microphone::class], instrumentedPackages = ["galledor.messenger.ui.screens.VoiceRecorder"])
    fun aRecordingStopsAtTheVoiceLimitAndCanBeSent() {
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.node("chat.mic").performClick()
        app.node("voice.locked")
        // The limit is read from MessageLimits, so the test follows any change to it.
        val limit = MessageLimits().voiceSeconds
        // Advancing the main looper by the limit in seconds triggers the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(limit.toLong()))
        app.until("stopped into the preview") { app.has("voice.preview") }
        // limit / 60 turns the seconds into whole minutes for the toast.
        assertEquals(L.f("limit.voiceStopped", limit / 60), ShadowToast.getTextOfLatestToast())
        app.node("voice.preview.send").performClick()
        // The recording is at least as long as the limit.
        assertTrue(atPeer(MessageKind.VOICE).attachments.single().durationSec!! >= limit)
    }

    /** Robolectric's MediaRecorder writes nothing: this one leaves a tone in its output file, as long as it ran, as a microphone would. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * The start time is in wall-clock milliseconds.
         */
        private var from = 0L

        @Implementation override fun start() {
            super.start()
            from = System.currentTimeMillis()
        }

        @Implementation override fun stop() {
            super.stop()
            // The tone lasts as long as the recording ran: 2,600 ms makes 20,800 samples, 41,600
            // bytes of PCM and a WAV of 41,644 bytes.
            sound = wav(pcm((System.currentTimeMillis() - from).toInt()))
            File(outputPath).writeBytes(sound)
        }

        companion object {
            /**
             * Kept in the companion so the test can compare it with what the peer receives.
             */
            var sound = ByteArray(0)
        }
    }

    /** The tile of a media message in the state [key]. */
    private fun tile(key: String): SemanticsNodeInteraction {
        // Tiles are matched by tag and state description, with one tile expected per state.
        val m = hasTestTag("msg.attachment") and hasStateDescription(key)
        app.until("a tile $key") { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(m)
    }

    /**
     * Returns null when the node has no state description.
     */
    private fun SemanticsNodeInteraction.state() = fetchSemanticsNode().config.getOrElseNullable(SemanticsProperties.StateDescription) { null }
    /**
     * Joins the node's text parts, separated by commas.
     */
    private fun SemanticsNodeInteraction.text() = fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * The phone's documents, media and contacts as their providers hand them to the app after a pick: a name, a type
     * and the bytes of a file the test made; a contact's name and number.
     */
    class Phone : ContentProvider() {
        override fun onCreate() = true
        // Returns null for a URI that Phone does not know.
        override fun getType(uri: Uri) = docs[uri]?.second
        // getValue throws for unknown URIs, so a stray open fails at once.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(docs.getValue(uri).first, ParcelFileDescriptor.parseMode(mode))
        // The branch depends on the URI: the phone-number table, other contacts queries, and
        // everything else, which is a document.
        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
            val c = MatrixCursor(cols)
            when {
                // A phone-number lookup takes the contact id from the first selection argument and
                // returns the number.
                uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI -> contacts[args!![0]]?.let { c.addRow(arrayOf(it.second)) }
                uri.authority == ContactsContract.AUTHORITY ->
                    contacts[uri.lastPathSegment]?.let { c.addRow(arrayOf(uri.lastPathSegment, it.first)) }
                else -> docs[uri]?.let { (f, _) -> c.addRow(cols!!.map { if (it == OpenableColumns.SIZE) f.length() else f.name }) }
            }
            return c
        }
        /** A file saved to the shared collections: under its relative path, by its name. */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The file lands under the temporary root, in the relative path given, with
            // directories made as needed.
            val dir = File(root, values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).apply { mkdirs() }
            val f = File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            // The new URI's number is docs.size + 1, counted across doc() and insert().
            return Uri.withAppendedPath(uri, "${docs.size + 1}").also { docs[it] = f to values.getAsString(MediaStore.MediaColumns.MIME_TYPE) }
        }
        // Updates and deletes change nothing.
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0

        companion object {
            const val MEDIA = "com.android.providers.media.photopicker"
            const val DOCS = "com.android.providers.downloads.documents"
            /**
             * Each URI maps to its file and MIME type, shared by doc(), insert() and the
             * provider's reads.
             */
            val docs = HashMap<Uri, Pair<File, String>>()
            /**
             * Each contact id maps to a name and a phone number.
             */
            val contacts = HashMap<String, Pair<String, String>>()
            /**
             * Every file lives under a "phone" folder in the JVM's temp directory.
             */
            private val root get() = File(System.getProperty("java.io.tmpdir"), "phone")

            /** A picked file [name] of [type] holding [bytes]. */
            fun doc(name: String, type: String, bytes: ByteArray): Uri {
                val f = File(root.apply { mkdirs() }, name).apply { writeBytes(bytes) }
                // Images and videos get the photo-picker authority; anything else gets the
                // documents one.
                val auth = if (type.startsWith("image") || type.startsWith("video")) MEDIA else DOCS
                // The URI number follows the map's size, so the first picked document is
                // /document/1 after the clear in @Before.
                return Uri.parse("content://$auth/document/${docs.size + 1}").also { docs[it] = f to type }
            }
        }
    }

    private companion object {
        const val ME = "+79990007001"
        const val PEER = "+79990007002"
        /**
         * RATE is the sample rate used by pcm, wav and mp4.
         */
        const val RATE = 8000
        /**
         * These are the action and extra prefix of Android's permission request activity.
         */
        const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSIONS_EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"

        /** A 320×240 JPEG drawn here: a sun over the sea. */
        fun jpeg(): ByteArray {
            // The image is 320×240, a size the photo tests check after sending.
            val b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
            Canvas(b).apply {
                drawColor(Color.rgb(120, 190, 240))
                drawCircle(160f, 110f, 50f, Paint().apply { color = Color.rgb(255, 200, 0) })
                drawRect(0f, 140f, 320f, 240f, Paint().apply { color = Color.rgb(20, 70, 160) })
            }
            // Compressed as JPEG at quality 90.
            return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }

        /** [ms] of an 8 kHz 16-bit mono tone, little-endian. */
        fun pcm(ms: Int): ByteArray {
            // 1,500 ms gives 8000 × 1500 / 1000 = 12,000 samples, which take 24,000 bytes.
            val n = RATE * ms / 1000
            val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            // The tone is a sine with amplitude 8,000, one step of 1/4 radian per sample.
            for (i in 0 until n) b.putShort((Math.sin(i / 4.0) * 8000).toInt().toShort())
            return b.array()
        }

        /** [pcm] in a WAV file. */
        fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

        /**
         * [pcm] as the one track ('sowt') of a small MP4. Nothing here encodes pictures (no encoder under Robolectric,
         * none on the machine), so this MP4 holds sound alone.
         */
        fun mp4(pcm: ByteArray): ByteArray {
            // box writes a placeholder size of 0 and its type, then its parts: an Int as 4 bytes,
            // a String as its bytes, anything else as a ByteArray.
            fun box(type: String, vararg parts: Any): ByteArray {
                val out = ByteArrayOutputStream()
                DataOutputStream(out).run {
                    writeInt(0); writeBytes(type)
                    parts.forEach { p -> when (p) { is Int -> writeInt(p); is String -> writeBytes(p); else -> write(p as ByteArray) } }
                }
                // The size at offset 0 is then patched with the box's full length, header
                // included.
                return ByteBuffer.wrap(out.toByteArray()).putInt(0, out.size()).array()
            }
            // Each 16-bit sample is one MP4 sample, so 3,000 ms gives n = 24,000 and a duration of
            // n / RATE = 3 s.
            val n = pcm.size / 2
            // The same matrix is written into mvhd and tkhd.
            val matrix = arrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            // at is the file offset of the sound data, written into stco.
            fun moov(at: Int) = box("moov",
                box("mvhd", 0, 0, 0, RATE, n, 0x10000, 0x01000000, 0, 0, *matrix, 0, 0, 0, 0, 0, 0, 2),
                box("trak",
                    box("tkhd", 7, 0, 0, 1, 0, n, 0, 0, 0, 0x01000000, *matrix, 0, 0),
                    box("mdia",
                        box("mdhd", 0, 0, 0, RATE, n, 0x55c40000),
                        box("hdlr", 0, 0, "soun", 0, 0, 0, ByteArray(1)),
                        box("minf",
                            box("smhd", 0, 0),
                            box("dinf", box("dref", 0, 1, box("url ", 1))),
                            box("stbl",
                                box("stsd", 0, 1, box("sowt", 0, 1, 0, 0, (1 shl 16) or 16, 0, RATE shl 16)),
                                box("stts", 0, 1, n, 1),
                                box("stsc", 0, 1, 1, n, 1),
                                box("stsz", 0, 2, n),
                                box("stco", 0, 1, at))))))
            // ftyp comes first in the file, before moov.
            val ftyp = box("ftyp", "isom", 0x200, "isommp41")
            // moov's size does not depend on at, so moov(0) measures it. The data begins after
            // ftyp, moov and the 8-byte header of mdat.
            return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", pcm)
        }
    }
}

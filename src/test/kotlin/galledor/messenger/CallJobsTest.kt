/*
 * Drives the app's call features end to end under Robolectric, with the signed-in user on one side
 * and a second simulated phone (bob) on the other, both connected to the test server from AppKit.
 * The @Before step signs in, grants the microphone, camera and notification permissions, creates
 * the other phone, launches the app and waits until the server counts the user as online. The
 * helpers build on each other: openChatWithBob feeds talkToBob and videoCallBob, and bobCalls
 * returns the call id. ringing uses that id to find the call's notification, tap fires one of its
 * PendingIntents, and ended checks how the call finished on both sides. Each wait is an app.until
 * predicate with a label, so the predicates must tolerate null and not-yet-present nodes.
 */
package galledor.messenger

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.util.Range
import android.provider.ContactsContract
import android.util.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.ContactCard
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.VideoOffer
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The call jobs from the start against stubs/server, the app's user with Boris on another phone: calls
 * out and in, video and its mid-call request, the incoming call's notification (decline, answer after a
 * push, reply with a text), the in-call controls and the peer card.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class CallJobsTest {
    /**
     * The empty rule starts no activity itself; app.launch starts it, and the rule only gives
     * access to whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppKit(compose)
    private lateinit var me: String
    private lateinit var bob: OtherPhone
    /**
     * This is a getter, not a stored value, so each read sees the call the app holds at that
     * moment, including null once the call has been cleared.
     */
    private val call get() = app.app.callCore.current
    private val nm get() = app.app.getSystemService(NotificationManager::class.java)

    @Before fun start() {
        // Signing in must come before launch, so the app opens straight into the chat list rather
        // than the sign-in flow.
        me = app.signedIn(ME)
        shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        bob = app.otherPhone(BOB, "Boris")
        app.launch()
        // Waiting for the server to list the user online means calls in the tests reach the app
        // over its live connection; answeredFromAPushWhileInTheBackground undoes this on purpose.
        app.until("online") { me in app.kit.server.onlineUsers() }
    }

    @After fun stop() = app.stop()

    /**
     * Counts matching nodes instead of asserting one exists, so it returns false rather than
     * failing and can sit inside until predicates.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Boris writes first, so his chat stands in the list; the user opens it. */
    private fun openChatWithBob() {
        // Sending the message first puts a single chat in the list, which makes the plain
        // "chat.row" tag unambiguous.
        bob.chat.sendText("hi", me, null)
        app.node("chat.row").performClick()
        // Looking up the title checks that the chat screen has opened before the caller goes on.
        app.node("chat.title")
    }

    /** The user calls Boris from the chat and he answers. */
    private fun talkToBob() {
        openChatWithBob()
        app.node("chat.call").performClick()
        // bob may only accept once his side is ringing, so the test waits for INCOMING before
        // calling accept.
        app.until("ringing at Boris") { bob.call.current?.phase == CallPhase.INCOMING }
        bob.call.accept()
        // Both phases are checked because each phone updates its own state independently.
        app.until("talking") { call?.phase == CallPhase.ACTIVE && bob.call.current?.phase == CallPhase.ACTIVE }
    }

    /** Boris calls the user; the call id. */
    private fun bobCalls(): String {
        bob.call.start(me, MediaType.AUDIO)
        app.until("ringing here") { call?.phase == CallPhase.INCOMING }
        // callNow is the other phone's record of the call, with id, state and reason; ended reads
        // the same record.
        return bob.call.callNow!!.id
    }

    /** The user leaves the app for the home screen. */
    private fun toBackground() {
        // CREATED is the lifecycle state of a stopped activity, which is how the app looks after
        // the user goes to the home screen; appVisible is what the app itself flips.
        app.scenario!!.moveToState(Lifecycle.State.CREATED)
        app.until("app hidden") { !app.app.appVisible }
    }

    /** The incoming call's notification as the system shows it; the ring service is run as Android runs it. */
    private fun ringing(callId: String): Notification {
        // nextStartedService hands over the intent the app used to start IncomingRingService, and
        // the shadow never runs services by itself. The service is therefore built, created and
        // sent one start command. If no service start is pending, the step is skipped.
        shadowOf(app.app).nextStartedService?.let { Robolectric.buildService(IncomingRingService::class.java, it).create().startCommand(0, 1) }
        // isIncomingOf matches on the call id, so a leftover notification from another call does
        // not count.
        app.until("the call's notification") { nm.activeNotifications.any { CallNotifier.isIncomingOf(it, callId) } }
        return nm.activeNotifications.first { CallNotifier.isIncomingOf(it, callId) }.notification
    }

    /** Fires [pi] as the notification's button does; the activity it starts, if any. */
    private fun tap(pi: PendingIntent): Intent? {
        pi.send()
        // Sending the PendingIntent only queues work, so 200 ms of run time lets the app handle it
        // before the started activity is read.
        app.runFor(200)
        // This is null when the intent went to a broadcast or a service rather than to an
        // activity.
        return shadowOf(app.app).nextStartedActivity
    }

    private fun ended(reason: String) = app.until("ended as $reason") {
        // The local phase may be ENDED or already cleared to null, depending on how quickly the
        // app drops the call, so both count as ended.
        bob.call.callNow?.state == "ended" && call?.phase.let { it == null || it == CallPhase.ENDED }
    }.also { assertEquals(reason, bob.call.callNow?.reason) }

    @Test fun outgoingAudioCallAndItsEnd() {
        talkToBob()
        val id = bob.call.callNow!!.id
        app.runFor(1_000)
        // One second after answering, the timer must have moved off its initial "0:00".
        app.until("the call's clock runs") { !shows("0:00") }
        app.screenshot("call-active")
        app.node("call.end").performClick()
        ended("completed")
        app.until("call screen gone") { !app.has("call.end") }
        // The server log records the end of each call as "call <id> ended <reason>".
        assertTrue(app.kit.logLines.any { it.startsWith("call $id ended completed") })
    }

    /** The phone's cameras, front and back. */
    private fun addCameras() {
        val cameras = shadowOf(app.app.getSystemService(CameraManager::class.java))
        // Two cameras are added, id "0" on the back and id "1" on the front, so the app has a
        // camera in each direction to choose from.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
                // Each camera gets a 15–30 fps range and a 1280×720 PRIVATE output size, so the
                // app finds a frame rate and a stream size to open it with.
                shadowOf(it).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
                shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(1280, 720)).build())
            })
        }
    }

    /** The user makes a video call to Boris from the chat, and he answers. */
    private fun videoCallBob() {
        openChatWithBob()
        app.node("chat.more").performClick()
        app.node("chat.more.video").performClick()
        // Wrapping the test in let and comparing with true treats a missing call as not yet
        // ringing, instead of throwing.
        app.until("video call at Boris") { bob.call.current?.let { it.phase == CallPhase.INCOMING && it.mediaType == MediaType.VIDEO } == true }
        bob.call.accept()
    }

    @Test fun videoCallWithMidCallVideoRequest() {
        addCameras()
        videoCallBob()
        // bob's peerCameraOn confirms the user's camera state reached the other phone, not only
        // that the camera is open locally.
        app.until("Boris sees the camera") { call?.phase == CallPhase.ACTIVE && call?.cameraOn == true && bob.call.current?.peerCameraOn == true }
        // Looking up the flip button checks that it is on screen during a video call.
        app.node("call.flipCamera")
        app.runFor(500)
        app.screenshot("call-video")
        app.node("call.end").performClick()
        ended("completed")
        app.until("call screen gone") { !app.has("call.end") }

        // An audio call: Boris asks for video, the user declines; then the user asks and Boris agrees.
        app.node("chat.call").performClick()
        app.until("ringing at Boris") { bob.call.current?.phase == CallPhase.INCOMING }
        bob.call.accept()
        app.until("talking") { call?.phase == CallPhase.ACTIVE && bob.call.current?.phase == CallPhase.ACTIVE }
        app.node("call.speaker").performClick()
        // Combining the text with a click action picks the clickable speaker entry in the output
        // menu, not some other node with the same label.
        compose.onNode(hasText(L.t("call.output.speaker")) and hasClickAction()).performClick()
        app.until("speaker on") { call?.speakerOn == true }
        bob.call.requestVideo()
        app.node("call.videoOffer")
        app.screenshot("call-video-offer")
        app.node("call.videoOffer.decline").performClick()
        // The offer is checked as cleared on bob's side and as gone from the user's screen.
        app.until("Boris told no") { bob.call.current?.videoOffer == null && !app.has("call.videoOffer") }
        // Declining the offer leaves the call as audio.
        assertEquals(MediaType.AUDIO, call?.mediaType)
        app.node("call.requestVideo").performClick()
        app.until("offer at Boris") { bob.call.current?.videoOffer == VideoOffer.INCOMING }
        bob.call.answerVideo(true)
        // Video turned on in the call: each side tells the other its camera (Boris has none).
        app.until("video at both") {
            // bob has no camera here, so the user's peerCameraOn stays false while bob's is true.
            listOf(call, bob.call.current).all { it?.mediaType == MediaType.VIDEO } && bob.call.current?.peerCameraOn == true && call?.peerCameraOn == false
        }
        app.node("call.camera")
        // Boris goes back to voice: the speaker that the user picked stays on.
        bob.call.switchToAudio()
        app.until("voice again") { call?.mediaType == MediaType.AUDIO }
        // Switching back to audio must not reset the output the user picked earlier.
        assertTrue(call!!.speakerOn)
        app.node("call.end").performClick()
        ended("completed")
    }

    @Test fun peerCameraTurnedOffAndOnInAVideoCall() {
        addCameras()
        // The camera is set before the call starts, so bob's side sends video from the start.
        bob.camera = true
        videoCallBob()
        app.until("Boris's camera here") { call?.phase == CallPhase.ACTIVE && call?.peerCameraOn == true }
        // The "camera off" plate must be absent while the peer's camera runs, or the later checks
        // would prove nothing.
        assertFalse(app.has("call.peerCameraOff"))
        bob.call.setCamera(false)
        app.until("the plate") { app.has("call.peerCameraOff") }
        app.screenshot("call-peer-camera-off")
        bob.call.setCamera(true)
        app.until("the plate gone") { call?.peerCameraOn == true && !app.has("call.peerCameraOff") }
    }

    @Test fun aCameraTakenByTheSystemIsPausedAndRunsAgainOnReturn() {
        addCameras()
        bob.camera = true
        videoCallBob()
        app.until("both cameras on") { call?.cameraOn == true && call?.peerCameraOn == true && bob.call.current?.peerCameraOn == true }
        // The system takes the camera opened last: the user's, opened once Boris answered.
        val system = shadowOf(app.app.getSystemService(CameraManager::class.java))
        system.triggerDisconnect()
        // The pause must show on both sides: locally as cameraPaused, and at bob as
        // peerCameraPaused.
        app.until("the user's camera paused at both") { call?.cameraPaused == true && bob.call.current?.peerCameraPaused == true }
        // Going to the background and resuming is the return that restarts the paused camera.
        toBackground()
        app.scenario!!.moveToState(Lifecycle.State.RESUMED)
        app.until("the camera runs again") {
            call?.cameraOn == true && call?.cameraPaused == false && bob.call.current?.peerCameraOn == true
        }
        // Boris flips to his other camera, which now opens last, and the system takes it.
        bob.call.switchCamera()
        // Waiting for the back camera ensures it is the one opened last before the disconnect is
        // triggered.
        app.until("Boris's back camera") { bob.call.current?.frontCamera == false }
        system.triggerDisconnect()
        app.until("Boris's camera paused here") { call?.peerCameraPaused == true && app.has("call.peerCameraPaused") }
    }

    @Test fun incomingCallAnsweredInTheApp() {
        val id = bobCalls()
        // The accept button appears on the in-app incoming call screen.
        app.node("call.accept")
        app.runFor(500)
        app.screenshot("call-incoming")
        // On screen the call rings on the channel that shows no pop-up over the app.
        assertEquals(CallNotifier.CHANNEL_INCOMING_OPEN, ringing(id).channelId)
        app.node("call.accept").performClick()
        app.until("talking") { call?.phase == CallPhase.ACTIVE && bob.call.current?.phase == CallPhase.ACTIVE }
        // Answering must clear the incoming call's notification.
        assertTrue(nm.activeNotifications.none { CallNotifier.isIncomingOf(it, id) })
        bob.call.end()
        ended("completed")
        app.until("call screen gone") { !app.has("call.end") }
    }

    @Test fun declinedFromTheNotification() {
        toBackground()
        val id = bobCalls()
        val n = ringing(id)
        // In the background the call rings on CHANNEL_INCOMING, not on the channel used while the
        // app is on screen.
        assertEquals(CallNotifier.CHANNEL_INCOMING, n.channelId)
        // The decline action is read from the notification's EXTRA_DECLINE_INTENT extra, where a
        // call-style notification keeps it.
        tap(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!)
        ended("rejected")
        app.until("notification gone") { nm.activeNotifications.none { CallNotifier.isIncomingOf(it, id) } }
    }

    @Test fun answeredFromAPushWhileInTheBackground() {
        // The push service is built directly, since nothing delivers FCM messages under
        // Robolectric.
        val push = Robolectric.buildService(PushService::class.java).create().get()
        // The new token must reach the server before the connection drops, or the server would
        // have no token to push to.
        onWorker { push.onNewToken("fcm-token-1") }
        app.until("token on the server") { app.kit.server.accounts.user(me)?.pushToken == "fcm-token-1" }
        // The user leaves the app; the system cuts its connection.
        toBackground()
        // Closing the scenario destroys the activity, and dropConnectionForCheck cuts the app's
        // connection, so the server sees the user offline.
        app.scenario!!.close()
        app.app.dropConnectionForCheck()
        app.until("offline") { me !in app.kit.server.onlineUsers() }
        bob.call.start(me, MediaType.AUDIO)
        // The server logs each push as "push <user> <JSON data>".
        app.until("push for the user") { app.kit.logLines.any { it.startsWith("push $me ") } }
        val line = app.kit.logLines.first { it.startsWith("push $me ") }
        // The logged JSON object is turned into a string map, the shape of an FCM data payload.
        val data = JSONObject(line.substringAfter("push $me ")).let { j -> j.keys().asSequence().associateWith { j.getString(it) } }
        // The map is handed to the service as FCM would deliver it, on a worker thread.
        onWorker { push.onMessageReceived(RemoteMessage.Builder("$me@fcm").setData(data).build()) }
        // The call id comes from the push payload, because no call record exists on the app's side
        // yet.
        val n = ringing(data.getValue("call_id"))
        val open = tap(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!)!!
        // The answer action starts an activity carrying the "answer" action extra.
        assertEquals("answer", open.getStringExtra(CallNotifier.EXTRA_CALL_ACTION))
        // That intent is launched as the system would launch the activity from the notification.
        app.launch(open)
        app.until("talking") { call?.phase == CallPhase.ACTIVE && bob.call.current?.phase == CallPhase.ACTIVE }
        app.node("call.end")
        // The server logs that the call was seen by this user via push, which confirms that the
        // push path, not a reconnect, delivered it.
        assertTrue(app.kit.logLines.any { it.startsWith("call ${data["call_id"]} seen by $me via push") })
    }

    @Test fun replyToACallWithAText() {
        val id = bobCalls()
        // The reply action is the one whose saved intent targets CallReplyActivity; the other
        // actions are answer and decline.
        val reply = ringing(id).actions.map { it.actionIntent }
            .first { shadowOf(it).savedIntent.component?.className == CallReplyActivity::class.java.name }
        // bob.feed returns a function that is read again on each poll.
        val bobFeed = bob.feed(me)
        // use closes the reply activity's scenario at the end of the block.
        ActivityScenario.launch<CallReplyActivity>(tap(reply)!!).use {
            // Opening the reply screen already rejects the call, before any text is chosen.
            ended("rejected")
            app.node("callReply.custom").performClick()
            app.node("callReply.field").performTextInput("In a meeting, call you at six")
            app.node("callReply.send").performClick()
            app.until("text at Boris") { bobFeed().any { it.text == "In a meeting, call you at six" } }
        }
    }

    @Test fun muteSpeakerHoldAndMinimize() {
        talkToBob()
        app.node("call.mic").performClick()
        // Mute must hold both in the call state and in the app's media layer.
        app.until("muted") { call?.micMuted == true && app.app.mediaForCheck.muted }
        app.node("call.speaker").performClick()
        compose.onNode(hasText(L.t("call.output.speaker")) and hasClickAction()).performClick()
        app.until("speaker on") { call?.speakerOn == true }
        // A regular phone call is taken: ours waits on hold until it ends.
        val audio = app.app.getSystemService(AudioManager::class.java)
        // MODE_IN_CALL is what a regular phone call sets on the AudioManager; MODE_NORMAL ends it.
        audio.mode = AudioManager.MODE_IN_CALL
        app.until("on hold") { call?.onHold == true && shows(L.t("call.onHold")) }
        audio.mode = AudioManager.MODE_NORMAL
        // The hold banner must go once the regular call ends.
        app.until("hold off") { call?.onHold == false && !app.has("call.hold") }
        app.node("call.minimize").performClick()
        // Minimizing leaves a bar and a floating mini window.
        app.node("call.bar")
        app.node("call.mini")
        app.runFor(500)
        app.screenshot("call-minimized")
        // Dropped at the bottom left, the window stays there when the screen turns and it is nudged again.
        app.node("call.mini").performTouchInput { swipe(center, center + Offset(-200f, 400f), 300) }
        // The new qualifiers swap width and height, which is a turn to landscape.
        RuntimeEnvironment.setQualifiers("w760dp-h360dp")
        app.runFor(1000)
        val settled = app.node("call.mini").fetchSemanticsNode().boundsInRoot
        // A 20-pixel nudge must snap back to the same corner, so the bounds after it equal those
        // before.
        app.node("call.mini").performTouchInput { swipe(center, center + Offset(20f, 20f), 300) }
        app.runFor(1000)
        assertEquals(settled, app.node("call.mini").fetchSemanticsNode().boundsInRoot)
        // Tapping the bar returns to the full call screen.
        app.node("call.bar").performClick()
        app.node("call.end").performClick()
        ended("completed")
    }

    @Test fun peerCardActions() {
        val clara = app.otherPhone(CLARA, "Clara")
        // Clara's feed is taken before anything is sent, so her later messages are seen.
        val claraFeed = clara.feed(me)
        // Clara sends a number not in the app: its card opens the phone's new-contact form.
        clara.chat.sendContact(ContactCard("Dora", DORA), me)
        app.node("chat.row").performClick()
        // The contact card is found by its name with a click action, not by the plain text.
        compose.onNode(hasText("Dora") and hasClickAction()).performClick()
        val form = shadowOf(app.app).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION, form.action)
        // The insert form carries both the phone number and the name from the card.
        assertEquals(DORA to "Dora", form.getStringExtra(ContactsContract.Intents.Insert.PHONE) to form.getStringExtra(ContactsContract.Intents.Insert.NAME))
        app.node("chat.back").performClick()
        bob.chat.sendText("hi", me, null)
        // A missed call from Boris leaves his number here.
        bobCalls()
        bob.call.cancel()
        app.until("call gone") { call == null }
        // His number, now known, names his chat.
        val bobRow = hasTestTag("chat.row") and hasAnyDescendant(hasText(PeerRef.readablePhone(BOB)))
        app.until("Boris's chat listed") { compose.onAllNodes(bobRow, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bobRow, useUnmergedTree = true).performClick()
        app.node("chat.title").performClick()
        app.node("peer.card")
        app.screenshot("peer-card")

        app.node("peer.btn.sound").performClick()
        // The chat counts as muted once the button shows the unmute label and the app's
        // conversation record for bob is muted.
        app.until("muted") { shows(L.t("tg.unmute")) && conversations().single { it.peer.userId == bob.id }.muted }

        app.node("peer.phone").performClick()
        compose.onNode(hasText(L.t("menu.copy"))).performClick()
        app.until("copied") { shows(L.t("peer.copied")) }
        // The clipboard holds the number exactly as the BOB constant, not the readable form shown
        // on screen.
        assertEquals(BOB, app.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        app.node("peer.more").performClick()
        app.node("peer.edit").performClick()
        // Not in the phone's contacts: the new-contact form with his number.
        val edit = shadowOf(app.app).nextStartedActivity
        assertEquals(ContactsContract.Intents.Insert.ACTION to BOB, edit.action to edit.getStringExtra(ContactsContract.Intents.Insert.PHONE))

        app.node("peer.more").performClick()
        compose.onNode(hasText(L.t("peer.sendContact"))).performClick()
        app.node("forward.picker")
        compose.onNode(hasText("Clara") and hasClickAction()).performClick()
        // The card must reach Clara with bob's user id as well as his number.
        app.until("the card at Clara") { claraFeed().any { it.contact?.phoneE164 == BOB && it.contact?.userId == bob.id } }

        // The menu's last item reports Boris himself, with no message.
        app.node("peer.more").performClick()
        compose.onNode(hasText(L.t("report.action")) and hasClickAction()).performClick()
        app.node("report.send").performScrollTo().performClick()
        app.until("report at the server") { app.kit.server.chats.reports.isNotEmpty() }
        val report = app.kit.server.chats.reports.single()
        // A report of the person carries user_id and no message_id.
        assertEquals(bob.id to false, report.getString("user_id") to report.has("message_id"))
        compose.onNodeWithText(L.t("done")).performClick()

        app.node("peer.btn.call").performClick()
        app.until("ringing at Boris") { bob.call.current?.phase == CallPhase.INCOMING }
        app.node("call.end").performClick()
        // Hanging up while bob's phone still rings ends the call as "cancelled".
        ended("cancelled")
        // After the call the app returns to the peer card, not to the chat.
        app.until("back on the card") { call == null && app.has("peer.card") }

        app.node("peer.btn.search").performClick()
        app.node("chat.search.field")
    }

    /**
     * The first value of the conversations flow is taken, blocking the test thread until it comes.
     */
    private fun conversations() = runBlocking { app.app.core.chat.conversations.first() }

    /** Runs [block] on a worker thread, as FCM calls its service, the main looper running meanwhile. */
    private fun onWorker(block: () -> Unit) {
        // The main looper keeps running inside app.until while the worker thread runs, so work the
        // block posts to the main thread can complete.
        val t = thread(block = block)
        app.until("worker done") { !t.isAlive }
    }

    private companion object {
        const val ME = "+79990003001"
        const val BOB = "+79990003002"
        const val CLARA = "+79990003003"
        const val DORA = "+79990003004"
    }
}

/*
 * Renders the full-screen call UI from the call snapshot in the stores. It shows a header with a
 * minimize control and a status or duration line, the peer avatar that fades out once there is
 * remote video, the remote and local video views, and a bottom bar of call controls. Entering
 * composition sets store flags and notifies a host hook; leaving composition clears them, so other
 * code can tell that the call screen is showing. During live video the controls hide on timers: a
 * tap on the remote video toggles them, and a tap on the bar restarts the timer. statusLine turns
 * phase, video offer and end reason into the localized header text.
 */
package galledor.messenger.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import galledor.messenger.ui.CallEndReason
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.CallText
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.MediaType
import galledor.messenger.ui.Stores
import galledor.messenger.ui.VideoOffer

@Composable
internal fun CallScreen(stores: Stores) {
    val api = stores.api
    // d is read once per composition, and every condition below derives from it, so the screen
    // reflects a new snapshot only when it recomposes.
    val d = stores.call.snapshot
    val peer = d.peer
    // LaunchedEffect(Unit) starts once, replaces this value every 10 seconds while the screen
    // stays composed, and is cancelled when the screen leaves composition.
    var date by remember { mutableStateOf(Date()) }
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(10_000)
            date = Date()
        }
    }
    // True only for an active video call where the remote video is off or the local source is
    // DECLINED. statusLine checks a pending outgoing video offer before this flag, so that text
    // takes priority.
    val declined =
        d.mediaType == MediaType.VIDEO &&
        d.phase == CallPhase.ACTIVE &&
        (!d.remoteVideoEnabled || d.localVideoState == VideoSourceState.DECLINED)
    // Controls start visible. hideJob holds at most one pending hide coroutine, because every new
    // schedule cancels the previous one first.
    var controlsVisible by remember { mutableStateOf(true) }
    val hideJob = remember { mutableStateOf<Job?>(null) }
    val scope_ = androidx.compose.runtime.rememberCoroutineScope()
    // The hide timers read this flag at the moment they fire, not when they are scheduled. It is
    // true only when the call is ACTIVE, the media is VIDEO and the local source is LIVE.
    val isVideoLiveNow by remember {
        derivedStateOf {
            d.phase == CallPhase.ACTIVE && d.mediaType == MediaType.VIDEO &&
                d.localVideoState == VideoSourceState.LIVE
        }
    }
    // Cancels any pending timer, then launches a delay on the composition scope. When the delay
    // ends, the controls hide only if video is still live, so a call that has dropped out of live
    // video keeps its controls. Example: scheduleHide(3000) at t=0 followed by rescheduleHide at
    // t=1000 hides the controls at t=3000.
    fun scheduleHide(afterMs: Long) {
        hideJob.value?.cancel()
        hideJob.value = scope_.launch {
            kotlinx.coroutines.delay(afterMs)
            if (isVideoLiveNow) controlsVisible = false
        }
    }
    // Нажатие на видео: скрыть controls или показать их с таймером скрытия.
    fun toggleControls() {
        // Hiding cancels the pending job so a stale timer cannot fire later; showing starts a
        // fresh 3000 ms countdown.
        if (controlsVisible) {
            controlsVisible = false
            hideJob.value?.cancel()
        } else {
            controlsVisible = true
            scheduleHide(3000L)
        }
    }
    // Показать controls и перезапустить таймер скрытия.
    fun rescheduleHide() {
        // Unlike toggleControls, this always shows the controls. It starts the shorter 2000 ms
        // timer only during live video; otherwise it cancels any timer so the controls stay up.
        controlsVisible = true
        if (isVideoLiveNow) {
            scheduleHide(2000L)
        } else {
            hideJob.value?.cancel()
        }
    }

    // Back does not end the call. It only logs and sets callMinimized, leaving the call state as
    // it is.
    androidx.activity.compose.BackHandler {
        Diagnostics.log("call.minimize", "back")
        stores.callMinimized = true
    }
    // Runs on first composition and again each time isVideoLiveNow flips. It schedules a hide only
    // when live video has just begun and the controls are showing.
    LaunchedEffect(isVideoLiveNow) {
        // На старте видеозвонка прячем controls через 3 сек
        if (isVideoLiveNow && controlsVisible) scheduleHide(3000L)
    }
    LaunchedEffect(isVideoLiveNow) {
        // Сбрасываем флаг скрытия при завершении звонка
        if (d.phase == CallPhase.ENDED) {
            // This effect runs only when isVideoLiveNow changes, so the phase check sees d as it
            // was at that moment.
            CallAutoHide.hiddenNow = false
        }
    }

    // Recomputed only when d changes, so this is the elapsed time at the latest snapshot rather
    // than a ticking clock. Example: activeSince 65 s ago gives duration(65). It is null when the
    // call is not active or activeSince ≤ 0, and then the status line uses "00:00".
    val duration = remember(d) {
        if (d.phase != CallPhase.ACTIVE || d.activeSince <= 0) null
        else Formatting.duration(((System.currentTimeMillis() - d.activeSince) / 1000).toInt())
    }
    val status = statusLine(d, declined, duration ?: "00:00")

    // Таймер активной длительности (sub-секундный тик — не пересоздаём Job каждую секунду)
    var elapsedMillis by remember { mutableStateOf(0L) }
    // The loop's condition reads the captured d, so the loop ends only when a change of phase or
    // activeSince cancels and restarts the effect. While active, it writes elapsedMillis every 200
    // ms.
    LaunchedEffect(d.phase, d.activeSince) {
        while (d.phase == CallPhase.ACTIVE && d.activeSince > 0) {
            elapsedMillis = System.currentTimeMillis() - d.activeSince
            kotlinx.coroutines.delay(200)
        }
    }

    // Diagnostics flags force these states on regardless of the snapshot. These combined values
    // drive streamHasVideo, the thumbnail badge and the capability lambda, while the control
    // buttons read d.cameraOff and d.isMuted directly.
    val cameraOff = Diagnostics.flagEnabled("cameraOff") || d.cameraOff
    val micOff = Diagnostics.flagEnabled("micOff") || d.isMuted

    // True only when remote video is enabled and cameraOff is false. It switches between avatar
    // and video, picks the text colour and decides whether drag-to-minimize is installed.
    val streamHasVideo = d.remoteVideoEnabled && !cameraOff

    var dragOffsetY by remember { mutableStateOf(0f) }
    // The threshold is converted with the current density; for example, 100 dp at density 3 is 300
    // px.
    val dragDismissThresholdPx = with(LocalDensity.current) { 100.dp.toPx() }

    // Нижняя граница заголовка в координатах корня.
    var headerBottom by remember { mutableFloatStateOf(0f) }
    // Writes the element's bottom edge in root coordinates into headerBottom on every layout pass.
    fun Modifier.headerEdge(): Modifier =
        then(Modifier.onGloballyPositioned { headerBottom = it.boundsInRoot().bottom })

    // Colours are looked up by role name from the current theme table.
    val root = L.table.theme.roleColor("bg")
    val primary = L.table.theme.roleColor("primary")
    Box(
        Modifier
            .fillMaxSize()
            .background(root)
            .pointerInput(streamHasVideo) {
                // The block restarts when streamHasVideo changes, and the drag detector exists
                // only while there is no video. An upward drag is negative: with a 300 px
                // threshold, a total of -350 px minimizes, while -200 px just snaps back. The
                // offset resets to 0 in both cases and on cancel.
                if (!streamHasVideo) {
                    detectVerticalDragGestures(
                        onVerticalDrag = { change, drag ->
                            change.consume()
                            dragOffsetY += drag
                        },
                        onDragEnd = {
                            if (dragOffsetY < -dragDismissThresholdPx) {
                                stores.callMinimized = true
                            }
                            dragOffsetY = 0f
                        },
                        onDragCancel = { dragOffsetY = 0f }
                    )
                }
            }
            .graphicsLayer {
                // Moves the whole screen with the finger during the drag.
                translationY = dragOffsetY
            }
    ) {
        // Сообщаем хосту, что экран звонка активен
        LaunchedEffect(Unit) {
            stores.callScreenActive = true
            HostHooks.onCallLifecycle?.invoke(true)
        }
        // Paired with the effect above, so the host receives true on entry and false on disposal.
        DisposableEffect(Unit) {
            onDispose {
                stores.callScreenActive = false
                HostHooks.onCallLifecycle?.invoke(false)
            }
        }
        // Keyed on stores, so it runs once per stores instance. canSend closes over d and
        // cameraOff as they were when the effect started. Disposal resets capabilities to NONE and
        // clears outbound video and remote FOV.
        DisposableEffect(stores) {
            stores.videoCapabilities = VideoCapabilities(
                canSend = { d.mediaType == MediaType.VIDEO && !cameraOff },
                canEmitVariants = false,
                canReceiveFov = false,
            )
            onDispose {
                stores.videoCapabilities = VideoCapabilities.NONE
                stores.outboundVideo = null
                stores.remoteFov = emptyMap()
            }
        }

        // Re-runs when api or phase changes. It starts video only when api is non-null, the call
        // is ACTIVE, the local source is NONE and the camera is not off.
        LaunchedEffect(api, d.phase) {
            if (
                api != null &&
                d.phase == CallPhase.ACTIVE &&
                d.localVideoState == VideoSourceState.NONE &&
                !cameraOff
            ) {
                stores.startVideoCall()
            }
        }

        LaunchedEffect(isVideoLiveNow, controlsVisible) {
            // Publishes whether the controls are hidden during live video; this is always false
            // once the phase is ENDED.
            CallAutoHide.hiddenNow = isVideoLiveNow && !controlsVisible && d.phase != CallPhase.ENDED
        }

        Column(Modifier.fillMaxSize()) {
            // Верх: кнопка сворачивания и заголовок.
            val minimizeButtonWorldPos = remember { mutableStateOf(Offset.Zero) }
            val nameBlockWorldPos = remember { mutableStateOf(Offset.Zero) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .headerEdge()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val pos = coords.boundsInRoot().topLeft
                            minimizeButtonWorldPos.value = Offset(pos.x, pos.y)
                        }
                        .clip(CircleShape)
                        .background(root)
                        .clickable { minimizeCall(stores) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        VKIcons.ExpandContent16,
                        L.t("call.minimize"),
                        tint = primary,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Свернуть", color = primary)
                }

                Column(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val pos = coords.boundsInRoot().topLeft
                            nameBlockWorldPos.value = Offset(pos.x, pos.y)
                        }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Cross-fades whenever the target string changes. While ACTIVE it shows
                    // duration and falls back to status only when duration is null, so a non-null
                    // duration hides the video-waiting or declined texts.
                    AnimatedContent(
                        targetState = if (d.phase == CallPhase.ACTIVE) {
                            duration ?: status
                        } else {
                            status
                        },
                        label = "call-status",
                    ) { text ->
                        Text(
                            text,
                            color = if (streamHasVideo) Color.White else primary,
                            style = L.table.typography.hClassic,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Аватар плавно сменяется видео собеседника
            AnimatedVisibility(
                !streamHasVideo,
                enter = fadeIn(), exit = fadeOut(), modifier = videoAreaFrame(streamHasVideo),
            ) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    KahloAvatar(peer, api, size = 120.dp)
                    // The name line appears only when displayName is non-null and non-empty.
                    peer?.displayName?.takeIf { it.isNotEmpty() }?.let { name ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            name, style = L.table.typography.hh1,
                            textAlign = TextAlign.Center,
                            color = if (streamHasVideo) Color.White else primary
                        )
                    }
                }
            }

            if (d.remoteView != null) {
                // The factory runs once for this node, so later snapshots with a different
                // remoteView do not replace the hosted view. The !! relies on the null check just
                // above.
                AndroidView(
                    factory = { _ -> detachedFromParent(d.remoteView!!) },
                    modifier = videoAreaFrame(streamHasVideo).clickable { toggleControls() },
                )
            }
            // Лейбл свёрнут по умолчанию и разворачивается по long-press на миниатюре.
            var localExpanded by remember { mutableStateOf(false) }
            Box(Modifier.fillMaxWidth().height(180.dp)) {
                d.localView?.let { localView ->
                    AndroidView(
                        factory = { _ -> detachedFromParent(localView) },
                        modifier = Modifier.align(Alignment.CenterEnd).width(96.dp).aspectRatio(9f / 16f)
                            .clip(RoundedCornerShape(12.dp))
                            .pointerInput(Unit) { detectTapGestures(onLongPress = { localExpanded = true }) },
                    )
                }
                if (localExpanded && (cameraOff || micOff)) {
                    Row(
                        Modifier.align(Alignment.CenterEnd).width(96.dp).aspectRatio(9f / 16f)
                            .clip(RoundedCornerShape(12.dp))
                            .pointerInput(Unit) { detectTapGestures(onLongPress = { localExpanded = false }) }
                            .padding(horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        if (micOff) {
                            Icon(
                                VKIcons.MicrophoneOff20, L.t("call.micOn"),
                                tint = Color.White, modifier = Modifier.size(18.dp)
                            )
                        }
                        // The gap is added only when both icons are shown.
                        if (micOff && cameraOff) Spacer(Modifier.width(6.dp))
                        if (cameraOff) {
                            Icon(
                                VKIcons.VideoOff, null, tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Controls
            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
            Row(
                Modifier.navigationBarsPadding().fillMaxWidth().padding(top = 24.dp, bottom = 24.dp)
                    .pointerInput(controlsVisible, isVideoLiveNow) {
                        detectTapGestures(
                            onTap = { rescheduleHide() }
                        )
                    },
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically
            ) {
                // An incoming call shows only reject and accept; every other phase shows
                // microphone, camera, flip and end.
                if (d.phase == CallPhase.INCOMING) {
                    Col("Не принимать", Modifier.navClick("call/reject")) {
                        RoundCall(
                            VKIcons.PhoneDown24,
                            L.t("call.decline"),
                            Color(0xFFFF3B30),
                            large = true,
                            modifier = Modifier.clickable {
                                stores.rejectCall()
                            },
                        )
                    }
                    Col("Принять", Modifier.navClick("call/accept")) {
                        RoundCall(
                            VKIcons.Phone24,
                            L.t("call.accept"),
                            Color(0xFF34C759),
                            large = true,
                            modifier = Modifier.clickable {
                                stores.acceptCall()
                            },
                        )
                    }
                } else {
                    Col("Микрофон", Modifier.navClick("call/mic")) {
                        // Icon and label follow d.isMuted alone, not the diagnostics mic flag.
                        RoundCall(
                            if (d.isMuted) VKIcons.MicrophoneOff20 else VKIcons.Microphone24,
                            if (d.isMuted) L.t("call.micOn") else L.t("call.mute"),
                            Color(0xFF3A3A3A),
                            modifier = Modifier.clickable {
                                stores.call.toggleMute()
                            },
                        )
                    }
                    Col("Камера", Modifier.navClick("call/camera")) {
                        RoundCall(
                            if (d.cameraOff) VKIcons.VideoOff else VKIcons.Video24,
                            if (d.cameraOff) "Камера выкл." else "Камера",
                            Color(0xFF3A3A3A),
                            modifier = Modifier.clickable {
                                stores.call.toggleCamera()
                            },
                        )
                    }
                    Col("Флип", Modifier.navClick("call/flipCamera")) {
                        RoundCall(
                            VKIcons.Repeat24,
                            "Флип",
                            Color(0xFF3A3A3A),
                            modifier = Modifier.clickable {
                                stores.call.switchCamera()
                            },
                        )
                    }
                    Col("Завершить звонок", Modifier.navClick("call/end")) {
                        RoundCall(
                            VKIcons.PhoneDown24,
                            "Завершить звонок",
                            Color(0xFFFF3B30),
                            large = true,
                            modifier = Modifier.clickable {
                                stores.endCall()
                            },
                        )
                    }
                }
            }
            } // AnimatedVisibility controlsVisible
        }
    }
}

@Composable
private fun Col(label: String, navMod: Modifier, content: @Composable () -> Unit) {
    // Stacks content centred horizontally and applies navMod to the column.
    Column(navMod, horizontalAlignment = Alignment.CenterHorizontally) { content() }
}

/**
 * The order of checks sets priority. An outgoing video offer in ACTIVE wins, then declined, then
 * per-phase text. Example: ACTIVE audio with duration "01:05" gives the audio label followed by "
 * · 01:05".
 */
private fun statusLine(d: CallSnapshot, declined: Boolean, duration: String): String = when {
    d.phase == CallPhase.ACTIVE && d.videoOffer == VideoOffer.OUTGOING ->
        L.t("call.videoWaiting")
    d.phase == CallPhase.ACTIVE && declined -> L.t("call.videoDeclined")
    else -> {
        // INCOMING puts the media label after the title in lower case, while OUTGOING puts it
        // first.
        val media = L.t(if (d.mediaType == MediaType.VIDEO) "call.video" else "call.audio")
        when (d.phase) {
            CallPhase.OUTGOING -> "$media · ${L.t("call.calling")}"
            CallPhase.INCOMING -> "${L.t("call.incomingTitle")} · ${media.lowercase()}"
            CallPhase.CONNECTING -> L.t("call.connecting")
            CallPhase.ACTIVE -> "$media · $duration"
            CallPhase.RECONNECTING -> L.t("call.reconnecting")
            // A non-null endDetail, formatted by CallText.detail, overrides the reason mapping.
            // Reasons not listed fall back to the generic ended text.
            CallPhase.ENDED -> d.endDetail?.let(CallText::detail) ?: when (d.endReason) {
                CallEndReason.REJECTED -> L.t("call.rejected")
                CallEndReason.BUSY -> L.t("call.busy")
                CallEndReason.NO_ANSWER -> L.t("call.noAnswer")
                CallEndReason.UNAVAILABLE -> L.t("call.unavailable")
                CallEndReason.CALLEE_NO_CALL_INTERFACES -> L.t("call.calleeNoCalls")
                CallEndReason.FAILED -> L.t("call.failed")
                CallEndReason.CANCELLED -> L.t("call.cancelled")
                else -> L.t("call.ended")
            }
        }
    }
}

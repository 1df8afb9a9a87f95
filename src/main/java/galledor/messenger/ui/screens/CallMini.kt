/*
 * Shows a draggable floating call window with the peer's video or avatar and a status pill, and
 * snaps it to one of four screen corners. The chosen corner is saved to a shared store together
 * with the call id, so the same call restores it while a new call starts at corner 0. When idle,
 * the window's pixel offset comes from an Animatable that animates to cornerTarget. During a drag,
 * dragPos drives the offset, and on release the animatable snaps to the drop point before sliding
 * to the new corner, so the window never jumps.
 */
package galledor.messenger.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.CallPhase
import galledor.messenger.ui.CallSnapshot
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalStores

// Плавающее мини-окно звонка: видео собеседника или аватар; перетаскивается
// и прилипает к одному из четырёх углов экрана.

const val MINI_W_DP = 120
/**
 * Window height in dp; it is converted to pixels below because every offset is in pixels.
 */
const val MINI_H_DP = 160
const val MINI_SIDE_DP = 12
/**
 * Added to the status-bar inset to get the y of the top corners.
 */
const val MINI_TOP_DP = 60
/**
 * Gap kept above the navigation bar or keyboard when computing the y of the bottom corners.
 */
const val MINI_BOTTOM_DP = 96

// Угол: 0/2 — справа, 1/3 — слева; 0/1 — сверху, 2/3 — снизу.
private fun cornerTarget(screenW: Float, w: Float, side: Float, top: Float, bottomLimit: Float, corner: Int): Offset = Offset(
    x = if (corner == 0 || corner == 2) screenW - w - side else side,
    y = if (corner >= 2) bottomLimit else top,
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FloatingCallWindow(call: CallSnapshot, onTap: () -> Unit, modifier: Modifier = Modifier) {
    val stores = LocalStores.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Ключ callId: новый звонок не наследует угол прошлого.
    var corner by remember(call.callId) {
        // The stored corner is reused only when it was saved for this same call id.
        mutableStateOf(if (stores.miniCornerCallId == call.callId) stores.miniCorner else 0) }
    val topInset = WindowInsets.statusBars.getTop(density).toFloat()
    val bottomInset = WindowInsets.navigationBars.getBottom(density).toFloat()
    // Нижняя граница учитывает и навигационную панель, и открытую клавиатуру.
    val imeBottom = if (WindowInsets.isImeVisible) WindowInsets.ime.getBottom(density).toFloat() else 0f
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val w = with(density) { MINI_W_DP.dp.toPx() }; val h = with(density) { MINI_H_DP.dp.toPx() }; val side = with(density) { MINI_SIDE_DP.dp.toPx() }
        val top = topInset + with(density) { MINI_TOP_DP.dp.toPx() }
        // The conversion maxHeight.value * density.density is a dp-to-pixel conversion. Example at
        // density 2 with a 800dp box, a 48px nav bar and no keyboard: 1600 - 48 - 192 - 320 =
        // 1040px for the window's top edge. An open keyboard of 600px lowers this to 488px.
        val bottomLimit = maxHeight.value * density.density - maxOf(bottomInset, imeBottom) - with(density) { MINI_BOTTOM_DP.dp.toPx() } - h
        val screenW = maxWidth.value * density.density
        // Not keyed, so only the first computed target seeds it. Later target changes reach the
        // window through the effect below.
        val anim = remember { Animatable(cornerTarget(screenW, w, side, top, bottomLimit, corner), Offset.VectorConverter) }
        // Drag updates go to dragPos instead of the animatable, so pointer input never races a
        // running animation.
        var dragPos by remember { mutableStateOf(Offset.Zero) }
        var dragging by remember { mutableStateOf(false) }
        // The drag handlers below are keyed only on the call, so they reach the current size and
        // limits through these, not the ones of the composition that started them.
        val cornerAt by rememberUpdatedState { p: Offset -> (if (p.y + h / 2 < maxHeight.value * density.density / 2) 0 else 2) + (if (p.x + w / 2 < screenW / 2) 1 else 0) }
        val targetOf by rememberUpdatedState { c: Int -> cornerTarget(screenW, w, side, top, bottomLimit, c) }
        // Возврат в угол при смене угла или размеров, если окно сейчас не перетаскивают.
        LaunchedEffect(corner, screenW, bottomLimit, top) {
            // If the keys change mid-drag, nothing moves here. The drag-end handler then animates
            // to the recomputed target instead.
            if (!dragging) anim.animateTo(cornerTarget(screenW, w, side, top, bottomLimit, corner))
        }
        // The lambda form of offset reads the position during placement, so each frame moves the
        // window without recomposing it.
        Box(
            Modifier
                .offset { if (dragging) IntOffset(dragPos.x.roundToInt(), dragPos.y.roundToInt()) else IntOffset(anim.value.x.roundToInt(), anim.value.y.roundToInt()) }
                .size(MINI_W_DP.dp, MINI_H_DP.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF14191F))
                .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                // Ключ callId: обработчики жестов перезапускаются для нового звонка.
                .pointerInput(call.callId) { detectTapGestures(onTap = { onTap() }) }
                .pointerInput(call.callId) {
                    // onDragStart copies anim.value, so a drag grabbed mid-animation continues
                    // from where the window visibly is. Consuming each change keeps the drag from
                    // also reaching other pointer handlers. Corner example at density 2 on a
                    // 1080x1600px box: a drop at (100, 1500) has its centre at (220, 1660). That
                    // is below 800, giving 2, and left of 540, adding 1, so corner 3 (bottom-left)
                    // goes to x = side, y = bottomLimit.
                    detectDragGestures(
                        onDragStart = { dragPos = anim.value; dragging = true },
                        onDrag = { change, drag -> change.consume(); dragPos += drag },
                        onDragEnd = {
                            // Угол выбирается по положению центра окна относительно середины экрана.
                            corner = cornerAt(dragPos)
                            stores.miniCornerCallId = call.callId; stores.miniCorner = corner
                            Diagnostics.log("call.mini", "snap corner=$corner")
                            scope.launch { anim.snapTo(dragPos); dragging = false; anim.animateTo(targetOf(corner)) }
                        },
                        onDragCancel = { scope.launch { anim.snapTo(dragPos); dragging = false; anim.animateTo(targetOf(corner)) } },
                    )
                }
                .testTag("call.mini")
                .semantics { contentDescription = L.t("call.expand") },
            contentAlignment = Alignment.TopStart,
        ) {
            // Видео — только при включённой камере собеседника и без удержания; иначе аватар.
            val showVideo = call.peerCameraOn && !call.onHold && !call.peerOnHold
            // Even when video should show, a null view falls back to the avatar branch.
            val vview = if (showVideo) stores.call.remoteVideoView() else null
            if (vview != null) {
                AndroidView({ detachedFromParent(vview) }, Modifier.fillMaxSize().testTag("call.mini.video"))
            } else {
                Box(Modifier.fillMaxSize().testTag("call.mini.avatar"), contentAlignment = Alignment.Center) {
                    AvatarView(call.peer, 56)
                }
            }
            // Строка статуса внизу; длительность обновляется раз в секунду.
            var now by remember { mutableStateOf(Date()) }
            // The ticker runs until this content leaves composition, which cancels the loop. Each
            // new Date triggers a recomposition that recomputes the duration.
            LaunchedEffect(Unit) { while (true) { delay(1000); now = Date() } }
            // Precedence: any hold shows the hold text, then reconnecting, then the elapsed time.
            val status = if (!call.onHold && !call.peerOnHold) {
                if (call.phase != CallPhase.RECONNECTING)
                    // Elapsed milliseconds become fractional seconds, so 90,500 ms gives 90.5.
                    // Before connectedAt is set the pill is empty.
                    call.connectedAt?.let { Fmt.duration((now.time - it.time) / 1000.0) } ?: ""
                else L.t("call.reconnecting")
            } else L.t("call.mini.hold")
            // A single line keeps the pill from growing beyond the fixed 120dp-wide window.
            Text(
                status,
                Modifier.align(Alignment.BottomCenter).padding(6.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("call.mini.status"),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

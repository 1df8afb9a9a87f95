/*
 * Shows a chat's photos and videos in a full-screen dialog with horizontal paging, pinch and
 * double-tap zoom, and actions to save, share, forward, reply to or delete the current item.
 * pagesOf turns the messages into one page per photo or video attachment. MediaViewer keeps a set
 * of deleted message ids, so pages shrink locally as soon as a delete is issued, and the viewer
 * closes once none remain. Each image page is a ZoomableImage, which decodes its local file off
 * the main thread through decodeForViewer and reports zoom back so the pager stops swiping while a
 * picture is enlarged. Saving goes through save, which may first wait for a storage permission
 * result via saveAfterPermission before doSave writes the file on the IO dispatcher and reports
 * the outcome as a short-lived toast.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galledor.messenger.ui.AttachmentRef
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.Message
import galledor.messenger.ui.MessageKind
import java.util.Locale
import kotlin.math.max

/**
 * Builds the page list in message order. It skips messages whose id is in removed and keeps only
 * PHOTO and VIDEO attachments. The stored index is the attachment's position in the message's full
 * attachment list, so a message holding a file and then a photo yields one page with index 1.
 * Messages without media add no pages, and an empty result is what makes the viewer close.
 */
private fun pagesOf(messages: List<Message>, removed: Set<String>): List<ViewerPage> = messages
    .filter { it.messageId !in removed }
    .flatMap { message ->
        message.attachments.mapIndexedNotNull { index, att ->
            if (att.kind == MessageKind.PHOTO || att.kind == MessageKind.VIDEO) {
                ViewerPage(message, index, att)
            } else null
        }
    }

// Полноэкранный просмотр фото/видео; листание влево/вправо по фото и видео чата.
@Composable
fun MediaViewer(
    messages: List<Message>,
    startMessageId: String,
    startAttachment: Int = 0,
    peerName: String,
    onShowInChat: ((Message) -> Unit)? = null,
    onReply: ((Message) -> Unit)? = null,
    onDelete: ((Message) -> Unit)? = null,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val stores = LocalStores.current
    val scope = rememberCoroutineScope()
    // Ids of messages deleted from inside the viewer. Adding to this set recomputes pages at once,
    // without waiting for the caller to pass new messages.
    var removed by remember { mutableStateOf(emptySet<String>()) }
    val pages = remember(messages, removed) { pagesOf(messages, removed) }
    // Computed once, from the first messages seen and ignoring removals: the index of the start
    // message's first media page plus startAttachment. With message A holding two photos and
    // message B one, opening B at attachment 0 gives 2. An unknown id yields -1, which is lifted
    // to 0, so paging starts at startAttachment.
    val startPage = remember {
        pagesOf(messages, emptySet()).indexOfFirst { it.message.messageId == startMessageId }
            .coerceAtLeast(0) + startAttachment
    }
    // Highest valid page index, held at 0 when there are no pages so the coerceIn ranges below
    // stay valid.
    val lastIndex = (pages.size - 1).coerceAtLeast(0)
    val pagerState =
        rememberPagerState(initialPage = startPage.coerceIn(0, lastIndex)) { pages.size }
    // The current page is clamped so it never exceeds the last index after pages shrink. page is
    // null only while pages is empty, and the code below then has nothing to act on.
    val index = pagerState.currentPage.coerceIn(0, lastIndex)
    val page = pages.getOrNull(index)
    // Зум блокирует листание, чтобы одно движение двигало картинку, а не ленту.
    var zoomedPageId by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // Non-null while the forward picker is open; holds the page the picker was opened for.
    var forwardPage by remember { mutableStateOf<ViewerPage?>(null) }
    // Page waiting for a storage permission result. The launcher callback consumes it and clears
    // it.
    var saveAfterPermission by remember { mutableStateOf<ViewerPage?>(null) }
    // The toast is a (nonce, text) pair. The nonce makes repeated identical texts distinct values,
    // so the hide timer restarts for each one.
    var toast by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var toastNonce by remember { mutableIntStateOf(0) }
    fun showToast(text: String) {
        toastNonce += 1
        toast = toastNonce to text
    }
    // Restarts whenever toast changes and hides the toast after 1800 ms. A newer toast cancels
    // this run and starts its own timer.
    LaunchedEffect(toast) {
        val shown = toast ?: return@LaunchedEffect
        delay(1800)
        if (toast == shown) toast = null  // скрываем, только если тост не сменился
    }

    // Returns quietly when the attachment has no localUri. saveAttachment runs on the IO
    // dispatcher, and the text it returns is shown as the toast, so success and failure both
    // appear the same way.
    fun doSave(p: ViewerPage) {
        val src = p.att.localUri ?: return
        scope.launch {
            val message = withContext(Dispatchers.IO) { saveViewerMedia(context, src, p) }
            showToast(message)
        }
    }

    // The pending page is read and cleared before anything else runs, so one pending save is
    // consumed once. A result with nothing pending is ignored.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = saveAfterPermission
            saveAfterPermission = null
            if (pending != null) {
                if (granted) doSave(pending) else {
                    Diagnostics.log("media.save", "storage permission denied")
                    showToast(L.t("media.saveNoPermissionAndroid"))
                }
            }
        }

    // The checks run in order. An undownloaded attachment stops with a toast. On API 28 and below,
    // a missing WRITE_EXTERNAL_STORAGE grant parks the page and asks for the permission. Only
    // otherwise does the save start directly.
    fun save(p: ViewerPage) {
        if (!AttachmentState.isLocal(p.att)) {
            Diagnostics.log("media.save", "not downloaded")
            showToast(L.t("media.notDownloaded"))
            return
        }
        // Android 9 и старее требует runtime-разрешение на запись.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // This must be set before launch so the result callback finds the page.
            saveAfterPermission = p
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        doSave(p)
    }

    // Closes the menu, hands the message to the caller, then hides all of its pages locally. If
    // that empties the list, the effect on pages.isEmpty() closes the viewer. Both the menu entry
    // and the bottom-bar button come here.
    fun delete(message: Message, onDelete: (Message) -> Unit) {
        menuOpen = false
        onDelete(message)
        removed = removed + message.messageId
        Diagnostics.log("viewer.delete", "from viewer")
    }

    // Picks the save label by media kind; both the menu and the forward picker use it.
    fun saveTitle(att: AttachmentRef): String =
        L.t(if (att.kind == MessageKind.VIDEO) "viewer.saveVideo" else "viewer.savePhoto")

    // Keyed on the emptiness flag, so it runs at start and again each time pages switches between
    // empty and non-empty. Opening with no media closes the viewer at once.
    LaunchedEffect(pages.isEmpty()) {
        if (pages.isEmpty()) onClose()
    }

    // Logs once per opening, with the initial page count.
    LaunchedEffect(Unit) {
        Diagnostics.log("viewer.open", "pages=${pages.size}")
    }

    // A tap outside the content does not dismiss; a dismiss request goes to onClose. Platform
    // width and decor fitting are off so the content covers the full screen, and the padding
    // modifiers below handle the system bar insets.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dialogView = LocalView.current
        // The dialog's own window is reached through the view's parent. When that parent is not a
        // DialogWindowProvider, window is null and the bar styling is skipped.
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // Чёрные системные бары со светлыми иконками на время показа.
        SideEffect {
            // SideEffect runs after every successful recomposition, so this styling is reapplied
            // each time.
            val window = dialogWindow ?: return@SideEffect
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = android.graphics.Color.BLACK
            window.navigationBarColor = android.graphics.Color.BLACK
            // These contrast-enforcement flags exist from API 29. Left on, they let the system
            // draw a scrim over the black bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
                window.isStatusBarContrastEnforced = false
            }
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // false asks for light icons, which stay visible on the black bars.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
        // The stateDescription, such as "page=2/5", is one-based and lets tests read the current
        // position.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("viewer.root")
                .semantics { stateDescription = "page=${index + 1}/${pages.size}" }
        ) {
            // Swiping is disabled only while the current page is the one reporting zoom, so a
            // one-finger drag pans the picture. Keys use page ids, so a deletion does not move one
            // page's remembered state onto another; the index is the fallback key.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("viewer.pager"),
                userScrollEnabled = page == null || zoomedPageId != page.id,
                key = { pages.getOrNull(it)?.id ?: it }
            ) { i ->
                val p = pages.getOrNull(i) ?: return@HorizontalPager
                if (p.att.kind == MessageKind.VIDEO) {
                    // A video gets a uri only when its attachment is local; otherwise null is
                    // passed.
                    val uri = p.att.localUri?.takeIf { AttachmentState.isLocal(p.att) }
                    // Инсет под нижнюю панель кнопок.
                    ViewerVideoPage(
                        uri = uri,
                        active = i == pagerState.currentPage,
                        controlsBottom = 76.dp
                    )
                } else {
                    // When zoomed, onZoom sets the lock to this page. When unzoomed, it clears the
                    // lock only if this page holds it, so a page resetting off-screen cannot
                    // unlock the visible one.
                    ZoomableImage(
                        att = p.att,
                        isCurrent = i == pagerState.currentPage,
                        onZoom = { zoomed ->
                            if (zoomed) zoomedPageId = p.id
                            else if (zoomedPageId == p.id) zoomedPageId = null
                        }
                    )
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircleButton(Icons.AutoMirrored.Filled.ArrowBack, L.t("back"), "viewer.back") {
                    onClose()
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // The title appears only while a page exists. The sender line shows the
                    // own-message label when fromMe is set, and peerName otherwise.
                    page?.let { p ->
                        Column(
                            Modifier
                                .testTag("viewer.title")
                                .heightIn(min = 44.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f))
                                .padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = if (p.message.fromMe) L.t("voice.you") else peerName,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                modifier = Modifier.testTag("viewer.sender")
                            )
                            Text(
                                text = "${Fmt.dayLabel(p.message.sentAt)}, ${Fmt.time(p.message.sentAt)}",
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 12.sp,
                                maxLines = 1,
                                modifier = Modifier.testTag("viewer.date")
                            )
                        }
                    }
                }
                Box {
                    CircleButton(Icons.Filled.MoreHoriz, L.t("viewer.more"), "viewer.more") {
                        menuOpen = true
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // Entries act on the page that was current when the menu was composed. A
                        // missing optional callback hides its entry, while Save is always offered.
                        page?.let { p ->
                            if (onShowInChat != null) {
                                DropdownMenuItem(
                                    text = { Text(L.t("viewer.showInChat")) },
                                    onClick = {
                                        menuOpen = false
                                        onShowInChat(p.message)
                                    },
                                    modifier = Modifier.testTag("viewer.showInChat"),
                                    leadingIcon = {
                                        Icon(
                                            Icons.AutoMirrored.Outlined.Chat,
                                            contentDescription = null
                                        )
                                    }
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(saveTitle(p.att)) },
                                onClick = {
                                    menuOpen = false
                                    save(p)
                                },
                                modifier = Modifier.testTag("viewer.save"),
                                leadingIcon = {
                                    Icon(
                                        Icons.Outlined.SaveAlt,
                                        contentDescription = null
                                    )
                                }
                            )
                            if (onReply != null) {
                                DropdownMenuItem(
                                    text = { Text(L.t("menu.reply")) },
                                    onClick = {
                                        menuOpen = false
                                        onReply(p.message)
                                    },
                                    modifier = Modifier.testTag("viewer.reply"),
                                    leadingIcon = {
                                        Icon(
                                            Icons.Outlined.Reply,
                                            contentDescription = null
                                        )
                                    }
                                )
                            }
                            if (onDelete != null) {
                                DropdownMenuItem(
                                    text = { Text(L.t("menu.delete")) },
                                    onClick = { delete(p.message, onDelete) },
                                    modifier = Modifier.testTag("viewer.menuDelete"),
                                    leadingIcon = {
                                        Icon(
                                            Icons.Outlined.Delete,
                                            contentDescription = null
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // The toast sits 76 dp above the bottom inset, the same inset given to video pages for
            // the button bar.
            toast?.let { (_, message) ->
                Text(
                    text = message,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 76.dp)  // над нижней панелью кнопок
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .testTag("viewer.toast")
                )
            }

            // Нижняя панель: пересылка слева, удаление справа.
            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Opens the forward picker for the current page; does nothing when there is none.
                CircleButton(Icons.AutoMirrored.Outlined.Redo, L.t("menu.forward"), "viewer.forward") {
                    page?.let { forwardPage = it }
                }
                Spacer(Modifier.weight(1f))
                // Delete appears only when the caller supplies onDelete and a page exists.
                if (onDelete != null && page != null) {
                    CircleButton(Icons.Outlined.Delete, L.t("menu.delete"), "viewer.delete") {
                        delete(page.message, onDelete)
                    }
                }
            }
        }
    }

    // Composed outside the Dialog content block, and keyed on forwardPage rather than on the
    // pager. Share is offered only for local files. Forwarding closes the picker and the viewer
    // before passing the single message id to stores.forwardAndOpen with source "viewer".
    forwardPage?.let { p ->
        ForwardPicker(
            exclude = p.message.conversationId,
            onClose = { forwardPage = null },
            // Поделиться файлом другим приложением
            onShare = if (AttachmentState.isLocal(p.att)) {
                { shareAttachment(context, p.att) }
            } else null,
            // Сохранить на устройство; пикер закрывается до запроса разрешения.
            saveTitle = saveTitle(p.att),
            onSave = {
                forwardPage = null
                save(p)
            },
            onPick = { target ->
                forwardPage = null
                onClose()
                stores.forwardAndOpen(
                    ids = listOf(p.message.messageId),
                    target = target,
                    source = "viewer"
                )
            }
        )
    }
}

@Composable
private fun CircleButton(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    // A 44 dp translucent round button. The label is set on the Box semantics and the icon has no
    // description, so each button carries one label. The tag identifies the button in tests.
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = onClick)
            .testTag(tag)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = Color.White)
    }
}

// Pinch-zoom + pan + double-tap. Локальный файл декодируется в фоновом потоке.
@Composable
private fun ZoomableImage(att: AttachmentRef, isCurrent: Boolean, onZoom: (Boolean) -> Unit) {
    val context = LocalContext.current
    val isLocal = AttachmentState.isLocal(att)
    // Decodes on the IO dispatcher whenever localUri or isLocal changes. The value stays null
    // while the attachment is not local, while decoding runs, and when decoding returns nothing.
    val bitmap by produceState<Bitmap?>(null, att.localUri, isLocal) {
        value = if (isLocal) withContext(Dispatchers.IO) {
            att.localUri?.let { decodeForViewer(context, it) }
        } else null
    }
    // A scale of 1 means fit. offset is a pixel translation applied after scaling. box is the
    // measured container size that clamp uses.
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    var offset by offsetState
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var box by boxState

    // Сдвиг ограничен так, чтобы увеличенная картинка не уходила за края.
    fun clamp(o: Offset, s: Float): Offset {
        // At scale s the picture overflows the box by box×(s−1), split across two sides. A
        // 1000×2000 box at 2.5 lets x range over ±750 and y over ±1500. At scale 1 both limits are
        // 0, which pins the picture.
        val maxX = box.width * (s - 1f) / 2f
        val maxY = box.height * (s - 1f) / 2f
        return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
    }

    // Keyed on the boolean, so onZoom fires at start and then only when the scale crosses 1.01,
    // not on every pinch frame.
    LaunchedEffect(scale > 1.01f) { onZoom(scale > 1.01f) }
    // Leaving the current page resets zoom and pan. Through the effect above, this also releases
    // the pager lock.
    LaunchedEffect(isCurrent) { if (!isCurrent) { scale = 1f; offset = Offset.Zero } }

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { box = it }
            .pointerInput(Unit) {
                // Double tap toggles between fit and 2.5×. Zooming in translates by (centre −
                // tap)·(s − 1), which keeps the tapped point under the finger. In a 1000 px wide
                // box, a tap at x=200 gives (500−200)·1.5 = 450, which is within the ±750 clamp.
                detectTapGestures(onDoubleTap = { tap ->
                    if (scale > 1.01f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        scale = 2.5f
                        val c = Offset(box.width / 2f, box.height / 2f)
                        offset = clamp((c - tap) * (scale - 1f), scale)
                    }
                })
            }
            .pointerInput(Unit) {
                // Щипок и сдвиг картинки.
                awaitEachGesture {
                    // The gesture reads and writes the state holders, so each event sees the
                    // latest values; the pan is bounded the same way as clamp.
                    zoomableImageGestures(scaleState, boxState, offsetState)
                }
            }
            .testTag("viewer.image")
            .semantics {
                // Locale.US forces a dot as the decimal separator, as in "zoom=2.5", whatever the
                // device locale.
                stateDescription = "zoom=${"%.1f".format(Locale.US, scale)}"
            },
        contentAlignment = Alignment.Center
    ) {
        // Three outcomes: a decoded bitmap; an attachment that is not local, shown with an
        // optional blurred preview; or a local file with no bitmap.
        bitmap?.let { bm ->
            Image(
                bitmap = bm.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // graphicsLayer scales around the layer centre by default and then
                        // translates, which matches the clamp bounds and the double-tap offset.
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                    },
                contentScale = ContentScale.Fit
            )
        } ?: if (!isLocal) {
            // Не скачано: размытое превью и текст.
            att.previewUri?.let { preview ->
                Box(Modifier.fillMaxSize()) {
                    BlurredImage(preview)
                }
            }
            Text(
                text = L.t("media.notDownloaded"),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(24.dp)
                    .testTag("viewer.notLoaded")
            )
        } else {
            // Локальный файл не удалось декодировать.
            Text(
                text = L.t("file.openFailed"),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(24.dp)
                    .testTag("viewer.imageFailed")
            )
        }
    }
}

// Большая сторона ≤ 2600px.
fun decodeForViewer(ctx: Context, uri: String): Bitmap? = try {
    // Reads the file in two passes. The first pass uses inJustDecodeBounds to read only the
    // dimensions, and the second decodes with the chosen sample size. A fresh stream is opened for
    // the second pass because the first one is used up.
    val target = shareableUri(ctx, uri)
    val bounds =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(target)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val maxSide = 2600
    var sample = 1
    // Doubles the sample until the larger side divided by it is at most 2600. For a 6000×4000
    // image, 6000/2 = 3000 is still too big and 6000/4 = 1500 fits, so sample = 4. If the bounds
    // could not be read, outWidth and outHeight are -1 and sample stays 1.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    ctx.contentResolver.openInputStream(target)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (e: Exception) {
    // Any exception is logged by class name only, and the caller gets null, which ZoomableImage
    // shows as the open-failed text.
    Diagnostics.log("media.image.error", e::class.java.simpleName)
    null
}

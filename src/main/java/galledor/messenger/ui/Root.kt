/*
 * The Compose root over Stores. It provides the stores, the navigation controller and the palette
 * of the chosen theme, and picks what fills the window: the required update window, the optional
 * one until it is put off, the sign-in screens until the account is signed in, the permission
 * prompts after the first sign-in, and then the navigation host with the tabs, the chat, the peer
 * card and the settings screens (route bodies from ComposableSingletonsRoot). Over that it lays
 * the call: the full call screen, or when minimized the call bar and the floating window; the
 * shared voice bar, the "soon" notice, the voice refusal toast and the dialogs for a call's end
 * detail and a refused call permission. It installs CallGate.ask, which asks the system for call
 * permissions, and tells the stores when the app comes to the foreground.
 */
package galledor.messenger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import galledor.messenger.ui.screens.AuthScreen
import galledor.messenger.ui.screens.CallBar
import galledor.messenger.ui.screens.CallScreen
import galledor.messenger.ui.screens.FloatingCallWindow
import galledor.messenger.ui.screens.MainTabs
import galledor.messenger.ui.screens.PermissionKind
import galledor.messenger.ui.screens.Permissions
import galledor.messenger.ui.screens.PermissionsOnboarding
import galledor.messenger.ui.screens.SoftUpdateScreen
import galledor.messenger.ui.screens.UpdateRequiredScreen
import galledor.messenger.ui.screens.UpdateSnooze
import galledor.messenger.ui.screens.VoiceBar
import galledor.messenger.ui.screens.VoiceRefusalToast

@Composable
fun GalledorRoot(stores: Stores) {
    val theme by stores.appearance.theme.collectAsState()
    val language by stores.appearance.language.collectAsState()
    val dark = isSystemInDarkTheme()
    val palette = remember(theme, dark) { Palette.of(theme, dark) }
    // Контроллер переживает смену языка: стек экранов остаётся прежним.
    val nav = rememberNavController()
    // Смена языка перестраивает всё дерево, и каждый L.t читается заново.
    key(language) {
        CompositionLocalProvider(LocalStores provides stores, LocalNav provides nav, LocalPalette provides palette) {
            MaterialTheme(
                colorScheme = if (palette.isDark)
                    darkColorScheme(primary = palette.accent, background = palette.bg, surface = palette.surface)
                else
                    lightColorScheme(primary = palette.accent, background = palette.bg, surface = palette.surface),
            ) { RootContent(stores, nav) }
        }
    }
}

@Composable
private fun RootContent(stores: Stores, nav: NavHostController) {
    val auth by stores.auth.collectAsState()
    val update by stores.update.collectAsState()
    val call by stores.currentCall.collectAsState()
    val minimized by stores.callMinimized.collectAsState()
    val palette = LocalPalette.current
    // Вкладка главного экрана; «открыть чат» переключает её на чаты.
    val tab = remember { mutableStateOf(Tab.entries.firstOrNull { it.key == stores.lastTab } ?: Tab.CHATS) }
    var onboarded by remember { mutableStateOf(Permissions.onboardingDone(stores)) }

    // Возврат приложения на экран — стор пересчитывает показ «Подключение…».
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) stores.appBecameActive()
        }
        lifecycle.addObserver(observer)
        GalledorRootLifecycleDisposable(lifecycle, observer)
    }

    CallGateInstaller()

    // Выход из аккаунта: следующий вход начинается с вкладок, а не с экрана, открытого до выхода.
    LaunchedEffect(auth) {
        if (auth != AuthState.SignedIn && nav.currentBackStackEntry != null) nav.popBackStack("tabs", inclusive = false)
    }

    // Необязательное обновление: показывается, пока не отложено («Пропустить» — на remindHours).
    val snooze = remember { UpdateSnooze(stores.flagsPrefs) }
    val u = update
    var putOff by remember(u) { mutableStateOf(false) }
    val soft = remember(u) { if (u != null && !u.required) snooze.decision(u) else null }

    Box(Modifier.fillMaxSize().background(palette.bg)) {
        when {
            u != null && u.required -> UpdateRequiredScreen(u)
            u != null && soft != null && soft.first && !putOff -> {
                LaunchedEffect(soft) { logUpdateShown(soft) }
                SoftUpdateScreen(u) { snooze.later(u); putOff = true }
            }
            auth != AuthState.SignedIn -> AuthScreen(auth)
            !onboarded -> PermissionsOnboarding(stores) { onboarded = true }
            else -> MainContent(stores, nav, tab)
        }

        val c = call
        if (c != null && !minimized) {
            HideKeyboardUnderCall()
            CallScreen(stores)
        } else if (c != null) {
            FloatingCallWindow(c, onTap = { expandCall(stores, "mini") })
        }

        SoonNoticeToast(Modifier.align(Alignment.BottomCenter))
        VoiceRefusalToast()
        CallEndNoticeDialog(stores)
        PermissionDeniedDialog()
    }
}

/** Главный экран: полоска звонка и голосового сверху, под ними — навигация по экранам. */
@Composable
private fun MainContent(stores: Stores, nav: NavHostController, tab: MutableState<Tab>) {
    val call by stores.currentCall.collectAsState()
    val minimized by stores.callMinimized.collectAsState()
    LaunchedEffect(nav) { stores.openChatRequests.collect(OpenChatCollector(nav, tab)) }
    val c = call
    val callBar = c != null && minimized
    val voiceBar = stores.audio.shared.value != null
    Column(Modifier.fillMaxSize()) {
        if (c != null && minimized) CallBar(c) { expandCall(stores, "bar") }
        VoiceBar(topInset = !callBar)
        // Полоска над экранами уже отступила от статус-бара — экраны под ней отступ не повторяют.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .then(if (callBar || voiceBar) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
        ) { RootNavHost(nav, tab) }
    }
}

@Composable
private fun RootNavHost(nav: NavHostController, tab: MutableState<Tab>) {
    NavHost(nav, startDestination = "tabs") {
        composable("tabs") { MainTabs(tab) }
        composable(
            "chat/{id}?search={search}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("search") { type = NavType.BoolType; defaultValue = false },
            ),
            content = ComposableSingletonsRoot.chatRoute,
        )
        composable(
            "peer/{id}?from={from}&call={call}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("from") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("call") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
            content = ComposableSingletonsRoot.peerCardRoute,
        )
        composable("settings", content = ComposableSingletonsRoot.settingsRoute)
        composable("appearance", content = ComposableSingletonsRoot.appearanceRoute)
        composable("wallpapers", content = ComposableSingletonsRoot.wallpapersRoute)
        composable("nameColor", content = ComposableSingletonsRoot.nameColorRoute)
        composable("language", content = ComposableSingletonsRoot.languageRoute)
        composable("blocked", content = ComposableSingletonsRoot.blockedPeopleRoute)
        composable("notifications", content = ComposableSingletonsRoot.notificationsRoute)
        composable("connTest", content = ComposableSingletonsRoot.connTestRoute)
        composable("diagcall", content = ComposableSingletonsRoot.diagCallRoute)
        composable("deleteAccount", content = ComposableSingletonsRoot.deleteAccountRoute)
    }
}

private fun expandCall(stores: Stores, from: String) {
    Diagnostics.log("call.expand", from)
    stores.setCallMinimized(false)
}

/** Запрос разрешений для звонка у системы: ставится в CallGate.ask, пока корень на экране. */
@Composable
private fun CallGateInstaller() {
    val pending = remember { mutableStateOf<((Map<String, Boolean>) -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val reply = pending.value
        pending.value = null
        reply?.invoke(results)
    }
    DisposableEffect(launcher) {
        CallGate.ask = { permissions, reply ->
            pending.value = reply
            launcher.launch(permissions)
        }
        CallGateDisposable()
    }
}

// Экран звонка поверх открытой клавиатуры: клавиатура прячется.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HideKeyboardUnderCall() {
    val take = TakeFocusAction(WindowInsets.isImeVisible, LocalFocusManager.current, LocalSoftwareKeyboardController.current)
    LaunchedEffect(Unit) { take() }
}

/**
 * While the IME is shown, drops the focus and hides the keyboard.
 */
private class TakeFocusAction(
    private val imeUp: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        if (!imeUp) return
        Diagnostics.log("focus.take", "ime shown over window, hiding")
        focus.clearFocus(force = true)
        // With a null controller only the focus is cleared.
        keyboard?.hide()
    }
}

// Короткое уведомление «скоро будет»: снизу, само гаснет через 1,8 с, по тапу — сразу.
@Composable
private fun SoonNoticeToast(modifier: Modifier) {
    val soon = SoonNotice.text.collectAsState()
    clearSoonNoticeLater(soon)
    val scope = rememberCoroutineScope()
    val text = soon.value ?: return
    Text(
        text,
        modifier.navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 96.dp)
            .clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.78f))
            .clickable { scope.launch { clearSoonNotice() } }
            .padding(horizontal = 16.dp, vertical = 10.dp).testTag("soon.notice"),
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}

// Почему звонок закончился, если это надо объяснить: нет микрофона или прошлый звонок ещё закрывается.
@Composable
private fun CallEndNoticeDialog(stores: Stores) {
    val notice by stores.callEndNotice.collectAsState()
    val ctx = LocalContext.current
    when (notice) {
        CallEndDetail.MIC_DENIED -> AlertDialog(
            onDismissRequest = { stores.clearCallEndNotice() },
            confirmButton = {
                TextButton(onClick = { stores.clearCallEndNotice(); Permissions.openSettings(ctx) },
                    content = ComposableSingletonsRoot.settingsButton)
            },
            dismissButton = { TextButton(onClick = { stores.clearCallEndNotice() }, content = ComposableSingletonsRoot.closeButton) },
            title = ComposableSingletonsRoot.micDeniedTitle,
            text = ComposableSingletonsRoot.micDeniedHint,
            modifier = Modifier.testTag("call.endDetail.micDenied"),
        )
        CallEndDetail.PREVIOUS_CALL_ENDING -> AlertDialog(
            onDismissRequest = { stores.clearCallEndNotice() },
            confirmButton = { TextButton(onClick = { stores.clearCallEndNotice() }, content = ComposableSingletonsRoot.okButton) },
            text = ComposableSingletonsRoot.previousCallEndingText,
            modifier = Modifier.testTag("call.endDetail.previousCallEnding"),
        )
        null -> Unit
    }
}

// Разрешение для звонка не дали: что без него не работает и переход в настройки.
@Composable
private fun PermissionDeniedDialog() {
    val denied by CallGate.denied.collectAsState()
    val kind: PermissionKind = denied ?: return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { CallGate.denied.value = null },
        confirmButton = {
            TextButton(onClick = { CallGate.denied.value = null; Permissions.openSettings(ctx) },
                content = ComposableSingletonsRoot.settingsButton)
        },
        dismissButton = { TextButton(onClick = { CallGate.denied.value = null }, content = ComposableSingletonsRoot.closeButton) },
        title = { Text(kind.title) },
        text = { Text(kind.deniedText) },
        modifier = Modifier.testTag("call.permissionDenied"),
    )
}

/*
 * Renders the update window in two variants, a forced one and an optional one, both built on one
 * frame: a title, a scrolling body and a bottom sheet. Each screen collects the self-update state
 * from LocalStores. While showsPanel() is true, the buttons give way to the download panel and the
 * bottom sheet's height is capped. Pressing update hides the keyboard and calls updateNow with a
 * lambda that opens info.url. A false result sets a local openFailed flag, which shows an error
 * line above the buttons. Texts and labels come from L by key.
 */
package galledor.messenger.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.SelfUpdateState
import galledor.messenger.ui.UpdateInfo

// Один макет окна обновления — и для принудительного, и для необязательного.
// Заголовок — версия, ради которой окно появилось. Кнопка «Обновиться» сменяется
// панелью закачки (см. SelfUpdate.kt).
//
// В принудительном режиме кнопки «Пропустить» нет.

private val SecondaryHeight = 52.dp

/**
 * A null or empty latestVersion both fall through to the untitled key, so an empty string is never
 * formatted into the title.
 */
private fun updateTitle(info: UpdateInfo): String {
    val text = info.latestVersion?.takeIf { it.isNotEmpty() }
        ?.let { L.f("updateWin.title", it) }
    return text ?: L.t("updateWin.titleNoVersion")
}

/** Открыть ссылку на новую версию в браузере; false — открыть её нечем. [tag] — какое окно открывает. */
internal fun openUpdateLink(ctx: Context, url: String, tag: String): Boolean = try {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    Diagnostics.log("update.open", tag)
    true
} catch (e: ActivityNotFoundException) {
    Diagnostics.log("update.open.failed", "$tag ${e.javaClass.simpleName}")
    false
}

// Строка ошибки над кнопками: ссылку открыть не удалось.
@Composable
private fun UpdateOpenFailed() {
    Text(
        L.t("update.openFailedAndroid"), Modifier.testTag("update.openFailed"),
        color = LocalPalette.current.error, fontSize = 15.sp,
    )
}

// Общий каркас окна обновления: заголовок, прокручиваемое тело и нижний лист
// с кнопками или панелью закачки.
@Composable
private fun UpdateWindowFrame(
    title: String,
    rootTag: String,
    bottomScrolls: Boolean,
    body: @Composable ColumnScope.() -> Unit,
    bottom: @Composable ColumnScope.() -> Unit,
) {
    // The palette is read once here and supplies the background, the text colour and the accent
    // used by every part of the frame.
    val p = LocalPalette.current
    // The root fills the screen and keeps clear of the status and navigation bars. Its modifier
    // goes through takeFocusFromInput first, and the test tag is added to the result.
    Column(
        takeFocusFromInput(
            Modifier.fillMaxSize().background(p.bg)
                .statusBarsPadding().navigationBarsPadding(),
        ).testTag(rootTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is capped at three lines with an ellipsis, so a long translated title cannot
        // push the body and buttons off screen.
        Text(
            title,
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 12.dp)
                .testTag("update.title"),
            color = p.text,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )

        // Тело занимает оставшееся место и прокручивается, если не помещается.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp).testTag("update.body"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) { body() }

        // При показанной панели закачки нижний лист ограничен по высоте и прокручивается.
        val bottomModifier = Modifier.fillMaxWidth()
            .then(
                if (bottomScrolls) {
                    // The 340dp cap is what makes the scroll take effect. Without a maximum height
                    // the sheet would grow to fit the whole panel, and the weighted body above
                    // would shrink instead.
                    Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState())
                } else {
                    // With no panel the sheet is simply as tall as its buttons.
                    Modifier
                },
            )
            .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 16.dp)
        // Нижний лист: кнопки или панель закачки.
        Column(
            bottomModifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) { bottom() }
    }
}

// Список изменений: по строке на пункт, ведущие маркеры («•» и «-») снимаются,
// пустые строки пропускаются.
@Composable
private fun UpdateNotes(text: String) {
    val p = LocalPalette.current
    // Markers are stripped in a fixed order: trim, one leading "•", one leading "-", then trim
    // again. So " • Faster sync\n\n-Fix " gives ["Faster sync", "Fix"]. For "• - x", the space
    // left after removing "•" blocks the dash removal, and the line becomes "- x".
    val bullets = text.split("\n")
        .map { it.trim().removePrefix("•").removePrefix("-").trim() }
        .filter { it.isNotEmpty() }
    bullets.forEach { line ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The 8dp top padding lowers the 7dp dot toward the first line of the 17sp text beside
            // it.
            Box(Modifier.padding(top = 8.dp).size(7.dp).clip(CircleShape).background(p.accent))
            Text(line, color = p.text2, fontSize = 17.sp)
        }
    }
}

// Вторичная кнопка: приглушённая круглая заливка высотой SecondaryHeight, текст в одну строку.
@Composable
private fun SkipButton(title: String, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The fill is text2 at 14% alpha, a muted shade of the same colour as the label.
    Box(
        Modifier.fillMaxWidth().height(SecondaryHeight).clip(CircleShape).background(p.text2.copy(alpha = 0.14f))
            .clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = p.text2, fontSize = 18.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
}

// Принудительное окно: только «Обновиться», без «Пропустить».
@Composable
fun UpdateRequiredScreen(info: UpdateInfo) {
    val ctx = LocalContext.current
    val stores = LocalStores.current
    // Collecting as state makes the screen recompose on every self-update change, which swaps the
    // button for the panel without any extra code.
    val selfUpdate by stores.selfUpdate.collectAsState()
    val hideKeyboard = rememberHideKeyboard()
    // Ссылку на обновление открыть не удалось.
    var openFailed by remember { mutableStateOf(false) }
    val p = LocalPalette.current

    // bottomScrolls and the when branch read showsPanel() from the same snapshot, so the height
    // cap and the panel always appear together. Passing onLater = null gives the panel no way to
    // postpone a forced update.
    UpdateWindowFrame(
        title = updateTitle(info),
        rootTag = "update.required",
        bottomScrolls = selfUpdate.showsPanel(),
        body = {
            // Сообщение из UpdateInfo, если оно есть, иначе стандартный текст.
            Text(info.message ?: L.t("update.body"), color = p.text2, fontSize = 17.sp)
            info.whatsNew?.takeIf { it.isNotEmpty() }?.let { UpdateNotes(it) }
        },
        bottom = {
            if (openFailed) UpdateOpenFailed()
            SelfUpdateSizeLine(selfUpdate)
            when {
                // Панель закачки вместо кнопки.
                selfUpdate.showsPanel() ->
                    SelfUpdatePanel(selfUpdate, stores, onLater = null) {
                        // Запасной путь: открыть ссылку на обновление.
                        openFailed = !openUpdateLink(ctx, info.url, "required")
                    }
                else -> {
                    // The Spacer after this button matches the Skip button's height, so the bottom
                    // sheet keeps the same size as on the optional screen.
                    AuthButton(L.t("update.button"), tag = "update.open") {
                        hideKeyboard()
                        // openFailed is reassigned on every press, so a later successful attempt
                        // clears the error line shown by an earlier failure.
                        openFailed = !updateNow(selfUpdate, stores) { openUpdateLink(ctx, info.url, "required") }
                    }
                    // Отступ высотой со вторичную кнопку.
                    Spacer(Modifier.height(SecondaryHeight))
                }
            }
        },
    )
}

// Необязательное окно: «Обновиться» и «Пропустить».
@Composable
fun SoftUpdateScreen(info: UpdateInfo, onLater: () -> Unit) {
    val ctx = LocalContext.current
    val stores = LocalStores.current
    // This screen follows the same state flow as the forced one, but it hands onLater to the panel
    // so the user can still postpone during a download.
    val state by stores.selfUpdate.collectAsState()
    val hideKeyboard = rememberHideKeyboard()
    var openFailed by remember { mutableStateOf(false) }

    // Unlike the forced screen, the body shows only the change notes, and it stays empty when
    // whatsNew is null or empty.
    UpdateWindowFrame(
        title = updateTitle(info),
        rootTag = "update.soft",
        bottomScrolls = state.showsPanel(),
        body = {
            info.whatsNew?.takeIf { it.isNotEmpty() }?.let { UpdateNotes(it) }
        },
        bottom = {
            if (openFailed) UpdateOpenFailed()
            SelfUpdateSizeLine(state)
            when {
                // Панель закачки вместо кнопок.
                state.showsPanel() ->
                    SelfUpdatePanel(state, stores, onLater = onLater) {
                        // This fallback is tagged "soft" so that link openings from this screen
                        // can be told apart from the forced one's "required".
                        openFailed = !openUpdateLink(ctx, info.url, "soft")
                    }
                else -> {
                    AuthButton(L.t("update.button"), tag = "update.now") {
                        hideKeyboard()
                        // The choice is logged before updateNow runs, so it is recorded even if
                        // the update then fails.
                        Diagnostics.log("update.soft", "now")
                        openFailed = !updateNow(state, stores) { openUpdateLink(ctx, info.url, "soft") }
                    }
                    // Skip only logs and calls onLater. It leaves both the self-update state and
                    // openFailed unchanged.
                    SkipButton(L.t("updateWin.skip"), "update.later") {
                        Diagnostics.log("update.soft", "later")
                        onLater()
                    }
                }
            }
        },
    )
}

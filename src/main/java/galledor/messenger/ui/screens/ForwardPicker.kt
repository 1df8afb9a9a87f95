/*
 * Shows a modal bottom sheet for choosing where to forward something. It reads conversations,
 * contacts and support-chat state from the shared stores and merges them into one target list. It
 * then narrows that list by an optional name search and draws it as a grid. The list is rebuilt on
 * every recomposition from the latest collected values, and only the search toggle and the query
 * are kept between frames. A tap hands the caller either a conversation id or a user id, and the
 * share, save and cancel actions go straight to the caller's callbacks, with SheetButton drawing
 * the bottom buttons.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef

/** Выбор чата для пересылки.
 *
 * Шапка: заголовок + подпись, слева кнопка-лупа раскрывает строку поиска (фильтр по имени),
 * справа кнопка «Поделиться» (если задан [onShare]); внизу «Сохранить …» (необязат.,
 * [saveTitle]/[onSave]) и «Отмена». Сетка: сначала существующие диалоги (кроме [exclude]),
 * затем активные контакты без диалога; тап по ячейке вызывает [onPick]. Чат поддержки
 * скрыт, если это не разработчик и нет согласия на ИИ. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardPicker(
    exclude: String,
    onClose: () -> Unit,
    onShare: (() -> Unit)? = null,
    saveTitle: String? = null,
    onSave: (() -> Unit)? = null,
    onPick: (String) -> Unit,
) {
    val palette = LocalPalette.current
    val stores = LocalStores.current
    val spans by stores.conversations.collectAsState()
    val contacts by stores.contacts.collectAsState()
    // remember keeps the flow object read on the first composition, so collectAsState keeps
    // collecting that same flow. The value stays null until the flow first emits.
    val support by remember { stores.chat.support }.collectAsState(initial = null)
    // While support is still null, blocked compares null with a non-null userId and returns false,
    // so nothing is hidden until the support info arrives.
    val supportAIConsent by remember { stores.chat.supportAIConsent }.collectAsState(initial = null)

    // чат поддержки скрыт, если это не разработчик и нет согласия на ИИ
    fun blocked(userId: String): Boolean =
        support?.userId == userId && support?.isDeveloper != true && supportAIConsent != true

    // Both values survive recomposition. The query is cleared whenever the search row is closed.
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // This requester is attached only to the search field, so it is usable only while searchOpen
    // is true.
    val focus = remember { FocusRequester() }

    // The c-/u- key prefixes keep grid keys distinct even if a conversation id and a user id share
    // the same text. A null conversationId marks a contact that has no dialog yet.
    class Target(val key: String, val peer: PeerRef, val conversationId: String?)

    // существующие диалоги (кроме текущего и скрытой поддержки)
    val chatTargets = spans.filter { it.conversationId != exclude && !blocked(it.peer.userId) }
        .map { Target("c-${it.conversationId}", it.peer, it.conversationId) }
    // плюс активные контакты без существующего диалога
    val chatUserIds = spans.map { it.peer.userId }.toSet()
    // chatUserIds is built from all spans, including the excluded conversation and blocked ones.
    // For example, if the excluded chat is with user A, then A is not offered as a contact either.
    val contactTargets = contacts.filter { it.active && !blocked(it.userId) && it.userId !in chatUserIds }
        .map { Target("u-${it.userId}", it, null) }
    // The order is fixed: dialogs first, in the order of spans, then contacts in the order of the
    // contacts list.
    val all = chatTargets + contactTargets

    // Trimming means a query of only spaces shows the whole list. For example, "  an " matches
    // "Anna" because the match ignores case.
    val needle = query.trim()
    // The filter matches a substring of displayName only, and it is applied after the exclusion
    // and blocking rules, so search never brings back hidden targets.
    val visible = if (needle.isEmpty()) all else all.filter { it.peer.displayName.contains(needle, ignoreCase = true) }

    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // лист высотой ~0.62 экрана
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = palette.bg,
        modifier = Modifier.testTag("forward.picker"),
    ) {
        // The height fraction 0.62 applies to the maximum height the sheet gives its content. The
        // weighted grid box below takes whatever the header, search row and buttons leave over.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.62f)
                .navigationBarsPadding(),
        ) {
            // шапка: лупа · заголовок + подпись · «Поделиться»
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(bottom = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The title is centred in the whole Box, while the two icon buttons are pinned to
                // its edges. The title therefore stays centred whether or not the share button is
                // present.
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(L.t("forward.title"), color = palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(L.t("forward.subtitle"), color = palette.text2, fontSize = 12.sp)
                }
                IconButton(
                    {
                        // Closing search also empties the query, so the next time it opens the
                        // full list is shown and the placeholder is visible.
                        searchOpen = !searchOpen
                        if (!searchOpen) query = ""
                    },
                    Modifier
                        .align(Alignment.CenterStart)
                        .semantics(mergeDescendants = false) { contentDescription = L.t("forward.search") }
                        .testTag("forward.search"),
                ) { Icon(Icons.Filled.Search, null, tint = palette.text) }
                // The share button is only composed when a callback is supplied. Without it, the
                // right edge of the header stays empty.
                if (onShare != null) {
                    IconButton(
                        onShare,
                        Modifier
                            .align(Alignment.CenterEnd)
                            .semantics(mergeDescendants = false) { contentDescription = L.t("menu.share") }
                            .testTag("forward.share"),
                    ) { Icon(Icons.Filled.Share, null, tint = palette.text) }
                }
            }
            // строка поиска (по нажатию на лупу, фильтрует по имени)
            if (searchOpen) {
                // The Unit key makes the effect run each time the search row enters composition,
                // meaning on every open. runCatching swallows any exception thrown by
                // requestFocus, so a failed focus request cannot crash the sheet.
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                Box(
                    Modifier
                        .fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp)
                        .height(40.dp).clip(RoundedCornerShape(12.dp)).background(palette.surface)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder sits in the same Box under the text field and is drawn only
                    // while the query is empty, so it disappears on the first typed character.
                    if (query.isEmpty()) Text(L.t("forward.search"), color = palette.text2, fontSize = 17.sp)
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = TextStyle(color = palette.text, fontSize = 17.sp),
                        cursorBrush = SolidColor(palette.accent),
                        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("forward.searchField"),
                    )
                }
            }
            // сетка: сначала существующие диалоги, затем контакты
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // This branch covers both an empty target list and a search that matches nothing,
                // and shows the same message for both.
                if (visible.isEmpty()) {
                    Text(
                        L.t("forward.empty"),
                        color = palette.text2,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 40.dp).testTag("forward.empty"),
                    )
                } else {
                    // Adaptive(76.dp) fits as many columns of at least 76dp as the width allows.
                    // For example, on a 360dp sheet the 24dp side padding leaves 336dp. Four
                    // columns take 4·76 + 3·4 = 316dp, which fits, while five would need 396dp, so
                    // four columns are used.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(76.dp),
                        modifier = Modifier.fillMaxSize().testTag("forward.grid"),
                        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Stable keys keep item identity when filtering removes entries. onPick
                        // gets the conversationId for dialogs and the userId for contacts, so the
                        // caller must tell the two kinds of id apart.
                        items(visible, key = { it.key }) { target ->
                            Column(
                                Modifier.fillMaxWidth().clickable { onPick(target.conversationId ?: target.peer.userId) },
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Names are cut to one line so every cell has the same height in
                                // the grid rows.
                                Text(
                                    target.peer.displayName,
                                    color = palette.text,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
            // нижние кнопки: «Сохранить …» (необязат.) + «Отмена»
            Column(
                Modifier
                    .padding(horizontal = 12.dp).padding(top = 4.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The save button needs both a title and a callback. If either is missing, only
                // Cancel is shown.
                if (saveTitle != null && onSave != null) {
                    SheetButton(saveTitle, "forward.save", onSave)
                }
                // Cancel calls onClose, the same callback used when the sheet is dismissed by
                // swiping or tapping outside.
                SheetButton(L.t("cancel"), "forward.cancel", onClose)
            }
        }
    }
}

/** Кнопка-пилюля нижнего листа. */
@Composable
private fun SheetButton(title: String, tag: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The Box is clipped before the background and the clickable are applied, so the fill and the
    // ripple both follow the 16dp rounded shape. The tag is applied last and covers the whole 50dp
    // pill.
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface)
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

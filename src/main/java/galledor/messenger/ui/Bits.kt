/*
 * Shared Compose pieces for the messenger UI: avatars, message status icons, message previews,
 * settings-style cards and rows, a primary button, a name row that can wrap, a connection banner
 * and a modifier that hides the keyboard. Most take a Palette argument so colours follow the
 * theme, while ConnectionStatus reads LocalPalette itself. User-facing labels are looked up by key
 * through L.t, and several keys are built from enum names. The components share no state: NameRow
 * keeps its own overflow flag for each name, and each call of hideKeyboardOnTouch keeps its own
 * FocusRequester.
 */
package galledor.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.screens.AsyncImage

/**
 * Draws a circle of size dp. It shows the photo when peer.avatar is set. Otherwise it shows a
 * colour gradient chosen from peer.nameColor, a soft highlight, and either the initial letter or a
 * person icon.
 */
@Composable
fun AvatarView(peer: PeerRef, size: Int = 58) {
    val avatar = peer.avatar
    if (avatar != null) {
        // The grey background fills any part of the circle the image leaves uncovered.
        Box(
            Modifier.size(size.dp).clip(CircleShape).background(Color(0xFFB8C4D0))
                .testTag("avatar.photo"),
        ) { AsyncImage(avatar.uri) }
        // The early return keeps the gradient, highlight and letter from being drawn for photo
        // avatars.
        return
    }
    // avatarGradient gives a pair, used as the top and bottom colours of the vertical gradient.
    val (from, to) = peer.nameColor.avatarGradient
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(Brush.verticalGradient(listOf(from, to))),
        contentAlignment = Alignment.Center,
    ) {
        // Верхний блик: овал с радиальным градиентом white 30%→0
        val d = size.toDouble()
        // Highlight geometry scales with size: at the default 58 the top inset is 3.48 dp and the
        // oval is 37.12 × 24.36 dp.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = (d * 0.06).toFloat().dp)
                .size(width = (d * 0.64).toFloat().dp, height = (d * 0.42).toFloat().dp)
                .clip(GenericShape { bounds, _ -> addOval(Rect(0f, 0f, bounds.width, bounds.height)) })
                .background(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.3f), Color.Transparent))),
        )
        // A null initialLetter falls back to the person icon.
        val letter = peer.initialLetter
        if (letter != null) {
            // The letter is sized in sp (58 × 0.4 = 23.2 sp) while the circle is in dp, so the
            // system font scale enlarges the letter but not the circle.
            Text(letter, color = Color.White, fontSize = (d * 0.4).sp, fontWeight = FontWeight.Bold)
        } else {
            // At size 58 the icon is 58 × 0.45 = 26.1 dp.
            Icon(Icons.Filled.Person, null, Modifier.size((d * 0.45).toFloat().dp), tint = Color.White)
        }
    }
}

/** Glassmorphism-пилюля: тень, фон glass и тонкая рамка 0.5. */
fun Modifier.glass(p: Palette, shape: Shape = CircleShape): Modifier =
    this.shadow(
        elevation = 6.dp,
        shape = shape,
        ambientColor = Color.Black.copy(alpha = 0.12f),
        spotColor = Color.Black.copy(alpha = 0.12f),
    ).clip(shape)
    .background(p.glass)
    .border(
        0.5.dp,
        if (p.isDark) Color.White.copy(alpha = 0.1f) else Color.Black.copy(alpha = 0.06f),
        shape,
    )

/**
 * Picks an icon and tint for each status. The content description key is "status." plus the
 * lowercased enum name, so READ reads "status.read".
 */
@Composable
fun StatusIcon(status: MessageStatus, p: Palette, size: Int = 16, listTint: Color? = null) {
    when (status) {
        // SENDING and FAILED ignore listTint; only WAITING, DELIVERED and READ let it override
        // their colour.
        MessageStatus.SENDING -> {
            val c = p.text2
            Icon(
                Icons.Outlined.Schedule,
                L.t("status.${status.name.lowercase()}"),
                Modifier.size(size.dp),
                tint = c,
            )
        }
        // WAITING shows a single check, while DELIVERED and READ share the double check.
        MessageStatus.WAITING ->
            Icon(Icons.Filled.Check, L.t("status.${status.name.lowercase()}"), Modifier.size(size.dp), tint = listTint ?: p.text2)
        MessageStatus.DELIVERED ->
            Icon(Icons.Filled.DoneAll, L.t("status.${status.name.lowercase()}"), Modifier.size(size.dp), tint = listTint ?: p.text2)
        // READ differs from DELIVERED only by its accent tint, so when listTint is given the two
        // look the same.
        MessageStatus.READ ->
            Icon(Icons.Filled.DoneAll, L.t("status.${status.name.lowercase()}"), Modifier.size(size.dp), tint = listTint ?: p.accent)
        MessageStatus.FAILED ->
            Icon(Icons.Outlined.ErrorOutline, L.t("status.${status.name.lowercase()}"), Modifier.size(size.dp), tint = p.error)
    }
}

/** Короткое текстовое превью сообщения. */
val Message.preview: String
    get() {
        // Only the first attachment is consulted, for a voice duration or a file name.
        val att = attachments.firstOrNull()
        return when (kind) {
            // A TEXT message whose text is null previews as an empty string.
            MessageKind.TEXT -> text ?: ""
            // With durationSec present the label gets " (" + Fmt.duration + ")" appended. With no
            // attachment or no duration the label stands alone.
            MessageKind.VOICE -> L.t("kind.voice") + (att?.durationSec?.let { " (${Fmt.duration(it)})" } ?: "")
            MessageKind.AUDIO -> L.t("kind.audio")
            // A non-null caption is appended after " · ".
            MessageKind.PHOTO -> L.t("kind.photo") + (text?.let { " · $it" } ?: "")
            MessageKind.VIDEO -> L.t("kind.video") + (text?.let { " · $it" } ?: "")
            MessageKind.FILE -> L.t("kind.file") + (att?.fileName?.let { " · $it" } ?: "")
            // Only the contact's name is appended, after " · ".
            MessageKind.CONTACT -> L.t("kind.contact") + (contact?.let { " · ${it.name}" } ?: "")
            MessageKind.LOCATION -> L.t("kind.location")
            // Missed-call wording comes entirely from CallText.chatLabel.
            MessageKind.CALL_MISSED -> CallText.chatLabel(this)
            // Pin notices produce an empty preview.
            MessageKind.PIN_NOTICE -> ""
        }
    }

/**
 * Small glyph for each message kind. TEXT and PIN_NOTICE fall to else and get null, so callers
 * must handle a missing icon.
 */
val Message.kindIcon: ImageVector?
    get() = when (kind) {
        MessageKind.VOICE -> Icons.Filled.Mic
        MessageKind.AUDIO -> Icons.Filled.MusicNote
        MessageKind.PHOTO -> Icons.Outlined.Image
        MessageKind.VIDEO -> Icons.Outlined.Videocam
        MessageKind.FILE -> Icons.Outlined.Description
        MessageKind.CONTACT -> Icons.Outlined.Person
        MessageKind.LOCATION -> Icons.Outlined.Place
        MessageKind.CALL_MISSED -> Icons.Filled.PhoneMissed
        else -> null
    }

/** Карточка-группа: radius 24, фон surface. */
@Composable
fun Card(p: Palette, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background keeps the rows' click ripples inside the 24 dp rounded
    // corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(p.surface),
        content = content,
    )
}

/**
 * Строка в карточке: иконка-плитка 34×34 (r 9, фон iconColor),
 * заголовок 19, опциональный subtitle, trailing, разделитель под текстом.
 */
@Composable
fun CardRow(
    p: Palette,
    icon: ImageVector? = null,
    iconColor: Color = Color.Gray,
    title: String,
    titleColor: Color? = null,
    last: Boolean = false,
    onClick: (() -> Unit)? = null,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // clickable comes before padding, so the whole width including the 16 dp side padding
    // responds. With onClick null the row takes no clicks.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With icon null, both the tile and its 14 dp spacer are dropped, so the text starts right
        // at the padding.
        if (icon != null) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(iconColor),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(20.dp), tint = Color.White) }
            Spacer(Modifier.width(14.dp))
        }
        // The separator sits inside this weighted Column, so it starts under the text rather than
        // under the icon tile.
        Column(Modifier.weight(1f)) {
            // A row with a subtitle uses 10 dp vertical padding instead of 16, which offsets part
            // of the extra text line.
            Row(
                Modifier.fillMaxWidth().padding(vertical = if (subtitle != null) 10.dp else 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (subtitle != null) {
                    // fill = false lets the title block shrink to its content instead of claiming
                    // all the space ahead of trailing.
                    Column(Modifier.weight(1f, fill = false)) {
                        Text(title, color = titleColor ?: p.text, fontSize = 19.sp)
                        Text(subtitle, color = p.text2, fontSize = 14.sp, modifier = Modifier.testTag("settings.sub"))
                    }
                } else {
                    Text(title, color = titleColor ?: p.text, fontSize = 19.sp)
                }
                // This weighted spacer pushes the trailing content to the right edge.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically, content = trailing)
            }
            // The last row in a card leaves out the 1 dp separator.
            if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
        }
    }
}

@Composable
fun Chevron(p: Palette) {
    // Trailing arrow for navigable rows, in the secondary text colour.
    Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = p.text2)
}

/** Большая круглая кнопка высотой 60. */
@Composable
fun PrimaryButton(p: Palette, title: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the accent drops to half alpha and clickable is left off entirely, so taps do
    // nothing.
    Box(
        Modifier.fillMaxWidth().height(60.dp).clip(CircleShape)
            .background(p.accent.copy(alpha = if (enabled) 1f else 0.5f))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = p.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
}

/** Блок-подсказка. */
@Composable
fun HintCard(p: Palette, text: String) {
    // Padding comes after the border, so the 16 dp inset is inside the frame.
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.surface)
            .border(1.dp, p.line, RoundedCornerShape(18.dp)).padding(16.dp),
        color = p.text2,
        fontSize = 15.sp,
    )
}

/**
 * Имя в одну строку; если оно не влезает и в нём есть пробел — первое слово
 * остаётся в первой строке, остаток выводится второй строкой цветом color2.
 */
@Composable
fun NameRow(
    name: String,
    color: Color,
    color2: Color,
    modifier: Modifier = Modifier,
    onNameClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Splits at the first space only: "A B C" becomes ["A", "B C"], and a name with no space stays
    // as one part.
    val parts = name.split(" ", limit = 2)
    // Keyed on name, so a new name starts unsplit again instead of keeping the previous name's
    // split layout.
    var overflow by remember(name) { mutableStateOf(false) }
    // The same click handler is applied to both lines.
    val base = if (onNameClick != null) Modifier.clickable(onClick = onNameClick) else Modifier
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The first layout shows the full name. If it overflows and contains a space,
            // onTextLayout sets overflow, and the next composition shows the first word here and
            // the rest below. The flag is only ever set to true, so widening the row later does
            // not rejoin the name.
            Text(
                text = if (overflow) parts[0] else name,
                color = color,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.weight(1f).then(base),
                onTextLayout = {
                    if (!overflow && parts.size > 1 && it.hasVisualOverflow) overflow = true
                },
            )
            // The name takes weight 1f, so the spacer and trailing keep their natural width at the
            // end.
            Spacer(Modifier.width(6.dp))
            trailing()
        }
        // The second line appears only after a split, in color2 at 15 sp.
        if (overflow && parts.size > 1) {
            Text(
                parts[1],
                color = color2,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().then(base),
            )
        }
    }
}

@Composable
fun ConnectionStatus(state: ConnectionState, compact: Boolean = false) {
    val p = LocalPalette.current
    // Обычные состояния (ожидание/подключение) в компактном виде — вторичный цвет.
    val muted = if (compact) TG.secondary(p) else p.text
    // MAINTENANCE is shown in the error colour whether or not the view is compact.
    val color = if (state == ConnectionState.MAINTENANCE) p.error else muted
    // The spinner or icon is 2 larger than the text: compact gives 12 sp text with a 14 dp
    // indicator, full gives 17 sp with 19 dp.
    val textSize = if (compact) 12 else 17
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (state) {
            // ONLINE leaves the Row empty.
            ConnectionState.ONLINE -> {}
            ConnectionState.CONNECTING -> {
                CircularProgressIndicator(Modifier.size((textSize + 2).dp), color = color, strokeWidth = 2.dp)
                Text(
                    L.t("conn.connecting"),
                    color = color,
                    fontSize = textSize.sp,
                    fontWeight = if (compact) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            // Offline shows only text, with no indicator.
            ConnectionState.OFFLINE -> Text(
                L.t("conn.waiting"),
                color = color,
                fontSize = textSize.sp,
                fontWeight = if (compact) FontWeight.Normal else FontWeight.SemiBold,
                maxLines = 1,
            )
            ConnectionState.MAINTENANCE -> {
                Icon(Icons.Filled.Build, null, Modifier.size((textSize + 2).dp), tint = color)
                Text(
                    L.t("conn.maintenance"),
                    color = color,
                    fontSize = textSize.sp,
                    fontWeight = if (compact) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Касание с движением дальше touch slop скрывает клавиатуру: фокус уходит на
 * невидимую фокусируемую цель, контроллер прячет клавиатуру.
 * [alsoOnTap]: скрывать клавиатуру и по одиночному тапу.
 */
@Composable
fun Modifier.hideKeyboardOnTouch(alsoOnTap: Boolean = false): Modifier {
    // If no keyboard controller is available, hide is skipped and only the focus move happens.
    val kb = LocalSoftwareKeyboardController.current
    // The remembered requester is attached to this same element and made focusable, so the element
    // itself becomes the focus target that pulls focus away from a text field.
    val sink = remember { FocusRequester() }
    // Keys kb and alsoOnTap restart the gesture loop when either one changes.
    return this.focusRequester(sink).focusable().pointerInput(kb, alsoOnTap) {
        fun dismiss() {
            // If the focus request throws, the failure is logged and the keyboard is still hidden.
            try {
                sink.requestFocus()
            } catch (e: IllegalStateException) {
                Diagnostics.log("keyboard.dismiss", "no focus target")
            }
            kb?.hide()
        }
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false lets gestures that begin on children that consume the
            // down, such as buttons, still count.
            val down = awaitFirstDown(requireUnconsumed = false)
            var moved = false
            // drag follows the pointer until it lifts. dismiss runs at most once per gesture. With
            // a slop of 8 px, a move to (6, 6) is 8.49 px away and triggers it.
            drag(down.id) {
                if (!moved && (it.position - down.position).getDistance() > touchSlop) {
                    moved = true
                    dismiss()
                }
            }
            // A touch that lifts without passing the slop hides the keyboard only when alsoOnTap
            // is set.
            if (alsoOnTap && !moved) dismiss()
        }
    }
}

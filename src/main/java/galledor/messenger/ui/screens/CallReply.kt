/*
 * Renders a quick reply to an incoming call in the user's chosen palette and Material colours.
 * CallReplyScreen reads theme and language from the appearance store and builds the palette. It
 * then draws the caller name followed by one of two bodies: a problem caption with a close button,
 * or the reply choices. The choices keep their own saved state for whether the custom field is
 * open and what it holds. Every outcome leaves through onSend or onClose, so the host decides what
 * follows a reply.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AppearanceStore
import galledor.messenger.ui.Card
import galledor.messenger.ui.CardRow
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PrimaryButton

/** Phrase tap order: phrase1..3 — later / on my way / can't talk. */
internal val CallReplyPhraseKeys = listOf(
    "callReply.later", "callReply.onMyWay", "callReply.cantTalk",
)

/**
 * Quick reply to an incoming call: the caller name, then either the phrase
 * choices or, when [problem] is non-null, its caption with a single close button.
 *
 * Choices: three phrase cards, a highlighted "custom" card and a cancel text.
 * Tapping the custom card reveals a text field with send and cancel; cancel
 * returns to the choices.
 *
 * @param problem when non-null the screen shows only that state.
 * @param maxChars longest text the custom field accepts.
 * @param onSend receives the reply text and its variant ("phrase1".."phrase3" or "custom").
 * @param onClose the close/cancel action.
 * @param onInput called on every edit of the custom field.
 */
@Composable
fun CallReplyScreen(
    appearance: AppearanceStore,
    callerName: String,
    problem: CallReplyProblem?,
    maxChars: Int,
    onSend: (text: String, variant: String) -> Unit,
    onClose: () -> Unit,
    onInput: () -> Unit = {},
) {
    // Collecting both flows as state makes any theme or language change recompose the screen.
    val theme by appearance.theme.collectAsState()
    val language by appearance.language.collectAsState()
    // The system dark setting goes into Palette.of with the chosen theme, and the palette is
    // rebuilt only when either of them changes.
    val dark = isSystemInDarkTheme()
    // The screen follows the user's theme and language.
    val palette = remember(theme, dark) { Palette.of(theme, dark) }
    // Keying on language drops this subtree's composition when the language changes, so every L.t
    // lookup below runs again and the state remembered inside it starts fresh.
    key(language) {
        // The palette is both provided as a composition local and passed explicitly to the
        // components below.
        CompositionLocalProvider(LocalPalette provides palette) {
            // Only primary, background and surface come from the palette; the light or dark base
            // scheme follows palette.isDark, not the system setting directly.
            MaterialTheme(
                colorScheme = if (palette.isDark)
                    darkColorScheme(primary = palette.accent, background = palette.bg, surface = palette.surface)
                else
                    lightColorScheme(primary = palette.accent, background = palette.bg, surface = palette.surface),
            ) {
                // The inset paddings come before verticalScroll, so the scroll area sits inside
                // the system bars and the keyboard, and the 20/24dp padding applies to the
                // scrolled content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.bg)
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 24.dp)
                        .testTag("callReply.root"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Caller name: ellipsized to two lines.
                    Text(
                        text = callerName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("callReply.name"),
                        color = palette.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A non-null problem replaces the choices entirely, and the choices' saved
                    // state is not composed while it is shown.
                    if (problem != null) {
                        ReplyProblem(palette, problem, onClose)
                    } else {
                        ReplyChoices(palette, maxChars, onSend, onClose, onInput)
                    }
                }
            }
        }
    }
}

/** The single terminal caption + close button. */
@Composable
private fun ReplyProblem(palette: Palette, problem: CallReplyProblem, onClose: () -> Unit) {
    // This when is an exhaustive expression over the enum, so a new CallReplyProblem value will
    // not compile until it gets a caption here.
    val caption = when (problem) {
        CallReplyProblem.SIGNED_OUT -> L.t("callReply.signedOut")
        CallReplyProblem.NO_DATA -> L.t("callReply.failed")
    }
    Text(
        text = caption,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("callReply.error"),
        color = palette.error,
        fontSize = 18.sp,
    )
    // The Box carries the test tag because this PrimaryButton call passes no modifier.
    Box(modifier = Modifier.testTag("callReply.close")) {
        PrimaryButton(palette, L.t("callReply.close"), onClick = onClose)
    }
}

/** The default state — three canned phrases, the custom card, the cancel text. */
@Composable
private fun ReplyChoices(
    palette: Palette,
    maxChars: Int,
    onSend: (text: String, variant: String) -> Unit,
    onClose: () -> Unit,
    onInput: () -> Unit,
) {
    // rememberSaveable keeps the open flag and the typed text across configuration changes such as
    // rotation.
    var showCustom by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }

    if (!showCustom) {
        Card(palette) {
            // Variant numbers are the list index plus one, so index 2 (callReply.cantTalk) sends
            // its translated phrase as "phrase3". Reordering CallReplyPhraseKeys changes which
            // phrase reports which variant.
            CallReplyPhraseKeys.forEachIndexed { index, key ->
                val phrase = L.t(key)
                Box(modifier = Modifier.testTag("callReply.phrase${index + 1}")) {
                    // The sent text is the phrase already translated into the current language.
                    CardRow(palette, title = phrase, onClick = { onSend(phrase, "phrase${index + 1}") })
                }
            }
            Box(modifier = Modifier.testTag("callReply.custom")) {
                // Opening the custom card only flips the flag, so text kept from an earlier visit
                // is still in the field.
                CardRow(
                    palette,
                    title = L.t("callReply.custom"),
                    titleColor = palette.accent,
                    onClick = { showCustom = true },
                )
            }
        }
        // Cancel text beneath the card.
        CancelText(palette, "callReply.cancel", onClose)
    } else {
        // onInput fires on every edit attempt, including rejected ones. With maxChars 10, typing
        // an eleventh character calls onInput but leaves text unchanged, and an over-long paste is
        // dropped whole rather than cut.
        OutlinedTextField(
            value = text,
            // Edits past the limit are rejected.
            onValueChange = {
                onInput()
                if (it.length <= maxChars) text = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("callReply.field"),
            maxLines = 6,
            minLines = 2,
        )
        Box(modifier = Modifier.testTag("callReply.send")) {
            // Send is enabled only when the text has a non-blank character, but onSend receives
            // the text untrimmed.
            PrimaryButton(
                palette,
                L.t("callReply.send"),
                enabled = text.trim().isNotEmpty(),
            ) { onSend(text, "custom") }
        }
        // This cancel only returns to the choices; it keeps the typed text and never calls
        // onClose.
        CancelText(palette, "callReply.customCancel") {
            showCustom = false
        }
    }
}

/**
 * Both cancel texts show the same localized label, and the tag argument only sets the test tag
 * that tells them apart.
 */
@Composable
private fun CancelText(palette: Palette, tag: String, onClick: () -> Unit) {
    // clickable comes before padding, so the tap area includes the 14dp above and below the label.
    Text(
        text = L.t("callReply.cancel"),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 14.dp)
            .testTag(tag),
        color = palette.accent,
        fontSize = 19.sp,
        textAlign = TextAlign.Center,
    )
}

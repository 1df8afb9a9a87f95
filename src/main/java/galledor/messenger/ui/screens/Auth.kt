/*
 * The sign-in screens that GalledorRoot shows while the account is not signed in, chosen by the
 * AuthState of the account store: welcome with the first-launch language, the invitation code and
 * the phone number with its country and code channel while signed out; the code with its delivery
 * status, resend and channel change while a code is awaited; the name; the disconnected screen
 * after a revoke or an account deletion. After the first sign-in the permission prompts follow.
 * The welcome and invitation texts come from FirstLangStrings in the first-launch language, the
 * rest from L. The shared header, button and keyboard helpers of the screens live here too.
 */
package galledor.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import galledor.messenger.ui.AuthError
import galledor.messenger.ui.AuthState
import galledor.messenger.ui.CodeChannel
import galledor.messenger.ui.CodeDelivery
import galledor.messenger.ui.DeliveryFailure
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.FirstLang
import galledor.messenger.ui.Fmt
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.R
import galledor.messenger.ui.Stores
import galledor.messenger.ui.getUserText

// ─────────────────────────── общие части экранов

/** Заголовок экрана: «назад» и название. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    val p = LocalPalette.current
    // The background is applied before statusBarsPadding, so the surface colour also fills the
    // area behind the status bar while the content starts below it.
    Row(
        Modifier.fillMaxWidth().background(p.surface).statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp)
            .testTag("screen.header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The test tag lets UI tests find the back button; the icon text L.t("back") is the
        // content description that accessibility services read out.
        IconButton(onClick = onBack, modifier = Modifier.testTag("screen.back")) {
            // The auto-mirrored arrow flips on its own under a right-to-left layout direction, so
            // it points the right way on screens wrapped in FirstLangDirection.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("back"), tint = p.accent)
        }
        // Titles are kept to a single line so a long title cannot push the header taller.
        Text(title, color = p.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Главная кнопка экранов входа и окна обновления: круглая, высотой 60; пока [busy] — индикатор вместо текста. */
@Composable
fun AuthButton(
    title: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    tag: String = "auth.button",
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // A busy button is treated like a disabled one, so a request already running cannot be started
    // a second time by another tap.
    val active = enabled && !busy
    // The click handler is attached only while active, so an inactive button gets neither clicks
    // nor a ripple; half alpha on the accent colour is the only visual sign of that state.
    Box(
        Modifier.fillMaxWidth().height(60.dp).clip(CircleShape)
            .background(p.accent.copy(alpha = if (active) 1f else 0.5f))
            .then(if (active) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, a 26 dp spinner in the onAccent colour replaces the title, centred in the 60
        // dp pill.
        if (busy) CircularProgressIndicator(Modifier.size(26.dp), color = p.onAccent)
        else Text(title, color = p.onAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Спрятать клавиатуру: снять фокус с поля и закрыть её. */
@Composable
fun rememberHideKeyboard(): () -> Unit {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The lambda is remembered with the focus manager and the keyboard controller as keys, so it
    // is rebuilt only when one of them changes; the controller can be null, so hiding is skipped
    // when there is none.
    return remember(focus, keyboard) { { focus.clearFocus(); keyboard?.hide() } }
}

/**
 * Экран, появившийся поверх поля ввода, забирает фокус себе: [modifier] становится целью фокуса,
 * а клавиатура прячется при первом показе.
 */
@Composable
fun takeFocusFromInput(modifier: Modifier): Modifier {
    // The requester is remembered so the same instance stays attached to the modifier across
    // recompositions.
    val requester = remember { FocusRequester() }
    // The action is built from the focus manager, this requester and the nullable keyboard
    // controller on each composition; only the first instance is run.
    val take = TakeFocusAction(LocalFocusManager.current, requester, LocalSoftwareKeyboardController.current)
    // Keyed on Unit, the effect runs once, when the screen first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { take() }
    // focusRequester comes before focusable so that the requester attaches to the focus target
    // that focusable creates.
    return modifier.focusRequester(requester).focusable()
}

/** Каркас экрана входа: прокрутка, отступы от системных панелей и клавиатуры, тап мимо поля снимает фокус. */
@Composable
private fun AuthFrame(tag: String, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    val scroll = rememberScrollState()
    val focus = LocalFocusManager.current
    // The tap handler is remembered per focus manager and given to pointerInput below, which
    // listens on the whole frame.
    val tap = remember(focus) { AuthTapHandler(focus) }
    val density = LocalDensity.current
    // The keyboard insets are read inside snapshotFlow, so a change in keyboard height makes the
    // flow emit again.
    val ime = WindowInsets.ime
    // Клавиатура открылась — докручиваем до конца, чтобы поле и кнопка были над ней.
    LaunchedEffect(scroll) {
        // The flow emits the scroll's maxValue while the keyboard has a bottom inset and 0
        // otherwise; snapshotFlow drops repeated equal values, so the collector sees only changes,
        // for example 0, then 450 when the keyboard opens, then 0 again.
        snapshotFlow { if (ime.getBottom(density) > 0) scroll.maxValue else 0 }.collect(AuthScrollCollector(scroll))
    }
    // Modifier order matters: imePadding comes before verticalScroll, so the viewport shrinks
    // above the keyboard; pointerInput sits outside the scroll, so taps anywhere count; the 24/20
    // dp padding comes after the scroll, so it scrolls with the content.
    Column(
        Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding().imePadding()
            .pointerInput(Unit, tap)
            .verticalScroll(scroll).padding(horizontal = 24.dp, vertical = 20.dp).testTag(tag),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

/**
 * A 36 sp line height for the 30 sp title keeps wrapped titles from crowding together.
 */
@Composable
private fun AuthTitle(text: String) {
    Text(text, color = LocalPalette.current.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
}

/**
 * The tag is optional, and only bodies that tests must find are given one.
 */
@Composable
private fun AuthBody(text: String, tag: String? = null) {
    Text(text, (if (tag != null) Modifier.testTag(tag) else Modifier), color = LocalPalette.current.text2, fontSize = 17.sp)
}

/**
 * Generic errors share the default tag "auth.error"; the tooMany, expired and invalid messages
 * pass their own tags, so tests can tell them apart.
 */
@Composable
private fun AuthErrorText(text: String, tag: String = "auth.error") {
    Text(text, Modifier.testTag(tag), color = LocalPalette.current.error, fontSize = 16.sp)
}

/** Поле ввода цифр (код приглашения, код входа). */
@Composable
private fun DigitsField(value: String, label: String, length: Int, enabled: Boolean, tag: String, onChange: (String) -> Unit) {
    // Every edit is reduced to its digits and cut to length before reaching onChange; for example,
    // pasting "12a34567" with length 6 yields "123456". The NumberPassword keyboard shows digits
    // only.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(length)) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

// Экраны первого запуска пишутся на выбранном языке, арабский — справа налево.
@Composable
private fun FirstLangDirection(lang: FirstLang, content: @Composable () -> Unit) {
    // Only the layout direction of this subtree changes; screens outside it keep the app's own
    // direction.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (lang.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

// ─────────────────────────── вход

private enum class AuthStep { WELCOME, INVITE, PHONE }

/** Экран входа по состоянию [state]; GalledorRoot показывает его, пока вход не завершён. */
@Composable
fun AuthScreen(state: AuthState) {
    // Шаг и номер живут выше ветвей: «Изменить номер» на экране кода возвращает к набранному номеру.
    val step = rememberSaveable { mutableStateOf(AuthStep.WELCOME) }
    // Only the national digits are kept here, without the country code, and they are saved, so
    // they survive recreation and a return from the code screen.
    val digits = rememberSaveable { mutableStateOf("") }
    // The country is saved by its id, and the default comes from the phone's region.
    val countryId = rememberSaveable { mutableStateOf(PhoneCountry.getByRegion().id) }
    // Пропуск приглашения истёк или нужен: экран кода приглашения с пометкой.
    val inviteExpired = rememberSaveable { mutableStateOf(false) }
    // Each AuthState picks exactly one screen; the step and the invitation mark matter only in the
    // SignedOut branch.
    when (state) {
        AuthState.SignedOut -> {
            // Back is handled only away from the welcome step, so on welcome the system back
            // action passes to the activity.
            BackHandler(enabled = step.value != AuthStep.WELCOME) {
                // Back goes one step at a time: PHONE goes to INVITE, and INVITE goes to WELCOME.
                step.value = if (step.value == AuthStep.PHONE) AuthStep.INVITE else AuthStep.WELCOME
            }
            when (step.value) {
                AuthStep.WELCOME -> WelcomeScreen { step.value = AuthStep.INVITE }
                AuthStep.INVITE -> InviteScreen(inviteExpired) { step.value = AuthStep.PHONE }
                // PhoneScreen sends the user back to the invitation step and says whether the
                // invitation expired, which InviteScreen shows as a marked error.
                AuthStep.PHONE -> PhoneScreen(digits, countryId) { expired ->
                    inviteExpired.value = expired
                    step.value = AuthStep.INVITE
                }
            }
        }
        is AuthState.WaitingCode -> CodeScreen(state)
        // The name step follows a confirmed code; NameScreen fills the field from the profile name
        // when one exists.
        AuthState.NeedsName -> NameScreen()
        // Both states share one screen; the flag picks the texts and the test tag.
        AuthState.Revoked, AuthState.AccountDeleted -> RevokedScreen(deleted = state == AuthState.AccountDeleted)
        // Nothing is drawn for SignedIn.
        AuthState.SignedIn -> Unit
    }
}

// Приветствие: язык первого запуска (с телефона или выбранный), «Принять и продолжить», условия.
@Composable
private fun WelcomeScreen(onAccept: () -> Unit) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    // Collecting the language as state makes all texts on this screen and the layout direction
    // update as soon as another language is chosen.
    val lang by stores.appearance.firstLanguage.collectAsState()
    // Пока язык не выбран, он следует за языком телефона.
    val phoneLang = ConfigurationCompat.getLocales(LocalConfiguration.current)[0]?.language.orEmpty()
    // The effect re-runs whenever the locale's language changes, passing the new value to the
    // appearance store; an empty string is passed when the locale has no language.
    LaunchedEffect(phoneLang) { stores.appearance.overridePhoneLanguage(phoneLang) }
    // The picker flag is saved, so the language list stays open after recreation.
    var picking by rememberSaveable { mutableStateOf(false) }
    // While the list is open, back closes the list instead of leaving the welcome step.
    BackHandler(enabled = picking) { picking = false }
    FirstLangDirection(lang) {
        if (picking) {
            AuthFrame("welcome.languages") {
                // One row for each FirstLang entry; the current one is tinted with 14% accent, and
                // choosing a row stores the language and closes the list in the same click.
                FirstLang.entries.forEach { l ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(if (l == lang) p.accent.copy(alpha = 0.14f) else Color.Transparent)
                            .clickable { stores.appearance.chooseFirstLanguage(l); picking = false }
                            .padding(horizontal = 12.dp, vertical = 12.dp).testTag("welcome.lang.${l.code}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(l.flag, fontSize = 24.sp)
                        Text(l.nativeName, Modifier.weight(1f), color = p.text, fontSize = 18.sp)
                        Text(l.badge, color = p.text2, fontSize = 15.sp)
                    }
                }
            }
        } else AuthFrame("welcome") {
            // Arrangement.End puts the language chip on the right in left-to-right languages and
            // on the left in right-to-left ones.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text(
                    "${lang.flag} ${lang.badge}",
                    Modifier.clip(CircleShape).background(p.surface).clickable { picking = true }
                        .padding(horizontal = 14.dp, vertical = 8.dp).testTag("welcome.lang"),
                    color = p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // The logo has no content description, so screen readers skip it.
            Image(
                painterResource(R.drawable.welcome_logo), null,
                Modifier.size(120.dp).align(Alignment.CenterHorizontally),
            )
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The greeting follows the first-launch language, but the app name on the next
                // line comes from L.
                Text(lang.t("hello"), color = p.text2, fontSize = 20.sp)
                Text(L.t("welcome.appName"), color = p.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            }
            Text(lang.t("oneLine"), Modifier.fillMaxWidth(), color = p.text, fontSize = 18.sp, textAlign = TextAlign.Center)
            // The column already leaves 16 dp between items, so this spacer makes the gap before
            // the button 16 + 12 + 16 = 44 dp.
            Spacer(Modifier.height(12.dp))
            AuthButton(lang.t("accept"), tag = "welcome.accept") {
                // The chosen language code is logged before the step advances.
                Diagnostics.log("welcome.accept", lang.code)
                onAccept()
            }
            // Ссылок на условия в приложении нет: подписи ссылок идут простым текстом.
            Text(
                lang.t("terms").replace(Regex("""\[([^\]]*)]\(%@\)"""), "$1"),
                Modifier.fillMaxWidth(), color = p.text2, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

// Код приглашения (6 цифр) на языке первого запуска.
@Composable
private fun InviteScreen(expired: MutableState<Boolean>, onDone: () -> Unit) {
    val stores = LocalStores.current
    val lang by stores.appearance.firstLanguage.collectAsState()
    // The typed code is saved across recreation, while the result states below are plain remember
    // and start empty again.
    val code = rememberSaveable { mutableStateOf("") }
    // attemptsLeft stays null until an invalid code is reported with a count; the count selects
    // the "invalid" message.
    val attemptsLeft = remember { mutableStateOf<Int?>(null) }
    val tooMany = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val hideKeyboard = rememberHideKeyboard()
    // The submit action is built once and holds these states and onDone, so it reports its results
    // by writing into them.
    val submit = remember { InviteSubmitAction(stores, onDone, code, attemptsLeft, tooMany, error, busy) }
    fun send() {
        // send returns early while a request is running, after too many attempts, or before all 6
        // digits are typed, so the auto-submit and the button cannot start two requests.
        if (busy.value || tooMany.value || code.value.length != INVITE_LENGTH) return
        busy.value = true
        error.value = null
        // A new attempt clears the expired mark, so an old mark does not hide the result of this
        // attempt.
        expired.value = false
        hideKeyboard()
        scope.launch { submit() }
    }
    FirstLangDirection(lang) {
        AuthFrame("invite") {
            AuthTitle(lang.t("title"))
            AuthBody(lang.t("hint"))
            // The field locks while a request runs and for good after too many attempts.
            DigitsField(code.value, lang.t("title"), INVITE_LENGTH, !busy.value && !tooMany.value, "invite.code") {
                code.value = it
                // Typing the sixth digit submits at once; send's guards stop a repeat while busy.
                if (it.length == INVITE_LENGTH) send()
            }
            val left = attemptsLeft.value
            // Only one message is shown, with this priority: too many attempts, expired
            // invitation, error text, attempts left.
            when {
                tooMany.value -> AuthErrorText(lang.t("tooMany"), "invite.tooMany")
                expired.value -> AuthErrorText(lang.t("expired"), "invite.expired")
                error.value != null -> AuthErrorText(error.value.orEmpty())
                // The count goes into the "invalid" template through String.format; with left = 2,
                // the number 2 replaces the template's placeholder.
                left != null -> AuthErrorText(String.format(lang.t("invalid"), left), "invite.invalid")
            }
            AuthButton(
                lang.t("continue"), enabled = code.value.length == INVITE_LENGTH && !tooMany.value,
                busy = busy.value, tag = "invite.continue",
            ) { send() }
        }
    }
}

/**
 * INVITE_LENGTH is used for the field limit, the send guard and the button state, so all three
 * change together.
 */
private const val INVITE_LENGTH = 6

/** Ошибка запроса кода: отключённый способ доставки больше не предлагается; текст для экрана. */
private fun codeRequestError(e: AuthError): String {
    // The AuthSession sets are shared with the code screen: NoTelegram disables TELEGRAM, and
    // ChannelDisabled disables the channel it names.
    when (e) {
        AuthError.NoTelegram -> AuthSession.disabled.add(CodeChannel.TELEGRAM)
        is AuthError.ChannelDisabled -> AuthSession.disabled.add(e.channel)
        else -> Unit
    }
    // The available list is filtered again, so the code screen's switch button no longer offers a
    // disabled channel.
    AuthSession.available = AuthSession.available.filter { it !in AuthSession.disabled }
    // Only the error's class name is logged, not its message.
    Diagnostics.log("auth.code.error", e::class.java.simpleName)
    return e.getUserText()
}

// Номер телефона: страна, национальная часть, затем способ получения кода.
@Composable
private fun PhoneScreen(digits: MutableState<String>, countryId: MutableState<String>, onInvite: (expired: Boolean) -> Unit) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val hideKeyboard = rememberHideKeyboard()
    // If the saved id matches no country, the region's country is used.
    val country = PhoneCountry.all.firstOrNull { it.id == countryId.value } ?: PhoneCountry.getByRegion()
    // The field is remembered without a key and is seeded once from the saved digits, so returning
    // from the code screen shows the formatted number.
    var field by remember { mutableStateOf(TextFieldValue(PhoneFormat.national(digits.value, country))) }
    // Способы доставки для набранного номера; null — ещё не спрошены.
    var channels by remember { mutableStateOf<List<CodeChannel>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    // The Next button is enabled only when the digit count equals the full length for the country.
    val complete = digits.value.length == PhoneFormat.fullDigits(country)
    // The number is the code and the digits put together; code "7" and digits "9001234567" give
    // "+79001234567".
    val e164 = "+" + country.code + digits.value

    // Each number change goes through setNumber: the country, the digits, the field text, the
    // caret and the channel list stay consistent.
    fun setNumber(newCountry: PhoneCountry, newDigits: String, caretDigits: Int) {
        countryId.value = newCountry.id
        // Digits beyond the country's full length are dropped, so pasting a longer number keeps
        // only its start.
        digits.value = newDigits.take(PhoneFormat.fullDigits(newCountry))
        val text = PhoneFormat.national(digits.value, newCountry)
        // The caret is placed after the caretDigits-th digit of the new formatted text, limited to
        // the number of digits kept, so adding brackets or spaces does not move it off the digit
        // just typed.
        field = TextFieldValue(text, TextRange(PhoneFormat.cursorAfterDigits(text, minOf(caretDigits, digits.value.length))))
        // Clearing the channels after any edit brings back the Next button, so channels are asked
        // again for the new number.
        channels = null
        error = null
    }

    // Ошибки запроса: приглашение истекло или нужно — назад к коду приглашения.
    fun fail(e: Throwable) {
        // The invitation errors go back to the invitation step and leave no error text; other
        // AuthErrors update the disabled channels and give their own text; anything else shows the
        // generic message.
        error = when (e) {
            AuthError.InviteExpired, AuthError.InviteRequired -> { onInvite(e == AuthError.InviteExpired); null }
            is AuthError -> codeRequestError(e)
            else -> L.t("err.unknown")
        }
        // Отключённый способ пропадает из кнопок.
        channels = channels?.filter { it !in AuthSession.disabled }
    }

    fun askChannels() {
        // Errors from the last try are cleared before the new request starts.
        busy = true; error = null
        // The keyboard is hidden so the channel buttons that appear are not covered by it.
        hideKeyboard()
        scope.launch {
            try {
                // Channels disabled earlier in this session are dropped from the server's list
                // before anything is shown.
                val list = stores.account.availableChannels(e164).filter { it !in AuthSession.disabled }
                // The list is stored in AuthSession so the code screen can offer the other
                // channel.
                AuthSession.available = list
                channels = list
                Diagnostics.log("auth.channels", list.joinToString { it.name.lowercase() })
                // An empty list hides the Next button and shows no channel buttons, so the user
                // must change the number, which clears channels through setNumber.
                if (list.isEmpty()) error = L.t("err.deliveryFailed")
            } catch (e: Exception) {
                // Failures from the store go through fail, which may send the user back to the
                // invitation step.
                fail(e)
            }
            // busy is reset on both paths, after the try block finishes.
            busy = false
        }
    }

    // A channel button sends the code request for the number shown; on success there is nothing
    // more to do here.
    fun request(channel: CodeChannel) {
        busy = true; error = null
        scope.launch {
            try {
                // Успех переводит вход в ожидание кода — экран сменится сам.
                stores.account.requestCode(e164, channel)
            } catch (e: Exception) {
                // A failed request keeps the user on this screen with the error, minus any channel
                // the error disabled.
                fail(e)
            }
            // busy is cleared even after success; by then the state may already show the code
            // screen.
            busy = false
        }
    }

    AuthFrame("phone") {
        AuthTitle(L.t("login.title2"))
        AuthBody(L.t("login.sub"))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping the flag and code opens the country dialog below.
            Text(
                "${country.flag} +${country.code}",
                Modifier.clip(RoundedCornerShape(12.dp)).background(p.surface).clickable { picking = true }
                    .padding(horizontal = 12.dp, vertical = 16.dp).testTag("phone.country"),
                color = p.text, fontSize = 18.sp,
            )
            // Each edit keeps the digits and counts those before the cursor; text beginning with
            // "+" is passed to PhoneCountry.detect, and on a match the country changes, its code
            // is cut from the digits and the caret goes to the end; otherwise the current country
            // is kept, and with the cursor after 5 digits the caret lands after the fifth digit of
            // the new text.
            OutlinedTextField(
                value = field,
                onValueChange = { v ->
                    val typed = v.text.filter { it.isDigit() }
                    val caret = v.text.take(v.selection.end).count { it.isDigit() }
                    // Номер с «+» — страна по коду в начале.
                    val found = if (v.text.trimStart().startsWith("+")) PhoneCountry.detect(typed) else null
                    if (found != null) setNumber(found, typed.removePrefix(found.code), typed.length)
                    else setNumber(country, typed, caret)
                },
                modifier = Modifier.weight(1f).testTag("phone.number"),
                enabled = !busy,
                placeholder = { Text(L.t("login.placeholder")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        // Errors from both the channel query and the code request appear here.
        error?.let { AuthErrorText(it) }
        // A local copy lets Kotlin treat the list as non-null in the else branch.
        val list = channels
        if (list == null) {
            // Before the channels are known, the only action is Next, which is enabled once the
            // number is complete.
            AuthButton(L.t("login.next"), enabled = complete, busy = busy, tag = "phone.next") { askChannels() }
        } else {
            // A hint is shown when Telegram is missing from the offered channels.
            if (CodeChannel.TELEGRAM !in list) AuthBody(L.t("login.noTelegramHint"), "phone.noTelegram")
            // There is one button per offered channel, in list order; every channel other than
            // TELEGRAM gets the call label.
            list.forEach { ch ->
                AuthButton(
                    L.t(if (ch == CodeChannel.TELEGRAM) "login.telegram" else "login.call"),
                    busy = busy, tag = "phone.channel.${ch.name.lowercase()}",
                ) { request(ch) }
            }
        }
        // The new-device warning appears under every state of the buttons above.
        AuthBody(L.t("auth.newDeviceWarn"))
    }

    // Both the dismiss request and the cancel button just close the dialog and keep the country.
    if (picking) AlertDialog(
        onDismissRequest = { picking = false },
        confirmButton = ComposableSingletonsAuth.countryDialogEmptySlot,
        dismissButton = { TextButton(onClick = { picking = false }, content = ComposableSingletonsAuth.countryDialogCancelText) },
        title = ComposableSingletonsAuth.countryDialogTitle,
        text = {
            Column {
                // Picking a country keeps the digits already typed, trims them to the new
                // country's length and puts the caret at the end.
                PhoneCountry.all.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().clickable { picking = false; setNumber(c, digits.value, digits.value.length) }
                            .padding(vertical = 10.dp).testTag("country.${c.id}"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(c.flag)
                        Text(c.name, Modifier.weight(1f))
                        Text("+${c.code}")
                    }
                }
            }
        },
    )
}

/**
 * Ошибка подтверждения кода на экран: текст ошибки; попытка исчерпана или код истёк — ввод закрыт
 * ([blocked]), новый код можно запросить сразу; «слишком часто» — повтор не раньше, чем велел сервер.
 */
internal fun MutableState<String>.applyCodeError(
    tooManyState: MutableState<Boolean>,
    blockedState: MutableState<Boolean>,
    resendAfter: Int,
    deadlineState: MutableState<Long>,
    nowState: MutableState<Long>,
    error: AuthError,
) {
    // The message is set for every error; the branches below change only the blocking and the
    // timer.
    value = error.getUserText()
    // RateLimited only moves the resend deadline: retryAfter 30 gives now + 30000 ms, while
    // retryAfter 0 with resendAfter 60 gives now + 60000 ms.
    when (error) {
        AuthError.TooManyAttempts, AuthError.CodeExpired, AuthError.AuthNotFound -> {
            // The three errors block input, but only TooManyAttempts raises the tooMany flag that
            // brings up the new-code button.
            tooManyState.value = error == AuthError.TooManyAttempts
            blockedState.value = true
            // Setting the deadline to the current time ends the resend countdown at once.
            deadlineState.value = nowState.value
        }
        is AuthError.CodeInvalid -> if (error.attemptsLeft == 0) {
            // A code rejected with no attempts left is treated like TooManyAttempts; with attempts
            // left, only the message is set and input stays open.
            tooManyState.value = true
            blockedState.value = true
            deadlineState.value = nowState.value
        }
        is AuthError.RateLimited ->
            deadlineState.value = nowState.value + (error.retryAfter.takeIf { it > 0 } ?: resendAfter) * 1000L
        else -> Unit
    }
    // Only the class name of the error is logged.
    Diagnostics.log("auth.confirm.error", error::class.java.simpleName)
}

private fun deliveryText(d: CodeDelivery, channel: CodeChannel): String {
    // The lowercased channel name forms the end of the per-channel text keys, such as
    // delivery.sent.telegram.
    val ch = channel.name.lowercase()
    return when (d) {
        CodeDelivery.Sent -> L.t("delivery.sent.$ch")
        CodeDelivery.Delivered -> L.t("delivery.delivered.$ch")
        is CodeDelivery.Failed -> when (d.failure) {
            DeliveryFailure.PHONE_OFF -> L.t("delivery.phoneOff")
            DeliveryFailure.BUSY -> L.t("delivery.busy")
            DeliveryFailure.NOT_EXISTS -> L.t("delivery.notExists")
            DeliveryFailure.NOT_DELIVERED -> L.t("delivery.notDelivered.$ch")
            DeliveryFailure.EXPIRED -> L.t("delivery.expired")
        }
    }
}

// Ввод кода: состояние доставки, повторная отправка по таймеру, смена способа, «Не пришёл код?».
@Composable
private fun CodeScreen(waiting: AuthState.WaitingCode) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val hideKeyboard = rememberHideKeyboard()
    // Новое ожидание (повторная отправка, другой способ) начинает экран заново.
    val code = rememberSaveable(waiting) { mutableStateOf("") }
    // These states are keyed on the waiting state, so a resend or a channel change starts with no
    // error and a fresh deadline.
    val error = remember(waiting) { mutableStateOf("") }
    val tooMany = remember(waiting) { mutableStateOf(false) }
    val blocked = remember(waiting) { mutableStateOf(false) }
    // The countdown starts from the deadline given by the waiting state.
    val deadline = remember(waiting) { mutableStateOf(waiting.deadline) }
    // The clock is not keyed, so one ticking value serves every waiting state.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val busy = remember { mutableStateOf(false) }
    // Delivery starts as Sent and is not reset for a new waiting state, so it keeps the last
    // status received until the store sends another.
    val delivery = remember { mutableStateOf<CodeDelivery>(CodeDelivery.Sent) }
    var noCode by remember { mutableStateOf(false) }
    // The confirm action is rebuilt for each waiting state, so it writes into that state's fields
    // and uses its resendIn as the fallback delay.
    val confirm = remember(waiting) { CodeConfirmAction(stores, code, error, tooMany, blocked, waiting.resendIn, deadline, now, busy) }
    // The loop ticks once a second to move the countdown and stops when the screen leaves
    // composition, which cancels the effect.
    LaunchedEffect(Unit) { while (true) { now.value = System.currentTimeMillis(); delay(1000) } }
    // Delivery updates from the store are collected for as long as the screen is shown.
    LaunchedEffect(Unit) { stores.account.codeDelivery.collect(CodeDeliveryCollector(delivery)) }

    fun submit() {
        // A submit is ignored while busy, while blocked, or before the code has the length that
        // this waiting state expects.
        if (busy.value || blocked.value || code.value.length != waiting.codeLength) return
        busy.value = true
        error.value = ""
        hideKeyboard()
        scope.launch { confirm() }
    }

    fun request(channel: CodeChannel) {
        busy.value = true
        error.value = ""
        // The channel is logged before the request, so retries and channel switches show up in
        // diagnostics.
        Diagnostics.log("auth.code.request", channel.name.lowercase())
        scope.launch {
            try {
                // On success, the store moves to a new waiting state, which resets the keyed
                // states above.
                stores.account.requestCode(waiting.phone, channel)
            } catch (e: AuthError) {
                // A channel error disables that channel through codeRequestError, so the switch
                // button can disappear on the next composition.
                error.value = codeRequestError(e)
            } catch (e: Exception) {
                error.value = L.t("err.unknown")
            }
            // busy is cleared after success or failure.
            busy.value = false
        }
    }

    // Пустой номер — отмена входа: назад к номеру.
    fun changePhone() {
        Diagnostics.log("auth.code", "change phone")
        // Any failure of this request is ignored, so the screen stays as it is unless the store
        // changes its state.
        scope.launch { runCatching { stores.account.requestCode("", waiting.channel) } }
    }

    val telegram = waiting.channel == CodeChannel.TELEGRAM
    // The switch target is the first channel in enum order that is not the current one, is
    // available and is not disabled; null hides the switch button.
    val other = CodeChannel.entries.firstOrNull {
        it != waiting.channel && it in AuthSession.available && it !in AuthSession.disabled
    }
    AuthFrame("code") {
        AuthTitle(L.t(if (telegram) "code.titleTelegram" else "code.titleCall"))
        // The phone shown is the one from the waiting state, in readable form.
        AuthBody(L.f(if (telegram) "code.sentTelegram" else "code.sentCall", PeerRef.readablePhone(waiting.phone)))
        val d = delivery.value
        // Failed statuses use the error colour; Sent and Delivered use the accent colour.
        Text(
            deliveryText(d, waiting.channel), Modifier.testTag("code.delivery"),
            color = if (d is CodeDelivery.Failed) p.error else p.accent, fontSize = 16.sp,
        )
        // The generic label with a length is used only when the expected length differs from the
        // channel's usual one; for example, codeLength 5 on a channel with codeLength 6 shows the
        // label with 5.
        val label = when {
            waiting.codeLength != waiting.channel.codeLength -> L.f("code.labelCode", waiting.codeLength)
            telegram -> L.t("code.labelTelegram")
            else -> L.t("code.labelCall")
        }
        DigitsField(code.value, label, waiting.codeLength, !busy.value && !blocked.value, "code.input") {
            code.value = it
            // A full code submits at once; submit's guards stop a repeat.
            if (it.length == waiting.codeLength) submit()
        }
        // An empty string means no error here, unlike the other screens, which use null.
        if (error.value.isNotEmpty()) AuthErrorText(error.value)
        // After too many attempts, confirming gives way to asking for a new code on the same
        // channel, and the countdown below is hidden.
        if (tooMany.value) {
            AuthErrorText(L.t("code.tooMany"), "code.tooMany")
            AuthButton(L.t("code.newCode"), busy = busy.value, tag = "code.newCode") { request(waiting.channel) }
        } else {
            AuthButton(
                L.t("code.confirm"), enabled = code.value.length == waiting.codeLength && !blocked.value,
                busy = busy.value, tag = "code.confirm",
            ) { submit() }
        }
        // Milliseconds are rounded up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and an
        // expired deadline gives 0 through the lower bound.
        val left = ((deadline.value - now.value + 999L) / 1000L).coerceAtLeast(0L)
        if (!tooMany.value) {
            // While seconds remain, only the countdown is shown; at 0 the resend or call-again
            // button takes its place.
            if (left > 0) AuthBody(L.f("code.resendIn", Fmt.duration(left.toDouble())), "code.resendIn")
            else TextButton(onClick = { request(waiting.channel) }, enabled = !busy.value, modifier = Modifier.testTag("code.resend")) {
                Text(L.t(if (telegram) "code.resend" else "code.callAgain"))
            }
        }
        // Switching asks for a new code on the other channel; the label names that channel.
        if (other != null) TextButton(
            onClick = { request(other) }, enabled = !busy.value,
            modifier = Modifier.testTag("code.switch"),
        ) { Text(L.t(if (other == CodeChannel.CALL) "code.switchToCall" else "code.switchToTelegram")) }
        // The dialog is controlled by a plain remember flag, so it closes after recreation.
        TextButton(onClick = { noCode = true }, modifier = Modifier.testTag("code.noCode")) { Text(L.t("code.noCode")) }
    }

    if (noCode) AlertDialog(
        onDismissRequest = { noCode = false },
        confirmButton = ComposableSingletonsAuth.codeDialogEmptySlot,
        dismissButton = { TextButton(onClick = { noCode = false }, content = ComposableSingletonsAuth.codeDialogCancelText) },
        title = ComposableSingletonsAuth.noCodeTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The advice text depends on whether the code was sent by Telegram or by call.
                Text(L.t(if (telegram) "code.noCodeTelegram" else "code.noCodeCall"))
                // Choosing this closes the dialog first and then cancels through changePhone.
                TextButton(
                    onClick = { noCode = false; changePhone() },
                    modifier = Modifier.testTag("code.changePhone"),
                    content = ComposableSingletonsAuth.changePhoneText,
                )
            }
        },
    )
}

// «Ваш профиль»: имя, которое увидят близкие.
@Composable
private fun NameScreen() {
    val stores = LocalStores.current
    // The profile is collected so a name that arrives from the server later can still fill the
    // field.
    val me by stores.me.collectAsState()
    // The typed name is saved across recreation; error and busy are not.
    val name = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val hideKeyboard = rememberHideKeyboard()
    // The submit action is built once and reports its results through the name, error and busy
    // states.
    val submit = remember { NameSubmitAction(stores, name, error, busy) }
    // Имя с сервера (вход на новом телефоне) подставляется в пустое поле.
    LaunchedEffect(me.profileName) { if (name.value.isEmpty()) name.value = me.profileName }
    AuthFrame("name") {
        AuthTitle(L.t("name.title"))
        AuthBody(L.t("name.body"))
        // Any edit clears the last error.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it; error.value = null },
            modifier = Modifier.fillMaxWidth().testTag("name.input"),
            enabled = !busy.value,
            label = { Text(L.t("name.label")) },
            singleLine = true,
        )
        error.value?.let { AuthErrorText(it) }
        // A blank name, such as spaces only, keeps the button disabled.
        AuthButton(L.t("name.start"), enabled = name.value.isNotBlank(), busy = busy.value, tag = "name.start") {
            // busy is set before the launch, so a second tap cannot start another submit.
            busy.value = true
            error.value = null
            hideKeyboard()
            scope.launch { submit() }
        }
        AuthBody(L.t("name.historyHint"))
    }
}

// «Этот телефон отключён»: вход на другом телефоне или аккаунт удалён; «Войти» начинает вход заново.
@Composable
private fun RevokedScreen(deleted: Boolean) {
    val stores = LocalStores.current
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The sign-out action is built once and reports failure and completion through error and busy.
    val signOut = remember { RevokedSignOutAction(stores, error, busy) }
    // The tag and texts differ for a deleted account, so tests can tell the two cases apart.
    AuthFrame(if (deleted) "revoked.deleted" else "revoked") {
        AuthTitle(L.t(if (deleted) "revoked.deleted.title" else "revoked.title"))
        AuthBody(L.t(if (deleted) "revoked.deleted.body" else "revoked.body"))
        error.value?.let { AuthErrorText(it) }
        // The button has no enabled flag; while busy it shows a spinner and takes no clicks.
        AuthButton(L.t("revoked.signIn"), busy = busy.value, tag = "revoked.signIn") {
            busy.value = true
            error.value = null
            scope.launch { signOut() }
        }
    }
}

// ─────────────────────────── разрешения после первого входа

/**
 * Разрешения по одному: уведомления, контакты (с согласием на сверку номеров), микрофон, камера —
 * те, что ещё не выданы. Отказ — окно с объяснением и переходом в настройки. В конце онбординг
 * отмечается пройденным и вызывается [onDone].
 */
@Composable
fun PermissionsOnboarding(stores: Stores, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val p = LocalPalette.current
    // The list is built once, in PermissionKind.entries order, from the kinds not granted at first
    // composition; a later grant does not rebuild it.
    val kinds = remember { PermissionKind.entries.filter { !Permissions.isGranted(ctx, it) } }
    // index points to the kind on screen and moves only through next.
    var index by remember { mutableIntStateOf(0) }
    var denied by remember { mutableStateOf<PermissionKind?>(null) }
    // next finishes the onboarding after the last kind; with 3 kinds, index 2 is the last, and
    // index 0 or 1 moves forward by one.
    fun next() {
        if (index + 1 >= kinds.size) {
            Permissions.setOnboardingDone(stores)
            Diagnostics.log("perm.onboarding", "done")
            onDone()
        } else index++
    }
    // The launcher is registered before the early return below, so it is created on every
    // composition; its callback uses kinds[index], the kind that was on screen when the request
    // started.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val k = kinds[index]
        Diagnostics.log("perm.onboarding", "${k.name.lowercase()} granted=$granted")
        // A granted contacts permission is also reported to the people store.
        if (k == PermissionKind.CONTACTS && granted) stores.people.requestContactsPermission()
        // A grant moves to the next kind; a refusal opens the explanation dialog and keeps the
        // index.
        if (granted) next() else denied = k
    }
    // With nothing left to ask, the onboarding is marked done and onDone is called once, and the
    // function returns before kinds[0] is read.
    if (kinds.isEmpty()) {
        LaunchedEffect(Unit) { Permissions.setOnboardingDone(stores); onDone() }
        return
    }
    val k = kinds[index]
    // The test tag includes the lowercased kind name, such as perm.contacts.
    AuthFrame("perm.${k.name.lowercase()}") {
        Icon(k.icon, null, Modifier.size(64.dp), tint = p.accent)
        AuthTitle(k.title)
        AuthBody(k.why)
        if (k == PermissionKind.CONTACTS) {
            // Contacts use the consent flow, which gets a way to request the permission and the
            // next function.
            AuthButton(L.t("perm.contacts.agree"), tag = "perm.allow") {
                ContactsConsentFlow.agree(ctx, stores, { launcher.launch(it) }, ::next)
            }
            // Declining contacts is recorded in the stores before moving on.
            TextButton(onClick = { ContactsConsentFlow.decline(stores); next() }, modifier = Modifier.testTag("perm.later")) {
                Text(L.t("perm.contacts.notNow"))
            }
        } else {
            AuthButton(L.t("perm.allow"), tag = "perm.allow") {
                val m = k.manifest
                // A kind with no manifest permission has nothing to request, so the button just
                // moves on.
                if (m == null) next() else launcher.launch(m)
            }
            // Later skips the current kind without asking.
            TextButton(onClick = { next() }, modifier = Modifier.testTag("perm.later")) { Text(L.t("perm.later")) }
        }
    }
    // Every way out of the dialog clears denied and moves to the next kind; the settings button
    // opens the system settings first.
    denied?.let { d ->
        AlertDialog(
            onDismissRequest = { denied = null; next() },
            confirmButton = {
                TextButton(onClick = { denied = null; Permissions.openSettings(ctx); next() }, content = ComposableSingletonsAuth.openSettingsText)
            },
            dismissButton = {
                TextButton(onClick = { denied = null; next() }, content = ComposableSingletonsAuth.contactsDialogCancelText)
            },
            title = { Text(d.title) },
            text = { Text(d.deniedText) },
        )
    }
}

/*
 * The settings tab: the own profile (photo, name, number), the entries to appearance, language,
 * notifications and blocked people, the read-receipt and in-app sound switches, the placeholder
 * rows that only show a "soon" notice, the diagnostic tools (connection test, problem report,
 * support chat, version) and the account actions (erase all chats, sign out, delete account).
 * Profile edits go through stores.people, account actions through stores.account; every action
 * is logged to Diagnostics. Sub-screens are opened on the shared nav controller by route.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import galledor.messenger.core.ProfilePhotoError
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Card
import galledor.messenger.ui.CardRow
import galledor.messenger.ui.Chevron
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalFile
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.MediaCache
import galledor.messenger.ui.MessageKind
import galledor.messenger.ui.Palette
import galledor.messenger.ui.PeerRef
import galledor.messenger.ui.SoonNotice
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG

/** Вкладка настроек. */
@Composable
fun SettingsScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by stores.me.collectAsState()
    val demo by stores.demoAccount.collectAsState()
    val language by stores.appearance.language.collectAsState()
    // The flow is remembered so collectAsState keeps collecting the same instance across
    // recompositions. Until the store emits, the switch shows on, because of initial = true.
    val readReceipts by remember { stores.account.readReceipts }.collectAsState(initial = true)
    // With initial = null, the support row stays hidden until the flow emits a non-null value.
    val support by remember { stores.chat.support }.collectAsState(initial = null)
    val inAppSound = remember { mutableStateOf(InAppSoundSetting.isOn(ctx)) }
    // Recomputed on every recomposition. Only its size and emptiness are used, for the trailing
    // text of the blocked row.
    val blocked = blockedPeople(stores)
    val clipboard = LocalClipboardManager.current
    val editName = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf(false) }
    // True while the erase-all-chats confirmation is open.
    val wipe = remember { mutableStateOf(false) }
    // Выход: 1 — выбор «стереть у всех» или «без стирания», 2 — подтверждение стирания.
    val signOut = remember { mutableStateOf(0) }
    // Пока идёт стирание или выход, повторные нажатия не действуют.
    val busy = remember { mutableStateOf(false) }
    // Takes a text key and returns a ready click handler that shows the notice. For example,
    // soon("tg.soonTitle") is passed directly as onClick, and nothing is shown until the row is
    // tapped.
    val soon = { key: String -> { SoonNotice.show(L.t(key)) } }

    // The header sits outside the scrolling column, so it stays fixed while the list scrolls. The
    // padding comes after verticalScroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().background(TG.listBg(p))) {
        TabHeader(title = { TabTitle(L.t("settings")) })
        Column(
            Modifier.fillMaxSize().background(p.bg).verticalScroll(rememberScrollState())
                .padding(16.dp).testTag("settings.list"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The avatar block manages its own menu, launchers and removal dialog, separate from
            // the rest of this screen's state.
            ProfilePhoto(stores, me)
            Card(p) {
                CardRow(
                    p, Icons.Filled.Person, Color(0xFF3E9BE0),
                    title = me.profileName.trim().ifEmpty { L.t("settings.setName") },
                    subtitle = L.t("settings.sub.name"),
                    onClick = { editName.value = true },
                ) { Chevron(p) }
                // This row appears only when phoneE164 is not null. combinedClickable needs an
                // onClick, so it gets an empty one: a plain tap does nothing and only a long press
                // copies the number.
                me.phoneE164?.let { phone ->
                    // Номер копируется долгим нажатием.
                    Box(
                        Modifier.combinedClickable(onClick = {}, onLongClick = {
                            clipboard.setText(AnnotatedString(phone))
                            Diagnostics.log("settings.phone", "copied")
                            notifyUser(ctx, L.t("peer.copied"))
                        }).testTag("settings.myPhone"),
                    ) {
                        // The row shows the number through PeerRef.readablePhone, but the
                        // clipboard receives the raw phoneE164 value.
                        CardRow(p, Icons.Filled.Call, Color(0xFF4CAF50), PeerRef.readablePhone(phone), subtitle = L.t("settings.myPhone"))
                    }
                }
                // This note is shown only while the demoAccount flow reports true.
                if (demo) Text(
                    L.t("demo.account"), Modifier.padding(horizontal = 16.dp, vertical = 10.dp).testTag("settings.demo"),
                    color = p.text2, fontSize = 14.sp,
                )
                // The change-phone row does nothing but show the "settings.phoneSoon" notice.
                CardRow(
                    p, Icons.Filled.PhoneAndroid, Color(0xFF8E8E93), L.t("settings.changePhone"), last = true,
                    subtitle = L.t("settings.sub.phone"), onClick = soon("settings.phoneSoon"),
                )
            }
            Card(p) {
                // Each NavRow builds its test tag from its route. For example, "appearance"
                // becomes "settings.appearance".
                NavRow(p, Icons.Filled.Palette, Color(0xFF5C6BC0), L.t("settings.appearance"), "appearance", L.t("settings.sub.appearance"))
                // The trailing lambda puts the current language's title before the chevron.
                NavRow(p, Icons.Filled.Language, Color(0xFF26A69A), L.t("settings.language"), "language") {
                    Text(language.title, color = p.text2, fontSize = 16.sp)
                }
                NavRow(p, Icons.Filled.Notifications, Color(0xFFEF5350), L.t("tg.notifications"), "notifications")
                // With no one blocked, the row shows the "blocked.none" text. Otherwise it shows
                // the count, so three blocked people show "3".
                NavRow(p, Icons.Filled.Block, Color(0xFF8E8E93), L.t("settings.blocked"), "blocked", last = true) {
                    Text(if (blocked.isEmpty()) L.t("blocked.none") else "${blocked.size}", color = p.text2, fontSize = 16.sp)
                }
            }
            Card(p) {
                // The switch position comes only from the readReceipts flow. It flips once the
                // store emits the value saved by setReadReceipts, not at the moment of the tap.
                // The log entry is written before the save is launched.
                SwitchRow(p, Icons.Filled.DoneAll, Color(0xFF3E9BE0), "settings.readReceipts", readReceipts) { on ->
                    Diagnostics.log("settings.readReceipts", if (on) "on" else "off")
                    scope.launch { stores.account.setReadReceipts(on) }
                }
                // This switch, unlike read receipts, changes local state first, so it flips
                // immediately and then saves the setting.
                SwitchRow(p, Icons.Filled.VolumeUp, Color(0xFFFF9800), "settings.inAppSound", inAppSound.value, last = true) { on ->
                    inAppSound.value = on
                    InAppSoundSetting.set(ctx, on)
                }
            }
            // Пункты раскладки «как в Telegram», которых ещё нет: только уведомление «скоро».
            Card(p) {
                // All five rows in this card show the same "tg.soonTitle" notice and open nothing.
                CardRow(p, Icons.Filled.Bookmark, Color(0xFF3E9BE0), L.t("tg.saved"), onClick = soon("tg.soonTitle"))
                CardRow(p, Icons.Filled.Devices, Color(0xFFFF9800), L.t("tg.devices"), onClick = soon("tg.soonTitle"))
                CardRow(p, Icons.Filled.Folder, Color(0xFF26A69A), L.t("tg.folders"), onClick = soon("tg.soonTitle"))
                CardRow(p, Icons.Filled.Lock, Color(0xFF8E8E93), L.t("tg.privacy"), onClick = soon("tg.soonTitle"))
                CardRow(p, Icons.Filled.PieChart, Color(0xFF4CAF50), L.t("tg.data"), last = true, onClick = soon("tg.soonTitle"))
            }
            Card(p) {
                // The connection-test row is composed only when stores.showConnTest is true.
                if (stores.showConnTest) NavRow(p, Icons.Filled.NetworkCheck, Color(0xFF26A69A), L.t("settings.connTest"), "connTest")
                CardRow(
                    p, Icons.Filled.BugReport, Color(0xFFEF5350), L.t("settings.report"),
                    subtitle = L.t("settings.sub.report"), onClick = { report.value = true },
                )
                // Tapping this row logs the action and opens the chat with the support entry's
                // userId.
                support?.let { s ->
                    CardRow(p, Icons.Filled.SupportAgent, Color(0xFF5C6BC0), L.t("settings.writeDev"), onClick = {
                        Diagnostics.log("settings.writeDev", "open")
                        stores.openChatWith(s.userId)
                    })
                }
                // The version text is built by L.f from Diagnostics.appVersion. Its test tag lets
                // tests read the shown version.
                CardRow(p, Icons.Filled.Info, Color(0xFF8E8E93), L.t("settings.about"), last = true) {
                    Text(L.f("about.version", Diagnostics.appVersion(ctx)), color = p.text2, fontSize = 16.sp,
                        modifier = Modifier.testTag("settings.version"))
                }
            }
            Card(p) {
                // While busy is true, the tap is ignored, so no new confirmation can open during
                // an erase or sign-out.
                CardRow(
                    p, Icons.Filled.DeleteSweep, p.error, L.t("settings.wipe"), titleColor = p.error,
                    subtitle = L.t("settings.sub.wipe"), onClick = { if (!busy.value) wipe.value = true },
                )
                CardRow(
                    p, Icons.Filled.Logout, p.error, L.t("settings.signOut"), titleColor = p.error,
                    subtitle = L.t("settings.sub.signOut"), onClick = { if (!busy.value) signOut.value = 1 },
                )
                // Account deletion opens a separate screen by route. It is not guarded by busy.
                NavRow(p, Icons.Filled.DeleteForever, p.error, L.t("settings.deleteAccount"), "deleteAccount", last = true)
            }
        }
    }

    // NameDialog returns null on cancel. Null, blank text, and a name equal to the current one
    // after trimming are all ignored. For example, "  Name  " when the current name is "Name"
    // saves nothing. Otherwise the trimmed name is saved.
    if (editName.value) NameDialog(me.profileName) { name ->
        editName.value = false
        if (name != null && name.isNotBlank() && name.trim() != me.profileName) {
            Diagnostics.log("settings.name", "save")
            stores.people.updateMe(name.trim(), null, null)
        }
    }
    // The dialog clears its own flag through the close callback, both after sending and on cancel.
    if (report.value) ReportProblemDialog { report.value = false }
    // Confirming closes the dialog before accountAction starts. accountAction then checks busy,
    // logs the confirmation and runs wipeAll in the screen scope.
    if (wipe.value) AlertDialog(
        onDismissRequest = { wipe.value = false },
        title = { Text(L.t("wipe.title")) },
        text = { Text(L.t("wipe.body")) },
        confirmButton = {
            TextButton(onClick = {
                wipe.value = false
                accountAction(scope, busy, "account.wipe", "wipe.failed", ctx) { stores.account.wipeAll() }
            }, modifier = Modifier.testTag("settings.wipe.confirm")) { Text(L.t("wipe.confirm"), color = p.error) }
        },
        dismissButton = { TextButton(onClick = { wipe.value = false }) { Text(L.t("cancel")) } },
    )
    // This is the first sign-out step, with three choices: erase everything (which moves on to a
    // second confirmation), sign out keeping data, or cancel.
    if (signOut.value == 1) AlertDialog(
        onDismissRequest = { signOut.value = 0 },
        title = { Text(L.t("signOut.title2")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(L.t("signOut.body2"))
                Text(L.t("signOut.warn"), color = p.error)
            }
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = { signOut.value = 2 }, modifier = Modifier.testTag("signOut.eraseAll")) {
                    Text(L.t("signOut.eraseAll"), color = p.error)
                }
                // Signs out with signOut(false) directly from step 1, after closing the dialog.
                TextButton(onClick = {
                    signOut.value = 0
                    accountAction(scope, busy, "account.signOut", "signOut.failed", ctx) { stores.account.signOut(false) }
                }, modifier = Modifier.testTag("signOut.keep")) { Text(L.t("signOut.keep")) }
                // Cancel resets to 0, which closes every sign-out dialog.
                TextButton(onClick = { signOut.value = 0 }) { Text(L.t("cancel")) }
            }
        },
    )
    // Only this second confirmation calls signOut(true). Dismissing it or pressing cancel returns
    // to 0, not to step 1.
    if (signOut.value == 2) AlertDialog(
        onDismissRequest = { signOut.value = 0 },
        title = { Text(L.t("signOut.title")) },
        text = { Text(L.t("signOut.second")) },
        confirmButton = {
            TextButton(onClick = {
                signOut.value = 0
                accountAction(scope, busy, "account.signOutErase", "signOut.failed", ctx) { stores.account.signOut(true) }
            }, modifier = Modifier.testTag("signOut.confirm")) { Text(L.t("signOut.confirm"), color = p.error) }
        },
        dismissButton = { TextButton(onClick = { signOut.value = 0 }) { Text(L.t("cancel")) } },
    )
}

/** Стирание или выход: сбой — текст по [failKey]; на время работы [busy] поднят. */
private fun accountAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, tag: String, failKey: String,
    ctx: Context, action: suspend () -> Unit,
) {
    // The confirm buttons in the dialogs do not check busy themselves. This guard drops a second
    // action that starts before the first one ends.
    if (busy.value) return
    // busy is raised before the coroutine is launched, so a tap in the same frame already finds it
    // set.
    busy.value = true
    Diagnostics.log(tag, "confirmed")
    scope.launch {
        try {
            action()
            Diagnostics.log(tag, "ok")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exception's class name goes to the log, under the tag plus ".error". The
            // user sees the text for failKey.
            Diagnostics.log("$tag.error", e.javaClass.simpleName)
            notifyUser(ctx, L.t(failKey))
        }
        // busy is lowered after a success or a handled failure, which allows the next action.
        busy.value = false
    }
}

/** Строка-переход на экран [route]. */
@Composable
private fun NavRow(
    p: Palette, icon: ImageVector, color: Color, title: String, route: String,
    subtitle: String? = null, last: Boolean = false, value: @Composable () -> Unit = {},
) {
    val nav = LocalNav.current
    Box(Modifier.testTag("settings.$route")) {
        // The click navigates to route on the shared nav controller. The value content is drawn
        // before the chevron.
        CardRow(p, icon, color, title, last = last, subtitle = subtitle, onClick = { nav.navigate(route) }) {
            value()
            Chevron(p)
        }
    }
}

/** Строка с переключателем; подпись — ключ [key] + «Hint». */
@Composable
private fun SwitchRow(
    p: Palette, icon: ImageVector, color: Color, key: String, on: Boolean,
    last: Boolean = false, onChange: (Boolean) -> Unit,
) {
    // The row title is the key's text. The subtitle is the key plus "Hint", so
    // "settings.readReceipts" uses "settings.readReceiptsHint". Tapping the row sends the opposite
    // of on to onChange, and the Switch sends its new value to the same onChange.
    CardRow(p, icon, color, L.t(key), last = last, subtitle = L.t(key + "Hint"), onClick = { onChange(!on) }) {
        // The switch's test tag is the key itself.
        Switch(checked = on, onCheckedChange = onChange, modifier = Modifier.testTag(key))
    }
}

/** Фото профиля: из галереи, с камеры или убрать. */
@Composable
private fun ProfilePhoto(stores: Stores, me: PeerRef) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf(false) }
    // TakePicture reports only success, not where the picture went. The URI is kept here before
    // launching so the result callback can use it.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val setPhoto = { uri: Uri ->
        Diagnostics.log("settings.photo", "set")
        stores.people.updateMe(null, null, LocalFile(uri.toString(), MessageKind.PHOTO))
    }
    // The picker is limited to images. A null result, for example when the user backs out, changes
    // nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(setPhoto) }
    // The photo is set only when the camera reports success. A cancelled shot leaves the avatar as
    // it was.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let(setPhoto)
    }
    // The camera permission is requested first. Only when it is granted is a file URI made and the
    // camera launched. A refusal shows the no-camera notice.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            notifyUser(ctx, L.t("settings.photoNoCamera"))
            return@rememberLauncherForActivityResult
        }
        // The current milliseconds in the name give each shot its own file in MediaCache.dir.
        val file = File(MediaCache.dir(ctx), "cam-${System.currentTimeMillis()}.jpg")
        // The authority, packageName + ".files", has to match the FileProvider authority declared
        // for the app. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        cameraUri.value = uri
        // ActivityNotFoundException means no app can take the picture. It is logged by class and
        // shown as the photo-failed notice.
        try {
            take.launch(uri)
        } catch (e: ActivityNotFoundException) {
            Diagnostics.log("settings.photo.error", e.javaClass.simpleName)
            notifyUser(ctx, L.t("settings.photoFailed"))
        }
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.clickable { menu.value = true }.testTag("settings.photo")) {
            AvatarView(me, TG.profileAvatar)
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(text = { Text(L.t("settings.photoGallery")) }, onClick = {
                    menu.value = false
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }, modifier = Modifier.testTag("settings.photoGallery"))
                DropdownMenuItem(text = { Text(L.t("settings.photoCamera")) }, onClick = {
                    menu.value = false
                    camera.launch(Manifest.permission.CAMERA)
                }, modifier = Modifier.testTag("settings.photoCamera"))
                // The remove item appears only while the profile has an avatar.
                if (me.avatar != null) DropdownMenuItem(text = { Text(L.t("settings.removePhoto"), color = p.error) }, onClick = {
                    menu.value = false
                    remove.value = true
                }, modifier = Modifier.testTag("settings.removePhoto"))
            }
        }
        TextButton(onClick = { menu.value = true }) { Text(L.t("settings.changePhoto"), color = p.accent) }
    }

    // Removal runs only after this confirmation, in a coroutine tied to this composable's scope.
    if (remove.value) AlertDialog(
        onDismissRequest = { remove.value = false },
        title = { Text(L.t("settings.removePhoto.confirm")) },
        confirmButton = {
            TextButton(onClick = {
                remove.value = false
                Diagnostics.log("settings.photo", "remove")
                scope.launch {
                    try {
                        // Only a failure is reported to the user. A successful removal shows no
                        // notice.
                        stores.people.removeMyAvatar()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // У ядра для фото свой текст для пользователя; иначе — общий.
                        Diagnostics.log("settings.photo.error", e.javaClass.simpleName)
                        // A ProfilePhotoError's own message is shown when it has one. Any other
                        // exception, or a null message, falls back to the generic removal-failed
                        // text.
                        notifyUser(ctx, (e as? ProfilePhotoError)?.message ?: L.t("photo.removeFailed"))
                    }
                }
            }, modifier = Modifier.testTag("settings.removePhoto.confirm")) { Text(L.t("settings.removePhoto"), color = p.error) }
        },
        dismissButton = { TextButton(onClick = { remove.value = false }) { Text(L.t("cancel")) } },
    )
}

/** Правка своего имени; [done] получает новое имя или null при отмене. */
@Composable
private fun NameDialog(current: String, done: (String?) -> Unit) {
    // The state is remembered without a key, so the field starts with the name at the moment the
    // dialog opened and keeps the user's edits across recompositions.
    val text = remember { mutableStateOf(current) }
    // Save is enabled only for non-blank text. Cancel and dismissing both report null.
    AlertDialog(
        onDismissRequest = { done(null) },
        title = { Text(L.t("settings.name")) },
        text = {
            OutlinedTextField(
                text.value, { text.value = it }, singleLine = true,
                placeholder = { Text(L.t("profile.placeholder")) },
                modifier = Modifier.fillMaxWidth().testTag("settings.name.field"),
            )
        },
        confirmButton = {
            TextButton(onClick = { done(text.value) }, enabled = text.value.isNotBlank(),
                modifier = Modifier.testTag("settings.name.save")) { Text(L.t("save")) }
        },
        dismissButton = { TextButton(onClick = { done(null) }) { Text(L.t("cancel")) } },
    )
}

/**
 * Сообщить о проблеме: описание, журнал и сведения об устройстве уходят через
 * [Diagnostics.submitManual] — отправщику или в лист «Поделиться».
 */
@Composable
private fun ReportProblemDialog(close: () -> Unit) {
    val ctx = LocalContext.current
    // The note starts empty each time, because the dialog leaves composition when its flag is
    // cleared.
    val note = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(L.t("report.title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(L.t("report.body"))
                OutlinedTextField(
                    note.value, { note.value = it }, minLines = 3,
                    placeholder = { Text(L.t("settings.reportHint")) },
                    modifier = Modifier.fillMaxWidth().testTag("report.note"),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                close()
                Diagnostics.log("settings.report", "send")
                try {
                    // The dialog is closed first, then submitManual runs on the calling thread
                    // with the trimmed note. An empty note is still sent. The sent notice appears
                    // only when it returns true, and false shows nothing here.
                    if (Diagnostics.submitManual(ctx, note.value.trim())) notifyUser(ctx, L.t("report.sent"))
                } catch (e: Exception) {
                    // An exception from submitManual is logged by class name and shown as the
                    // report-not-made text.
                    Diagnostics.log("settings.report.error", e.javaClass.simpleName)
                    notifyUser(ctx, L.t("report.notMade"))
                }
            }, modifier = Modifier.testTag("report.send")) { Text(L.t("report.send")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(L.t("cancel")) } },
    )
}

/*
 * The main screen after sign-in: the screen of the chosen tab over a bottom tab bar. The tab lives
 * in the root's state (an open-chat request switches it to chats) and is remembered in
 * Stores.lastTab. The bar shows the number of chats with unread messages and of missed calls not
 * yet seen. Returning to the app marks missed calls seen while the calls tab is shown, and on the
 * contacts tab reads the contacts permission again (it may have been given in system settings).
 * Also holds the pieces the tab screens share: their header and the bar of the edit mode.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import galledor.messenger.ui.ComposableSingletonsRoot
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.MainTabsLifecycleDisposable
import galledor.messenger.ui.PermissionState
import galledor.messenger.ui.Stores
import galledor.messenger.ui.TG
import galledor.messenger.ui.Tab

@Composable
fun MainTabs(tab: MutableState<Tab>) {
    val stores = LocalStores.current
    val p = LocalPalette.current
    val conversations by stores.conversations.collectAsState()
    val records by stores.records.collectAsState()
    val seenAt by stores.missedSeenAt.collectAsState()
    // Повторный тап по открытой вкладке чатов прокручивает список к началу.
    val reselected = remember { mutableIntStateOf(0) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onTabsResumed(stores, tab.value)
        }
        lifecycle.addObserver(observer)
        MainTabsLifecycleDisposable(lifecycle, observer)
    }

    Column(Modifier.fillMaxSize().background(TG.listBg(p)).statusBarsPadding()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab.value) {
                Tab.CONTACTS -> ContactsScreen()
                Tab.CALLS -> CallsScreen()
                Tab.CHATS -> ChatsScreen(tab, reselected.intValue)
                Tab.SETTINGS -> SettingsScreen()
            }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(TG.separator(p)))
        Row(Modifier.fillMaxWidth().background(p.surface).navigationBarsPadding().height(56.dp)) {
            for (t in Tab.entries) {
                val badge = when (t) {
                    Tab.CHATS -> conversations.count { it.unread > 0 }
                    Tab.CALLS -> stores.missedCount(records, seenAt)
                    else -> 0
                }
                TabItem(t, t == tab.value, badge) {
                    if (tab.value == t) {
                        reselected.intValue++
                    } else {
                        Diagnostics.log("tabs.select", t.key)
                        tab.value = t
                        stores.lastTab = t.key
                    }
                }
            }
        }
    }
}

/** Возврат в приложение: на звонках — пропущенные просмотрены, на контактах — перечитать разрешение. */
private fun onTabsResumed(stores: Stores, tab: Tab) {
    when (tab) {
        Tab.CALLS -> stores.markMissedSeen("resume")
        Tab.CONTACTS -> if (stores.contactsPermission.value != PermissionState.GRANTED) stores.people.refreshContacts()
        else -> Unit
    }
}

@Composable
private fun RowScope.TabItem(t: Tab, selected: Boolean, badge: Int, onClick: () -> Unit) {
    val p = LocalPalette.current
    val color = if (selected) p.accent else TG.secondary(p)
    Column(
        Modifier.weight(1f).fillMaxSize().clickable(onClick = onClick).testTag("tab.${t.key}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box {
            val icon = when (t) {
                Tab.CONTACTS -> Icons.Filled.AccountCircle
                Tab.CALLS -> Icons.Filled.Call
                Tab.CHATS -> Icons.Filled.ChatBubble
                Tab.SETTINGS -> Icons.Filled.Settings
            }
            Icon(icon, null, Modifier.size(26.dp), tint = color)
            if (badge > 0) {
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-4).dp)
                        .heightIn(min = 18.dp).widthIn(min = 18.dp).clip(CircleShape).background(p.error)
                        .padding(horizontal = 5.dp).testTag("tab.${t.key}.badge"),
                    contentAlignment = Alignment.Center,
                ) { Text("$badge", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Text(L.t(if (t == Tab.SETTINGS) "settings" else "tab.${t.key}"), color = color, fontSize = 11.sp)
    }
}

/** Шапка вкладки: заголовок по центру, слева и справа — необязательные кнопки. */
@Composable
internal fun TabHeader(
    title: @Composable () -> Unit,
    start: (@Composable () -> Unit)? = null,
    end: (@Composable () -> Unit)? = null,
) {
    Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp)) {
        Box(Modifier.align(Alignment.Center)) { title() }
        if (start != null) Box(Modifier.align(Alignment.CenterStart)) { start() }
        if (end != null) Box(Modifier.align(Alignment.CenterEnd)) { end() }
    }
}

@Composable
internal fun TabTitle(text: String) {
    Text(text, color = LocalPalette.current.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/** Кнопка шапки «Изменить» / «Готово». */
@Composable
internal fun EditToggle(editing: MutableState<Boolean>, onDone: () -> Unit) {
    if (editing.value) {
        TextButton(onClick = { editing.value = false; onDone() }, modifier = Modifier.testTag("tabs.done")) {
            Text(L.t("tg.done"), fontWeight = FontWeight.SemiBold)
        }
    } else {
        TextButton(onClick = { editing.value = true }, modifier = Modifier.testTag("tabs.edit")) {
            ComposableSingletonsRoot.editText()
        }
    }
}

/** Нижняя панель режима правки: «Выбрать все» / «Снять выбор» и «Удалить (N)». */
@Composable
internal fun EditBar(all: Set<String>, selected: MutableState<Set<String>>, onDelete: () -> Unit) {
    val p = LocalPalette.current
    val allChosen = all.isNotEmpty() && selected.value.containsAll(all)
    Row(
        Modifier.fillMaxWidth().background(p.surface).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = { selected.value = if (allChosen) emptySet() else all }, modifier = Modifier.testTag("tabs.selectAll")) {
            Text(L.t(if (allChosen) "tg.deselectAll" else "tg.selectAll"))
        }
        TextButton(onClick = onDelete, enabled = selected.value.isNotEmpty(), modifier = Modifier.testTag("tabs.deleteSelected")) {
            Text(L.f("tg.deleteN", selected.value.size), color = if (selected.value.isEmpty()) TG.secondary(p) else p.error)
        }
    }
}

/*
 * The appearance screens reached from settings: the theme list with the entries to wallpaper and
 * name colour, the wallpaper grid, the name colour picker with a preview of how others see the
 * name, and the interface language list. Theme, wallpaper and language are kept on this phone by
 * stores.appearance; the name colour goes to the server through stores.people.updateMe.
 */
package galledor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.AvatarView
import galledor.messenger.ui.Card
import galledor.messenger.ui.CardRow
import galledor.messenger.ui.Chevron
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.L
import galledor.messenger.ui.LocalNav
import galledor.messenger.ui.LocalPalette
import galledor.messenger.ui.LocalStores
import galledor.messenger.ui.NameColor
import galledor.messenger.ui.Palette
import galledor.messenger.ui.TG
import galledor.messenger.ui.ThemeKind
import galledor.messenger.ui.Wallpaper
import galledor.messenger.ui.color
import galledor.messenger.ui.title

/** Оформление: тема, обои и цвет имени. */
@Composable
fun AppearanceScreen() {
    // Each of these locals is provided by GalledorRoot; reading any of them on a screen outside
    // that root throws at once.
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    // Collecting the theme recomposes the screen whenever it changes, so the check mark follows
    // the new choice without any local state here.
    val theme by stores.appearance.theme.collectAsState()
    val wallpaper by stores.appearance.wallpaper.collectAsState()
    val me by stores.me.collectAsState()
    // Both background and header colours come from the palette, which GalledorRoot rebuilds from
    // the theme and the system dark mode, so choosing a theme restyles this screen too.
    Column(Modifier.fillMaxSize().background(p.bg)) {
        ScreenHeader(L.t("settings.appearance"), onBack = { nav.popBackStack() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionLabel(p, L.t("appearance.theme"))
            Card(p) {
                // One row is drawn per ThemeKind entry in declaration order; only the final entry
                // is passed last = true, and each row sits in a box tagged with the lowercased
                // entry name.
                ThemeKind.entries.forEach { k ->
                    Box(Modifier.testTag("theme.${k.name.lowercase()}")) {
                        // A tap logs the lowercased kind and hands it to setTheme; the mark is
                        // then drawn for whichever entry equals the collected theme, not for the
                        // row that was tapped.
                        CardRow(p, title = k.title, last = k == ThemeKind.entries.last(), onClick = {
                            Diagnostics.log("appearance.theme", k.name.lowercase())
                            stores.appearance.setTheme(k)
                        }) { if (k == theme) Selected(p) }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Card(p) {
                Box(Modifier.testTag("appearance.wallpaper")) {
                    // The trailing text shows the title of the current wallpaper, and a tap opens
                    // the "wallpapers" route that RootNavHost registers.
                    CardRow(p, Icons.Filled.Wallpaper, p.accent, L.t("appearance.wallpaper"), onClick = { nav.navigate("wallpapers") }) {
                        Text(wallpaper.title, color = p.text2, fontSize = 16.sp)
                        Chevron(p)
                    }
                }
                Box(Modifier.testTag("appearance.nameColor")) {
                    // Both the icon and the trailing title use the colour of the name colour
                    // currently held in stores.me, so the row previews the colour before the
                    // picker is opened.
                    CardRow(p, Icons.Filled.Person, me.nameColor.color, L.t("appearance.nameColor"), last = true,
                        onClick = { nav.navigate("nameColor") }) {
                        Text(me.nameColor.title, color = me.nameColor.color, fontSize = 16.sp)
                        Chevron(p)
                    }
                }
            }
            Text(L.t("appearance.hint"), color = p.text2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/** Обои чатов: сетка образцов, выбранный обведён. */
@Composable
fun WallpapersScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    // The State object itself is passed on to the grid item, not its current value.
    val current = stores.appearance.wallpaper.collectAsState()
    val items = Wallpaper.entries
    val cell = WallpapersGridItem(items, p, stores, current)
    Column(Modifier.fillMaxSize().background(p.bg)) {
        ScreenHeader(L.t("wallpaper.title"), onBack = { nav.popBackStack() })
        // The grid has three fixed columns with 10 dp gaps both ways inside 16 dp padding.
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxSize().testTag("wallpapers.grid"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Spanning maxLineSpan puts the hint on a full row of its own above the tiles instead
            // of in the first cell.
            item(span = { GridItemSpan(maxLineSpan) }) { Text(L.t("wallpaper.hint"), color = p.text2, fontSize = 15.sp) }
            // Each tile is keyed by its wallpaper name, and the cell lambda receives the index,
            // from 0 to items.size - 1.
            items(
                count = items.size,
                key = WallpapersGridKey({ it.name }, items),
                contentType = WallpapersGridContentType(WallpapersGridKeyDefault, items),
            ) { cell(this, it) }
            // Like the top hint, this note takes a whole row, so it always sits below the last
            // line of tiles.
            item(span = { GridItemSpan(maxLineSpan) }) { Text(L.t("wallpaper.ownHint"), color = p.text2, fontSize = 13.sp) }
        }
    }
}

/** Цвет своего имени: образец и семь цветов; выбор уходит на сервер. */
@Composable
fun NameColorScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    val me by stores.me.collectAsState()
    // Выбор виден сразу, до ответа сервера.
    val chosen = remember(me.nameColor) { mutableStateOf(me.nameColor) }
    val c = chosen.value
    Column(Modifier.fillMaxSize().background(p.bg)) {
        ScreenHeader(L.t("nameColor.title"), onBack = { nav.popBackStack() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(p) {
                Row(Modifier.padding(16.dp).testTag("nameColor.sample"), verticalAlignment = Alignment.CenterVertically) {
                    // Copying me with the chosen colour previews the avatar without touching the
                    // stored profile.
                    AvatarView(me.copy(nameColor = c), TG.smallAvatar)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // A blank profile name falls back to the "set name" text so the sample
                        // line is never empty.
                        Text(me.profileName.ifBlank { L.t("settings.setName") }, color = c.color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(L.t("nameColor.sample"), color = p.text2, fontSize = 14.sp)
                    }
                }
                Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                    // A 3 dp by 40 dp stripe in the chosen colour stands beside the name and reply
                    // text of the second sample.
                    Box(Modifier.width(3.dp).height(40.dp).background(c.color))
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(me.profileName, color = c.color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(L.t("nameColor.replySample"), color = p.text, fontSize = 14.sp)
                    }
                }
            }
            Card(p) {
                NameColor.entries.forEach { k ->
                    Box(Modifier.testTag("nameColor.${k.name.lowercase()}")) {
                        // A tap on the colour already chosen returns early, so updateMe is not
                        // sent twice for it; otherwise the local choice changes first, which moves
                        // the mark at once, and only then is the colour sent with null in the
                        // other two arguments.
                        CardRow(p, title = k.title, titleColor = k.color, last = k == NameColor.entries.last(), onClick = {
                            if (k == chosen.value) return@CardRow
                            chosen.value = k
                            Diagnostics.log("appearance.nameColor", k.name.lowercase())
                            stores.people.updateMe(null, k, null)
                        }) { if (k == c) Selected(p) }
                    }
                }
            }
            Text(L.t("nameColor.hint"), color = p.text2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

/** Язык интерфейса. */
@Composable
fun LanguageScreen() {
    val p = LocalPalette.current
    val stores = LocalStores.current
    val nav = LocalNav.current
    // GalledorRoot keys its whole tree on this language, so setLanguage rebuilds every screen and
    // re-reads each L.t, while the navigation controller survives and keeps this screen open.
    val language by stores.appearance.language.collectAsState()
    Column(Modifier.fillMaxSize().background(p.bg)) {
        ScreenHeader(L.t("language.title"), onBack = { nav.popBackStack() })
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Card(p) {
                AppLanguage.entries.forEach { l ->
                    Box(Modifier.testTag("language.${l.name.lowercase()}")) {
                        // The log detail has the form "settings app=" followed by the lowercased
                        // language name; each row shows the language's title and subtitle.
                        CardRow(p, title = l.title, subtitle = l.subtitle, last = l == AppLanguage.entries.last(), onClick = {
                            Diagnostics.log("language.switch", "settings app=" + l.name.lowercase())
                            stores.appearance.setLanguage(l)
                        }) { if (l == language) Selected(p) }
                    }
                }
            }
            Text(L.t("language.hint"), color = p.text2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 8.dp))
        }
    }
}

@Composable
private fun SectionLabel(p: Palette, text: String) {
    // This 16 dp horizontal padding adds to the 16 dp padding of the surrounding column, so labels
    // start further in than the cards.
    Text(text, color = p.text2, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
}

/** Отметка выбранного пункта. */
@Composable
private fun Selected(p: Palette) {
    // The mark is a 24 dp accent circle holding a 16 dp check in the onAccent colour; every mark
    // carries the same "selected" tag, so it is the tag of the enclosing row box that tells which
    // entry it marks.
    Box(Modifier.size(24.dp).clip(CircleShape).background(p.accent).testTag("selected"), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = p.onAccent)
    }
}

package galledor.messenger.core

import galledor.messenger.ui.AppLanguage
import galledor.messenger.ui.L

/** Выбор языка одной строкой: T("по-русски", "in English"). Без ключей ресурсов. */
fun T(ru: String, en: String): String = if (L.language == AppLanguage.RU) ru else en

/** Код текущего языка: "ru" или "en". */
val langCode: String get() = if (L.language == AppLanguage.RU) "ru" else "en"

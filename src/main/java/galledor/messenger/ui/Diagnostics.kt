/*
 * Boolean flags stored by key in flagsPrefs; keys never set read as false.
 */
package galledor.messenger.ui

internal fun Stores.appearancePrefsFlag(key: String): Boolean = flagsPrefs.getBoolean(key, false)
internal fun Stores.setAppearancePrefsFlag(key: String, v: Boolean) {
    flagsPrefs.edit().putBoolean(key, v).apply()
}

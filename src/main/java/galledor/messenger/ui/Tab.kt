/*
 * The app's tabs, each carrying a lowercase string key.
 */
package galledor.messenger.ui

// MARK: - Tabs

enum class Tab(val key: String) {
    CONTACTS("contacts"), CALLS("calls"), CHATS("chats"), SETTINGS("settings"),
}

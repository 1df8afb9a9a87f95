/*
 * Lists the actions of the context menu. The declaration order sets each action's ordinal.
 */
package galledor.messenger.ui.screens

/** Действие контекстного меню. */
enum class MenuAction {
    REPLY, EDIT, FORWARD, SHARE, SAVE, COPY, SELECT, REPORT, DELETE, PIN, UNPIN, SPEAK
}

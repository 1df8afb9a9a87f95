package galledor.messenger.ui.screens

/** С какого экрана открыта карточка собеседника. */
enum class PeerFrom { CHAT, CALLS, CONTACTS }

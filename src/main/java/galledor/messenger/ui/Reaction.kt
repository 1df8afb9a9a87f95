package galledor.messenger.ui

import java.util.Date

/** Реакция на сообщение: кто и когда поставил эмодзи. */
data class Reaction(val emoji: String, val userId: String, val at: Date)

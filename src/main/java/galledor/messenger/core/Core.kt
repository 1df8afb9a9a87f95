package galledor.messenger.core

import galledor.messenger.ui.AccountPort
import galledor.messenger.ui.CallHistoryPort
import galledor.messenger.ui.CallPort
import galledor.messenger.ui.ChatPort
import galledor.messenger.ui.ConnTestPort
import galledor.messenger.ui.DiagCallPort
import galledor.messenger.ui.PeoplePort
import galledor.messenger.ui.VoicePlayerPort

/**
 * Набор портов ядра; voice, connTest и diagCall необязательны.
 */
class Core(
  val account: AccountPort,
  val chat: ChatPort,
  val people: PeoplePort,
  val call: CallPort,
  val history: CallHistoryPort,
  val voice: VoicePlayerPort? = null,
  val connTest: ConnTestPort? = null,
  val diagCall: DiagCallPort? = null,
)

/*
 * Handles audio output list changes only during a current call that the system session does not
 * manage. It passes the list to fallbackIfGone and then redraws the call state.
 */
package galledor.messenger.core

import kotlinx.coroutines.flow.FlowCollector
import galledor.messenger.ui.AudioOutput

internal class AudioOutputCollector(private val call: CoreCall) : FlowCollector<Pair<List<AudioOutput>, AudioOutput?>> {
    override suspend fun emit(value: Pair<List<AudioOutput>, AudioOutput?>) {
        // The second pair element, the current output, is not read here.
        val outputs = value.first
        val cur = call.call ?: return
        // Звонком управляет системная сессия — вывод звука не трогаю.
        if (call.system?.manages(cur.id) == true) return
        call.fallbackIfGone(outputs)
        call.refresh()
    }
}

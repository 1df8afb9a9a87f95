/*
 * A network different from the last seen one is a change. Otherwise it counts as appearing only
 * when no network is current and the socket is closed.
 */
package galledor.messenger.core

/** onAvailable: сменилась ли сеть или связь появилась. */
object NetWatch {
    enum class Event { CHANGED, APPEARED, NONE }

    fun <N> onAvailable(lastSeen: N?, current: N?, network: N, socketOpen: Boolean): Event = when {
        lastSeen != null && lastSeen != network -> Event.CHANGED
        current == null && !socketOpen -> Event.APPEARED
        else -> Event.NONE
    }
}

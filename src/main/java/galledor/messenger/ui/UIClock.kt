/*
 * A replaceable current-time source for UI code; @Volatile makes a swapped clock visible to all
 * threads.
 */
package galledor.messenger.ui

import java.util.Date

/**
 * Единое переопределяемое «сейчас» для UI-слоя.
 */
object UIClock {
    @Volatile
    var now: () -> Date = { Date() }
}

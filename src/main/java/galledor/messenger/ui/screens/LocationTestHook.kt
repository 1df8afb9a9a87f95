/*
 * Holds an optional function that takes a Context and a callback receiving a LocationOutcome. It
 * is null by default.
 */
package galledor.messenger.ui.screens

import android.content.Context

/**
 * Тестовый шов фичи «Место»: подмена получения [LocationOutcome]. Дефолт — `null`, без подмены.
 */
object LocationTestHook {
    /**
     * Marked volatile so that a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var override: ((Context, (LocationOutcome) -> Unit) -> Unit)? = null
}

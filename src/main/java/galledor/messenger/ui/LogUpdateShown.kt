/*
 * Writes an update.soft diagnostics entry and uses only the pair's second element as the reason.
 */
package galledor.messenger.ui

suspend fun logUpdateShown(d: Pair<Boolean, String>) {
    d.let { _ -> Diagnostics.log("update.soft", "shown reason=${d.second}") }
}

/*
 * Suspending upload of a call-summary JSON body that returns an Int to the caller.
 */
package galledor.messenger.core

import org.json.JSONObject

/** Posts the call summary. */
interface CallSummaryNet {
    suspend fun post(body: JSONObject): Int
}

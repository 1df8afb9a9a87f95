/*
 * Lists what a diagnostic call run needs from the app: placing and ending the call, reading call
 * and media state, switching paths, sampling stats, a clock, sleeping and logging.
 */
package galledor.messenger.core

import org.json.JSONObject

interface DiagCallEnvironment {

    val appVersion: String

    val callAccepted: Boolean

    val callEnded: DiagCallEnded?

    val callTag: String

    val createFailure: String?

    val iceConnected: Boolean

    val iceServers: List<JSONObject>

    val mediaConnected: Boolean

    val negotiatedGeneration: Int

    val net: String?

    val nowMs: Long

    val vpn: String

    fun abortSwitch()

    /**
     * Does nothing by default, so implementations with nothing to release need not override it.
     */
    fun close() {}

    fun hangUp()

    fun log(line: String)

    fun note(text: String)

    fun placeCall(video: Boolean)

    suspend fun sample(): DiagSample?

    suspend fun sleep(ms: Long)

    fun switchPath(path: DiagPath?): Int?
}

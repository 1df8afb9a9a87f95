/*
 * remembers, per process only, which call the audio or video VPN hint was dismissed for.
 */
package galledor.messenger.ui.screens

/** for which call the VPN hint was dismissed, without persistence: for the process lifetime
 *  only. kept separately for audio and video. */
object VpnHintMemory {
    @Volatile var dismissedFor: String? = null
    @Volatile var videoDismissedFor: String? = null
}

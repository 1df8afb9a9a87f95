package galledor.messenger.ui.screens

/** which kind of call the VPN hint describes: audio (CALL) or video (VIDEO);
 *  `key` is the string key of the hint text. */
enum class VpnHintKind(val key: String) { CALL("call.vpnHint"), VIDEO("call.vpnVideoHint") }

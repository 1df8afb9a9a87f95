package galledor.messenger.ui

/** Протокол проверки; [code] — его строковый код. */
enum class ConnTestProto(val code: String) { UDP("udp"), TCP("tcp"), TLS("tls") }

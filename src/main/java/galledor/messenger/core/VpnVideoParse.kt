package galledor.messenger.core

/** Разбор `vpn_video`. Оба поля null — ключа нет. */
data class VpnVideoParse(
    val limit: VpnVideoLimit?,
    val error: String?,
)

package galledor.messenger.ui

/** Закрепление — только у себя («MINE») или у всех («BOTH»). */
enum class PinScope { MINE, BOTH }

package galledor.messenger.core

/** Отказ по PIN; `message` — текст причины. */
internal class PinRefused(override val message: String) : Exception(message)

package galledor.messenger.ui.screens

/** Классифицированная причина сбоя определения местоположения. */
enum class LocationFailure { NO_PERMISSION, PROVIDERS_OFF, TIMEOUT, NO_FIX, ERROR }

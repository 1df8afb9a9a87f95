package galledor.messenger.core

/**
 * Ошибка разбора/проверки [UpdateManifest] (нет поля, url не https,
 * битый sha256 и т.д.).
 */
class UpdateManifestError(reason: String) : Exception(reason)

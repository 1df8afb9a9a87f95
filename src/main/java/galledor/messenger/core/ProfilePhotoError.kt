package galledor.messenger.core

/** Ошибка работы с фото профиля. */
internal class ProfilePhotoError(message: String) : Exception(message)

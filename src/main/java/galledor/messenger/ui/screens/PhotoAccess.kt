package galledor.messenger.ui.screens

/** Уровень доступа к фото: полный, частичный или отказ. */
enum class PhotoAccess { FULL, PARTIAL, DENIED }

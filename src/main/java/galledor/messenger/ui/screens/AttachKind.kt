package galledor.messenger.ui.screens

/** Generic attach-picker actions. */
internal enum class AttachKind { CAMERA, FILE, AUDIO, CONTACT, LOCATION, SYSTEM_PICKER }

/*
 * Lists every kind of Message, as stored in its kind field.
 */
package galledor.messenger.ui

enum class MessageKind {
    TEXT, VOICE, AUDIO, PHOTO, VIDEO, FILE, CONTACT, LOCATION, CALL_MISSED,
    PIN_NOTICE,
}

/*
 * The reasons play can decline to start: an active call or a missing file.
 */
package galledor.messenger.ui

enum class VoicePlayRefusal { DURING_CALL, NO_FILE }

/*
 * Separates an upload's preparing stage from its uploading stage.
 */
package galledor.messenger.ui

enum class UploadPhase { PREPARING, UPLOADING }

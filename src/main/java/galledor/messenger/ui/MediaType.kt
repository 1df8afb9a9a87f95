/*
 * Tells audio apart from video media; there are only these two cases.
 */
package galledor.messenger.ui

enum class MediaType { AUDIO, VIDEO }

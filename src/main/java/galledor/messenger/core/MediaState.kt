/*
 * States of a media connection: none, connecting, active and reconnecting.
 */
package galledor.messenger.core

enum class MediaState { NONE, CONNECTING, ACTIVE, RECONNECTING }

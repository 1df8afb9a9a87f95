/*
 * Lists why a session was revoked: another device, or account deletion.
 */
package galledor.messenger.core

/**
 * Причина отзыва сессии.
 */
enum class RevokeCause {
    OTHER_DEVICE,
    ACCOUNT_DELETED,
}

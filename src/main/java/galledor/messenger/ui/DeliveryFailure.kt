/*
 * Each constant's ordinal follows declaration order, from PHONE_OFF at 0 to EXPIRED at 4.
 */
package galledor.messenger.ui

/**
 * Why a message failed to deliver.
 */
enum class DeliveryFailure {
    PHONE_OFF,
    BUSY,
    NOT_EXISTS,
    NOT_DELIVERED,
    EXPIRED;
}

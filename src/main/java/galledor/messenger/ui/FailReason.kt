/*
 * Internal failure causes, covering expiry, size, daily limit, quotas and a failed block check.
 */
package galledor.messenger.ui

enum class FailReason { EXPIRED, TOO_LARGE, UNKNOWN, DAILY_LIMIT, HELD_QUOTA, PENDING_QUOTA, BLOCK_CHECK_FAILED }

/*
 * Groups message caps as Int defaults; being a data class, single limits can be overridden through
 * copy.
 */
package galledor.messenger.ui

data class MessageLimits(
    val photoBytes: Int = 10_000_000,
    val videoBytes: Int = 100_000_000,
    val fileBytes: Int = 100_000_000,
    val voiceSeconds: Int = 600,
    val textChars: Int = 4096,
    val editWindowSeconds: Int = 3_600,
)

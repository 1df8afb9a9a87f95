/*
 * Holds one settled FeedPlace; volatile makes each write visible across threads.
 */
package galledor.messenger.ui.screens

internal class FeedMemory {
    @Volatile var settled: FeedPlace? = null
}

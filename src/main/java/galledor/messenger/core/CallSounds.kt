package galledor.messenger.core

/** Call sounds. The core decides what sounds when; the implementation decides how. */
interface CallSounds {
    /** Incoming ring. */
    fun ringIncoming()
    /** Outgoing ringback before the peer answers. */
    fun ringback()
    /** Stops any call sound. */
    fun stop()
    /** End-of-call sound (or none) for [reason]. */
    fun outcome(reason: String?, isCaller: Boolean)
}

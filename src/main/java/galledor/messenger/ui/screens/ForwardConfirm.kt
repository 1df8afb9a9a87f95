/*
 * Forwards messages and reports whether the own copies reached the target conversation. It takes
 * the target's message flow, forwards, then waits up to TIMEOUT_MS for an emission holding any own
 * row sent at or after the slack-adjusted start. No such emission gives NOT_ACCEPTED, and an
 * emission where such a row has FAILED status gives FAILED.
 */
package galledor.messenger.ui.screens

import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import galledor.messenger.ui.ChatPort
import galledor.messenger.ui.L
import galledor.messenger.ui.MessageStatus

/**
 * Forwards messages and waits for the own copies to show up in the target conversation.
 *
 * The start time is shifted back by [CLOCK_SLACK_MS] because sentAt may be stamped by a clock
 * that differs from the device's.
 */
internal object ForwardConfirm {
    const val TIMEOUT_MS = 4_000L
    private const val CLOCK_SLACK_MS = 1_000L

    internal enum class Outcome { ACCEPTED, FAILED, NOT_ACCEPTED }

    suspend fun forward(chat: ChatPort, ids: List<String>, target: String): Outcome {
        val since = Date(System.currentTimeMillis() - CLOCK_SLACK_MS)
        val log = chat.messages(target)
        chat.forward(ids, target)
        val confirmed = withTimeoutOrNull(TIMEOUT_MS) {
            // Example: since is now minus 1 s, so an own row stamped 0.5 s before the call still
            // matches.
            log.first { rows -> rows.any { it.fromMe && !it.sentAt.before(since) } }
        } ?: return Outcome.NOT_ACCEPTED

        return if (confirmed.any { it.fromMe && !it.sentAt.before(since) && it.status == MessageStatus.FAILED }) {
            Outcome.FAILED
        } else {
            Outcome.ACCEPTED
        }
    }

    /**
     * FAILED and NOT_ACCEPTED share one localized text, and ACCEPTED gives null.
     */
    fun failureText(o: Outcome) = if (o == Outcome.ACCEPTED) null else L.t("forward.failed")
}

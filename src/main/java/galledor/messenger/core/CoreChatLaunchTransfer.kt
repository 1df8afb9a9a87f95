/*
 * Runs a transfer block and then removes the current coroutine's Job from otherTransferJobs. This
 * happens on every exit, including exceptions and cancellation, but is skipped once wipeEpoch has
 * changed.
 */
package galledor.messenger.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/**
 * Запуск с очисткой: по завершении, если эпоха не сменилась, задача убирается
 * из otherTransferJobs.
 */
internal suspend fun CoreChat.launchTransfer(
        epoch: Int, block: suspend () -> Unit) {
        try { block() } finally {
            if (wipeEpoch == epoch) currentCoroutineContext()[Job]?.let { otherTransferJobs.remove(it) }
        }
    }

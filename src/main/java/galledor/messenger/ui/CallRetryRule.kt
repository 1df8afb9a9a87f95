/*
 * Decides from one snapshot alone, with no stored state, whether to offer a retry. For example,
 * ENDED with FAILED and MIC_DENIED gives false because the detail is set.
 */
package galledor.messenger.ui

/** Правило «предложить повтор звонка» — чистая функция от [CallSnapshot]. */
object CallRetryRule {
    const val WAIT_FOR_OLD_CALL_MS = 4_000L
    const val POLL_MS = 100L

    /**
     * Повтор предлагается, если звонок завершился с причиной FAILED без подробности.
     */
    fun offered(c: CallSnapshot): Boolean =
        c.phase == CallPhase.ENDED && c.endReason == CallEndReason.FAILED && c.endDetail == null
}

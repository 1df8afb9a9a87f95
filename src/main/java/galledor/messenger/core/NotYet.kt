/*
 * The log line of an action that a port does not do yet: the action and the stage
 * that will bring it. Nothing is thrown here; the callers throw where their contract needs it.
 */
package galledor.messenger.core

/** Действие ещё не сделано в этой версии ядра — только строка в логе. */
internal fun notYet(what: String, stage: String) = CoreLog.w("CORE", "$what: ещё не сделано (этап $stage)")

/*
 * Pairs a call-stats sample with an integer conn value that defaults to zero.
 */
package galledor.messenger.core

data class DiagSample(val s: CallStatsSample, val conn: Int = 0)

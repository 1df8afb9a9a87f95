/*
 * Suspending sink for DiagnosticReport values; implementations decide how a report is delivered.
 */
package galledor.messenger.ui

interface DiagnosticsPort {
    suspend fun submit(report: DiagnosticReport)
}

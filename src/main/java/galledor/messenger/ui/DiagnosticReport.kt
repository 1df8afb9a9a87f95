/*
 * Pairs a diagnostic file with its kind and creation time.
 */
package galledor.messenger.ui

import java.io.File
import java.util.Date

data class DiagnosticReport(
    val kind: DiagnosticKind,
    val file: File,
    val createdAt: Date,
)

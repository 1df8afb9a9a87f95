/*
 * Separates diagnostic reports tied to a crash from manually requested ones.
 */
package galledor.messenger.ui

enum class DiagnosticKind { CRASH, MANUAL }

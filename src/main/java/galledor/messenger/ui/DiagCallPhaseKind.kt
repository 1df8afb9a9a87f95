/*
 * Kinds of call phase, each with a lowercase string code.
 */
package galledor.messenger.ui

enum class DiagCallPhaseKind(val code: String) {
    AUTO("auto"),
    DIRECT("direct"),
    NODE("node"),
    BACK("back"),
}

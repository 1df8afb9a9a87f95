/*
 * Run label; code is the short text printed for each value.
 */
package galledor.messenger.core

/**
 * Метка прогона с кодом для вывода.
 */
enum class Steer(val code: String) {
    NONE("-"),
    PHYS("phys"),
    FALLBACK("fallback");
}

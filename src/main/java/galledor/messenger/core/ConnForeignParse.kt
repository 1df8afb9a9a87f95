/*
 * Holds a parsed Boolean, or null, with an optional error message.
 */
package galledor.messenger.core

data class ConnForeignParse(val value: Boolean?, val error: String?)

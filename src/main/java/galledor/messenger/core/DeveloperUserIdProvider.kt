/*
 * Always returns null, so it never supplies a developer user id.
 */
package galledor.messenger.core

internal object DeveloperUserIdProvider : (() -> String?) {
    override fun invoke(): String? = null
}

/*
 * Update prompt data; required defaults to true and the optional details default to null.
 */
package galledor.messenger.ui

data class UpdateInfo(
    val message: String?, val url: String, val required: Boolean = true,
    val latestVersion: String? = null, val whatsNew: String? = null, val remindHours: Int? = null,
)

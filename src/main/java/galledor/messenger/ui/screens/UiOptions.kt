/*
 * Build-wide switches of the screens. A store build ("play" flavor) leaves out the entries that
 * exist only for development and testing.
 */
package galledor.messenger.ui.screens

import galledor.messenger.BuildConfig
import galledor.messenger.core.DevBuild

object UiOptions {
    val storeBuild: Boolean = !DevBuild.enabled(BuildConfig.FLAVOR)
}

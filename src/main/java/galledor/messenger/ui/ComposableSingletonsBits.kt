/*
 * Holds two empty RowScope composable lambdas as shared objects, so every caller reuses one
 * instance.
 */
package galledor.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty RowScope slot contents used by Bits.kt, kept as shared singletons.
object ComposableSingletonsBits {
    val bitsFirst: @Composable RowScope.() -> Unit = {}
    val bitsSecond: @Composable RowScope.() -> Unit = {}
}

/*
 * The composition locals that GalledorRoot provides to every screen: the UI stores and the
 * navigation controller of the root's NavHost. Reading either outside GalledorRoot fails at once.
 */
package galledor.messenger.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavHostController

/** Stores of the running activity; provided once by GalledorRoot. */
val LocalStores: ProvidableCompositionLocal<Stores> = staticCompositionLocalOf { error("LocalStores: нет GalledorRoot выше") }

/** Controller of the root NavHost: routes "tabs", "chat/{id}", "peer/{id}" and the settings screens. */
val LocalNav: ProvidableCompositionLocal<NavHostController> = staticCompositionLocalOf { error("LocalNav: нет GalledorRoot выше") }

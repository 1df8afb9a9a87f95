/*
 * Holds a latitude and longitude pair with an optional display label.
 */
package galledor.messenger.ui

data class GeoPoint(val lat: Double, val lon: Double, val label: String? = null)

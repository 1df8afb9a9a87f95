/*
 * Models the outcome of a location request: either a point with its quality, its accuracy in
 * metres and the fix age in seconds, or a failure with a LocationFailure reason.
 */
package galledor.messenger.ui.screens

import galledor.messenger.ui.GeoPoint

/**
 * Результат попытки получить геолокацию. Точка без [Got.quality] наружу не выходит.
 */
sealed class LocationOutcome {
    /** Координата [point] с выставленным [quality] и точностью [accuracyM]. */
    data class Got(
        val point: GeoPoint,
        val quality: LocationPolicy.Quality,
        /** null, когда точность неизвестна. */
        val accuracyM: Float?,
        /** Возраст fix'а, секунды. */
        val ageS: Long,
    ) : LocationOutcome()

    /**
     * Failure case: it holds only the reason, with no point or accuracy.
     */
    data class Failed(val reason: LocationFailure) : LocationOutcome()
}

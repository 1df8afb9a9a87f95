/*
 * Gets one location for the "Place" attachment through the platform LocationManager. A fresh
 * enough cached fix (LocationPolicy.pickCached) is used at once; otherwise the enabled providers
 * are asked for updates until the first fix or LocationPolicy.WAIT_MS. Every outcome carries its
 * quality from LocationPolicy.classify, and the callback runs exactly once, on the main thread.
 * LocationTestHook.override, when set, replaces the whole lookup.
 */
package galledor.messenger.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import galledor.messenger.ui.Diagnostics
import galledor.messenger.ui.GeoPoint

@SuppressLint("MissingPermission")
fun oneShotLocation(ctx: Context, onOutcome: (LocationOutcome) -> Unit) {
    LocationTestHook.override?.let { it(ctx, onOutcome); return }
    fun granted(p: String) = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        onOutcome(LocationOutcome.Failed(LocationFailure.NO_PERMISSION))
        return
    }
    val main = Handler(Looper.getMainLooper())
    try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS answers only with fine access, so it is asked only then.
        val providers = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { fine },
            LocationManager.NETWORK_PROVIDER,
        ).filter { lm.allProviders.contains(it) && lm.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            Diagnostics.log("location", "providers off")
            onOutcome(LocationOutcome.Failed(LocationFailure.PROVIDERS_OFF))
            return
        }
        fun fixOf(l: Location) = LocationPolicy.Fix(
            if (l.hasAccuracy()) l.accuracy else null,
            (System.currentTimeMillis() - l.time).coerceAtLeast(0L) / 1000,
        )
        fun outcome(l: Location): LocationOutcome.Got {
            val fix = fixOf(l)
            return LocationOutcome.Got(GeoPoint(l.latitude, l.longitude), LocationPolicy.classify(fine, fix), fix.accuracyM, fix.ageS)
        }
        val cached = providers.mapNotNull { lm.getLastKnownLocation(it) }
        LocationPolicy.pickCached(cached.map(::fixOf))?.let { i ->
            Diagnostics.log("location", "cached")
            onOutcome(outcome(cached[i]))
            return
        }
        var done = false
        lateinit var listener: LocationListener
        val timeout = Runnable {
            if (done) return@Runnable
            done = true
            lm.removeUpdates(listener)
            Diagnostics.log("location", "timeout")
            onOutcome(LocationOutcome.Failed(LocationFailure.TIMEOUT))
        }
        listener = object : LocationListener {
            override fun onLocationChanged(l: Location) {
                if (done) return
                done = true
                lm.removeUpdates(this)
                main.removeCallbacks(timeout)
                Diagnostics.log("location", "fix ${l.provider}")
                onOutcome(outcome(l))
            }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        main.postDelayed(timeout, LocationPolicy.WAIT_MS)
    } catch (e: Exception) {
        Diagnostics.log("location.error", e.javaClass.simpleName)
        onOutcome(LocationOutcome.Failed(LocationFailure.ERROR))
    }
}

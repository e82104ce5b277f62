// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient;
// written from this app's callers, not from the library. The served client needs the Google Play
// services app, which these machines lack; this one reports what Android's LocationManager reports
// (GPS and network providers), which a Robolectric run can set.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Starts reporting to the callback on the looper (the main looper when null): first the
     * newest last-known location, if any, then every location the providers report. Without
     * location permission nothing is reported.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val target = looper ?: Looper.getMainLooper()
        val listener = LocationListener { location: Location ->
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        val providers = try {
            locationManager.allProviders
        } catch (e: RuntimeException) {
            emptyList<String>()
        }.filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        var registered = false
        var newest: Location? = null
        for (provider in providers) {
            try {
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, target)
                registered = true
                locationManager.getLastKnownLocation(provider)?.let {
                    if (newest == null || it.time > newest!!.time) newest = it
                }
            } catch (e: SecurityException) {
            } catch (e: IllegalArgumentException) {
            }
        }
        if (!registered) return
        listeners[callback] = listener
        newest?.let { last ->
            Handler(target).post {
                if (listeners[callback] === listener) callback.onLocationResult(LocationResult(listOf(last)))
            }
        }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}

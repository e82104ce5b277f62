// Stand-in for Google Play services' com.google.android.gms.location.LocationResult; written from
// this app's callers, not from the library.
package com.google.android.gms.location

import android.location.Location

/** The locations of one update, oldest first. */
class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback; written from
// this app's callers, not from the library.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest; written from
// this app's callers, not from the library.
package com.google.android.gms.location

/** How often updates are wanted (milliseconds; 0: every location the providers report). */
class LocationRequest {
    var interval: Long = 0L
}

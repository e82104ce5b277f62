/*
 * Map helpers: the distance between two coordinates, and a hand-off to a navigation app.
 */
package com.lanrivio.memberapp.util

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri

object MapUtil {
    /** Straight-line distance in metres. */
    fun distanceMeasure(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // distanceBetween writes the distance into results[0], so a one-element array is enough
        // when no bearings are needed.
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, results)
        return results[0].toDouble()
    }

    /** Opens the map app's navigation to the point. */
    fun navigateByGoogle(activity: Activity, lat: Double, lng: Double) {
        // The google.navigation scheme asks for turn-by-turn directions to the given latitude and
        // longitude; startActivity throws ActivityNotFoundException if no installed app handles
        // it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng")))
    }
}

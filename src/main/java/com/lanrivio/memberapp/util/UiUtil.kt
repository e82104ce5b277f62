/*
 * Window helpers for activities. isTranslucentOrFloating reads two flags from the activity's
 * theme. fixOrientation resets the screen orientation stored in the activity's private
 * ActivityInfo.
 */
package com.lanrivio.memberapp.util

import android.app.Activity
import android.content.pm.ActivityInfo

object UiUtil {
    fun isTranslucentOrFloating(activity: Activity): Boolean {
        val attrs = activity.obtainStyledAttributes(
            intArrayOf(android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating)
        )
        // Indexes 0 and 1 follow the order of the attribute array; an attribute the theme leaves
        // unset counts as false.
        val result = attrs.getBoolean(0, false) || attrs.getBoolean(1, false)
        // The TypedArray is recycled only after both values have been read, since reads after
        // recycle are not allowed.
        attrs.recycle()
        return result
    }

    /**
     * Android 8.0 throws when a translucent activity asks for a fixed orientation: clears the
     * orientation the manifest gave it.
     */
    fun fixOrientation(activity: Activity): Boolean = try {
        // Reaches the private field by reflection; if the lookup or cast fails, the catch block
        // logs the error and returns false, and the orientation stays as it was.
        val field = Activity::class.java.getDeclaredField("mActivityInfo")
        field.isAccessible = true
        (field.get(activity) as ActivityInfo).screenOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

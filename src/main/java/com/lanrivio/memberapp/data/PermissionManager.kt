/*
 * Keeps a record of which runtime permissions have been requested and stores the names as a JSON
 * array in private shared preferences. With that record, canShowRequest treats a permission that
 * was never asked for as requestable and leaves the platform rationale flag to decide for one that
 * was. The request methods pass names to ActivityCompat or the Fragment and then record them. For
 * a fragment, pack checks each permission's grant state and whether it can be requested, then asks
 * for all requestable ones in a single call. getInstance builds one shared instance on its first
 * call.
 */
package com.lanrivio.memberapp.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import org.json.JSONArray

class PermissionManager(private val app: Application) {
    private val prefs by lazy { app.getSharedPreferences("permission_manager", Context.MODE_PRIVATE) }

    private val prefsKey = "requested_permissions"
    /**
     * Parsed once from preferences, or from an empty array when nothing is stored yet.
     */
    private val jsonArray by lazy { JSONArray(prefs.getString(prefsKey, "[]")) }
    /**
     * In-memory copy of jsonArray that keeps lookups cheap; for example, stored ["A","B"] loads as
     * the list A, B.
     */
    private val requestedPermission by lazy {
        mutableListOf<String>().also {
            if (jsonArray.length() > 0) {
                (0 until jsonArray.length()).forEach { index ->
                    it.add(jsonArray.getString(index))
                }
            }
        }
    }
    private fun addRequestedPermission(vararg permission: String) {
        permission.forEach { name ->
            if (!requestedPermission.contains(name)) {
                requestedPermission.add(name)
                jsonArray.put(name)
            }
        }
        // Rewrites the whole array each time, even when every name was already recorded.
        prefs.edit()
            .putString(prefsKey, jsonArray.toString())
            .apply()
    }

    // Activity

    fun checkSelf (ctx : Context, permission: String) : Boolean {
        return ActivityCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun shouldShowRequest(activity: Activity, permission: String) : Boolean {
        return  ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)
    }

    fun canShowRequest(activity: Activity, permission: String) : Boolean {
        // Returns true for a permission never requested; after the first request, the platform
        // rationale flag decides.
        return if (requestedPermission.contains(permission)) shouldShowRequest(activity, permission) else true
    }

    fun request(activity : Activity, vararg permission: String) {
        ActivityCompat.requestPermissions(activity, permission,
            REQUEST_PERMISSION_CODE)
        // Names are recorded as soon as the request is sent, not when the user answers.
        addRequestedPermission(*permission)
    }

    //Fragment

    fun shouldShowRequest(fragment: Fragment, permission: String) : Boolean {
        return fragment.shouldShowRequestPermissionRationale(permission)
    }

    fun canShowRequest(fragment: Fragment, permission: String): Boolean {
        return if (requestedPermission.contains(permission)) shouldShowRequest(fragment, permission) else true
    }

    fun request(fragment : Fragment, vararg permission : String) {
        fragment.requestPermissions(permission, REQUEST_PERMISSION_CODE)
        addRequestedPermission(*permission)
    }

    /**
     * Reads canShowRequest before request records the names, so a first-time permission comes back
     * with willRequest true.
     */
    fun pack(fragment : Fragment, vararg permission : String) : List<PermissionChecked> {
        val result = mutableListOf<PermissionChecked>().also {
            for (name in permission) {
                val isGranted = checkSelf(fragment.requireContext(), name)
                val willRequest = canShowRequest(fragment, name)
                it.add(PermissionChecked(name, isGranted, willRequest))
            }
        }
        // Only names with willRequest true are requested, all in one call; if none qualify, no
        // request is made.
        if (result.any(PermissionChecked::willRequest)) {
            request(fragment, *result.filter(PermissionChecked::willRequest).map(PermissionChecked::name).toTypedArray())
        }
        return result
    }

    data class PermissionChecked(val name : String, val isGranted : Boolean, val willRequest : Boolean)

    companion object {
        private var instance: PermissionManager? = null
        fun getInstance(app: Application) : PermissionManager {
            if (instance == null) {
                instance = PermissionManager(app)
            }
            return instance!!
        }

        const val REQUEST_PERMISSION_CODE = 0x777
    }
}

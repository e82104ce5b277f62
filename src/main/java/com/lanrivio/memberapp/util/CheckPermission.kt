/*
 * Collects the runtime permissions the app still lacks (camera, phone state, calling, and on newer
 * Android also Bluetooth connect and notifications) and asks for all of them in one system
 * request, returning whether a request was sent.
 */
package com.lanrivio.memberapp.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CheckPermission {

    /**
     * 要求所需權限
     */
    fun requestPermission(activity: Activity): Boolean {
        // Holds only permissions that are not yet granted, so granted ones are never asked for
        // again.
        val permissions = mutableListOf<String>()
        // 相機權限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CAMERA)
        }
        // 讀取手機資訊權限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        // 要打電話的權限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CALL_PHONE)
        }
        // 連結BT的權限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Added only on Android 12 and later; on older versions it is skipped even when the
            // check reports it as missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // 通知權限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Notifications follow the same rule and are requested only from Android 13 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (permissions.isNotEmpty()) {
            // The grant results come back to the activity's permission callback under request code
            // 1002.
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 1002)
            return true
        }
        return false
    }
}

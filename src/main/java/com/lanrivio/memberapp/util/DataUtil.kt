/*
 * Reads the device's Bluetooth adapter name and caps it at 20 characters.
 */
package com.lanrivio.memberapp.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * 其他資料相關操作
 */
object DataUtil {

    /**
     * 取得裝置藍牙名稱
     */
    @SuppressLint("MissingPermission")
    fun getDeviceName(context: Context): String {
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            var deviceName = bluetoothManager.adapter.name
            // Example: a 25-character name keeps indices 0 through 19, which are its first 20
            // characters.
            if (deviceName.length > 20) deviceName = deviceName.substring(0..19)
            return deviceName
        } catch (e: Exception) {
        }
        // Any failure in the lookup, such as a missing adapter, ends here.
        return ""
    }
}

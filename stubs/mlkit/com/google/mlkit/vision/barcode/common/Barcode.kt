// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode; written from this app's
// callers, not from the library.
package com.google.mlkit.vision.barcode.common

import android.graphics.Point
import android.graphics.Rect

/** A detected barcode: its text, what kind of value it holds, and where it is in the image. */
class Barcode internal constructor(
    val rawValue: String?,
    val format: Int,
    val valueType: Int,
    val boundingBox: Rect?,
    val cornerPoints: Array<Point>?
) {
    val displayValue: String?
        get() = rawValue

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096

        const val TYPE_UNKNOWN = 0
        const val TYPE_EMAIL = 2
        const val TYPE_PHONE = 4
        const val TYPE_SMS = 6
        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
        const val TYPE_WIFI = 9
        const val TYPE_GEO = 10
    }
}

// Stand-in for QRGen's android module (net.glxn.qrgen.android.QRCode); written from this app's
// callers, not from the library. The encoding itself is zxing core's.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QRCode.from(text).withSize(w, h).withColor(on, off).bitmap(): a QR code of the text. */
class QRCode private constructor(private val text: String?) {
    private var width = 125
    private var height = 125
    private var onColor = Color.BLACK
    private var offColor = Color.WHITE

    companion object {
        @JvmStatic
        fun from(text: String?): QRCode = QRCode(text)
    }

    /** The bitmap's size; zxing makes it at least as large as the code needs. */
    fun withSize(width: Int, height: Int): QRCode = apply {
        this.width = width
        this.height = height
    }

    fun withColor(onColor: Int, offColor: Int): QRCode = apply {
        this.onColor = onColor
        this.offColor = offColor
    }

    /** Nothing to encode (null or empty text) gives a blank bitmap of the asked size. */
    fun bitmap(): Bitmap {
        if (text.isNullOrEmpty()) {
            return Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
                .apply { eraseColor(offColor) }
        }
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, maxOf(width, 0), maxOf(height, 0), hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) pixels[row + x] = if (matrix.get(x, y)) onColor else offColor
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }
}

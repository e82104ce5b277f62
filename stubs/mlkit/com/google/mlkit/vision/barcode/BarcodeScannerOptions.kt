// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions; written from this
// app's callers, not from the library.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.barcode.common.Barcode

/** Which barcode formats to look for (Barcode.FORMAT_* flags; FORMAT_ALL_FORMATS for all). */
class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats = moreFormats.fold(format) { acc, f -> acc or f }
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}

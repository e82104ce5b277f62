// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning; written from this app's
// callers, not from the library.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options)

    @JvmStatic
    fun getClient(): BarcodeScanner = getClient(BarcodeScannerOptions.Builder().build())
}

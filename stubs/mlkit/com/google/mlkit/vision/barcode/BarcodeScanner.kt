// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner; written from this app's
// callers, not from the library. ML Kit's detector is native device code; this one decodes with
// zxing core.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

/**
 * process(image) answers a Task with the barcodes found (an empty list when there are none); its
 * listeners run on the main thread unless given an executor.
 */
interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

internal class ZxingBarcodeScanner(options: BarcodeScannerOptions) : BarcodeScanner {

    private val hints: Map<DecodeHintType, Any> = HashMap<DecodeHintType, Any>().apply {
        put(DecodeHintType.TRY_HARDER, true)
        val formats = zxingFormats(options.formats)
        if (formats.isNotEmpty()) put(DecodeHintType.POSSIBLE_FORMATS, formats)
    }

    override fun process(image: InputImage): Task<List<Barcode>> =
        Tasks.call(detectorThread) { detect(image) }

    override fun close() {}

    private fun detect(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val reader = MultiFormatReader().apply { setHints(hints) }
        val results: Array<Result> = try {
            GenericMultipleBarcodeReader(reader).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map { toBarcode(it) }
    }

    private fun toBarcode(result: Result): Barcode {
        val points = result.resultPoints?.filterNotNull()?.map { Point(it.x.toInt(), it.y.toInt()) }
        val box = points?.takeIf { it.isNotEmpty() }?.let { p ->
            Rect(p.minOf { it.x }, p.minOf { it.y }, p.maxOf { it.x }, p.maxOf { it.y })
        }
        return Barcode(
            result.text,
            mlkitFormat(result.barcodeFormat),
            valueType(result.text),
            box,
            points?.toTypedArray()
        )
    }

    private fun valueType(text: String?): Int {
        val t = text?.trim() ?: return Barcode.TYPE_UNKNOWN
        val lower = t.lowercase()
        return when {
            lower.startsWith("http://") || lower.startsWith("https://") -> Barcode.TYPE_URL
            lower.startsWith("mailto:") -> Barcode.TYPE_EMAIL
            lower.startsWith("tel:") -> Barcode.TYPE_PHONE
            lower.startsWith("smsto:") || lower.startsWith("sms:") -> Barcode.TYPE_SMS
            lower.startsWith("wifi:") -> Barcode.TYPE_WIFI
            lower.startsWith("geo:") -> Barcode.TYPE_GEO
            else -> Barcode.TYPE_TEXT
        }
    }

    companion object {
        private val detectorThread = Executors.newSingleThreadExecutor { r ->
            Thread(r, "stub-barcode-detector").apply { isDaemon = true }
        }

        private val formatPairs = listOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
        )

        /** Empty for FORMAT_ALL_FORMATS: zxing then tries every format. */
        fun zxingFormats(flags: Int): List<BarcodeFormat> =
            if (flags == Barcode.FORMAT_ALL_FORMATS) emptyList()
            else formatPairs.filter { flags and it.first != 0 }.map { it.second }

        fun mlkitFormat(format: BarcodeFormat): Int =
            formatPairs.firstOrNull { it.second == format }?.first ?: Barcode.FORMAT_UNKNOWN
    }
}

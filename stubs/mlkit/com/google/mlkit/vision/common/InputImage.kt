// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage; written from this app's callers,
// not from the library.
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

/**
 * An image to detect in, kept as its luminance (the Y plane of a YUV_420_888 camera frame), copied
 * at creation so the frame may be closed before detection finishes.
 */
class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    internal val luminance: ByteArray
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val y = ByteArray(w * h)
            for (row in 0 until h) {
                for (col in 0 until w) {
                    y[row * w + col] = buffer.get(row * rowStride + col * pixelStride)
                }
            }
            return InputImage(w, h, rotationDegrees, y)
        }
    }
}

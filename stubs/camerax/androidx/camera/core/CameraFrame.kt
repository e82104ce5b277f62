// Part of the CameraX stand-in (androidx.camera.core): the frames the stand-in camera produces,
// as a YUV_420_888 android.media.Image like a device camera's. Not a library class.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/** A frame as ARGB pixels (read from an image file). */
internal class CameraFrame(val width: Int, val height: Int, val argb: IntArray) {

    fun toBitmap(): Bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)

    /** Luminance of each pixel, transparent parts taken as white paper. */
    fun luminance(): ByteArray {
        val y = ByteArray(width * height)
        for (i in argb.indices) {
            val c = argb[i]
            val a = (c ushr 24) and 0xFF
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val lum = (299 * r + 587 * g + 114 * b) / 1000
            y[i] = ((lum * a + 255 * (255 - a)) / 255).toByte()
        }
        return y
    }

    fun toImage(timestamp: Long): Image = FrameImage(width, height, luminance(), timestamp)
}

private class FramePlane(private val data: ByteArray, private val rowStride: Int) : Image.Plane() {
    override fun getRowStride(): Int = rowStride
    override fun getPixelStride(): Int = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data).asReadOnlyBuffer()
}

private class FrameImage(
    private val w: Int,
    private val h: Int,
    y: ByteArray,
    private val time: Long
) : Image() {
    private val planes: Array<Image.Plane>

    init {
        mIsImageValid = true
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val chroma = ByteArray(cw * ch) { 128.toByte() }
        planes = arrayOf(FramePlane(y, w), FramePlane(chroma, cw), FramePlane(chroma.copyOf(), cw))
    }

    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getWidth(): Int = w
    override fun getHeight(): Int = h
    override fun getTimestamp(): Long = time
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Image.Plane> = planes
    override fun close() {
        mIsImageValid = false
    }
}

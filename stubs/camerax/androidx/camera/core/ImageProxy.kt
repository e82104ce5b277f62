// Stand-in for CameraX (androidx.camera.core.ImageProxy / ImageInfo); written from this app's
// callers, not from the library.
package androidx.camera.core

import android.media.Image

/** One camera frame handed to an analyzer. The next frame comes only after close(). */
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}

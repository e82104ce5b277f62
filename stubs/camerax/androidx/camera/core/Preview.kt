// Stand-in for CameraX (androidx.camera.core.Preview); written from this app's callers, not from
// the library.
package androidx.camera.core

import android.graphics.Bitmap

/** Shows the camera's frames on the surface provider (a PreviewView's). */
class Preview private constructor() : UseCase() {

    /** Receives the frames to show. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null
    private var shownFrame: CameraFrame? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        shownFrame = null
    }

    /** Called on the camera thread; a frame already shown is not sent again. */
    internal fun deliver(frame: CameraFrame) {
        val provider = surfaceProvider ?: return
        if (frame === shownFrame) return
        shownFrame = frame
        provider.onFrame(frame.toBitmap())
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

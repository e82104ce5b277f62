// Stand-in for CameraX (androidx.camera.core.CameraSelector); written from this app's callers,
// not from the library.
package androidx.camera.core

/** Which camera to use. The stand-in has one camera (an image file), so every selector is it. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

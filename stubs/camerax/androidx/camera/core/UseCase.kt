// Stand-in for CameraX (androidx.camera.core.UseCase); written from this app's callers, not from
// the library. The camera is a device: see ProcessCameraProvider for where frames come from.
package androidx.camera.core

/** Something a camera can be bound to: Preview or ImageAnalysis. */
abstract class UseCase internal constructor()

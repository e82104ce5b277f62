// Stand-in for CameraX (androidx.camera.core.ImageAnalysis); written from this app's callers, not
// from the library.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Hands the camera's frames to the analyzer on the analyzer's executor, one at a time: the next
 * frame is handed over only after the previous ImageProxy was closed.
 */
class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private val lock = Any()
    private var analyzer: Analyzer? = null
    private var executor: Executor? = null
    private var busy = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        synchronized(lock) {
            this.executor = executor
            this.analyzer = analyzer
        }
    }

    fun clearAnalyzer() {
        synchronized(lock) {
            executor = null
            analyzer = null
        }
    }

    /** Called on the camera thread. Returns without handing over while a frame is still open. */
    internal fun deliver(frame: CameraFrame, timestamp: Long) {
        val target: Analyzer
        val exec: Executor
        synchronized(lock) {
            if (busy) return
            target = analyzer ?: return
            exec = executor ?: return
            busy = true
        }
        val proxy = FrameProxy(frame.toImage(timestamp)) { synchronized(lock) { busy = false } }
        try {
            exec.execute { target.analyze(proxy) }
        } catch (e: RejectedExecutionException) {
            proxy.close()
        }
    }

    private class FrameProxy(private val frameImage: Image, private val onClose: () -> Unit) : ImageProxy {
        private var closed = false
        override val image: Image?
            get() = if (closed) null else frameImage
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees: Int = 0
        }

        override fun close() {
            synchronized(this) {
                if (closed) return
                closed = true
            }
            frameImage.close()
            onClose()
        }
    }

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }
}

// Stand-in for CameraX (androidx.camera.lifecycle.ProcessCameraProvider); written from this app's
// callers, not from the library.
//
// The camera is a device these machines lack. This camera "films" an image file: the path named by
// the system property "stub.camera.image" (read again for every frame, so a run can change it).
// While a lifecycle owner with bound use cases is at least STARTED, it sends that image about five
// times a second to the bound ImageAnalysis (as a YUV_420_888 frame) and shows it on the bound
// Preview's surface provider. Without the property, or with an unreadable file, it sends nothing.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import androidx.camera.core.CameraFrame
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {

    companion object {
        /** The system property naming the image file the stand-in camera sees. */
        const val IMAGE_PROPERTY = "stub.camera.image"
        private const val FRAME_INTERVAL_MS = 200L

        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }

    private class Binding(val owner: LifecycleOwner, val useCases: MutableList<UseCase>) {
        @Volatile
        var active = false
        var observer: LifecycleEventObserver? = null
    }

    private val lock = Any()
    private val bindings = mutableListOf<Binding>()
    private var cameraThread: Thread? = null

    /** Binds the use cases to the owner's lifecycle: frames flow while it is started. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?) {
        val cases = useCases.filterNotNull()
        val lifecycle = lifecycleOwner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            throw IllegalArgumentException("Trying to bind to a destroyed lifecycle")
        }
        synchronized(lock) {
            val existing = bindings.firstOrNull { it.owner === lifecycleOwner }
            if (existing != null) {
                cases.forEach { if (it !in existing.useCases) existing.useCases.add(it) }
                return
            }
            val binding = Binding(lifecycleOwner, cases.toMutableList())
            binding.active = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            val observer = LifecycleEventObserver { source, event ->
                binding.active = source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                if (event == Lifecycle.Event.ON_DESTROY) unbindOwner(binding)
            }
            binding.observer = observer
            bindings.add(binding)
            lifecycle.addObserver(observer)
            startCamera()
        }
    }

    fun unbind(vararg useCases: UseCase?) {
        synchronized(lock) {
            bindings.forEach { b -> useCases.forEach { b.useCases.remove(it) } }
        }
    }

    fun unbindAll() {
        val removed = synchronized(lock) {
            val copy = bindings.toList()
            bindings.clear()
            copy
        }
        removed.forEach { b -> b.observer?.let { b.owner.lifecycle.removeObserver(it) } }
    }

    private fun unbindOwner(binding: Binding) {
        synchronized(lock) { bindings.remove(binding) }
        binding.observer?.let { binding.owner.lifecycle.removeObserver(it) }
    }

    private fun startCamera() {
        if (cameraThread?.isAlive == true) return
        cameraThread = Thread({ runCamera() }, "stub-camera").apply {
            isDaemon = true
            start()
        }
    }

    private fun runCamera() {
        val reader = FrameReader()
        while (true) {
            val active = synchronized(lock) {
                if (bindings.isEmpty()) {
                    cameraThread = null
                    return
                }
                bindings.filter { it.active }.flatMap { it.useCases }
            }
            if (active.isNotEmpty()) {
                reader.read()?.let { frame ->
                    val time = System.nanoTime()
                    active.forEach { useCase ->
                        when (useCase) {
                            is Preview -> useCase.deliver(frame)
                            is ImageAnalysis -> useCase.deliver(frame, time)
                        }
                    }
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** Reads the image file named by the property; the decoded frame is kept until the file changes. */
    private class FrameReader {
        private var key: String? = null
        private var frame: CameraFrame? = null

        fun read(): CameraFrame? {
            val path = System.getProperty(IMAGE_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
            val file = File(path)
            if (!file.isFile) return null
            val newKey = "$path:${file.lastModified()}:${file.length()}"
            if (newKey != key) {
                key = newKey
                frame = decode(file)
            }
            return frame
        }

        private fun decode(file: File): CameraFrame? {
            // On the JVM (Robolectric) the JDK's decoder gives real pixels whatever the graphics
            // mode; on a device it is absent and BitmapFactory decodes.
            try {
                val img = javax.imageio.ImageIO.read(file)
                if (img != null) {
                    val w = img.width
                    val h = img.height
                    return CameraFrame(w, h, img.getRGB(0, 0, w, h, null, 0, w))
                }
            } catch (t: Throwable) {
                // fall through to BitmapFactory
            }
            val bmp = BitmapFactory.decodeFile(file.path) ?: return null
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            return CameraFrame(bmp.width, bmp.height, pixels)
        }
    }

    /** A future that is already done. */
    private class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) {
            executor.execute(listener)
        }

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false
        override fun isCancelled(): Boolean = false
        override fun isDone(): Boolean = true
        override fun get(): V = value
        override fun get(timeout: Long, unit: TimeUnit): V = value
    }
}

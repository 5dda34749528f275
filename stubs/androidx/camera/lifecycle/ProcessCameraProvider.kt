// A stand-in for CameraX, which is not served here: the process's camera provider, ready at once,
// binding use cases to a stand-in camera and keeping them until they are unbound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    val boundUseCases = mutableListOf<UseCase>()
    var camera: Camera? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        boundUseCases += useCases
        return camera ?: Camera().also { camera = it }
    }

    fun unbindAll() {
        boundUseCases.clear()
        camera = null
    }

    class Future(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

        fun get() = provider
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context) = Future(instance)
    }
}

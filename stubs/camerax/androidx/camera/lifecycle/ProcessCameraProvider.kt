// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Binds use cases with no camera behind them; [boundUseCases] shows what is bound. */
class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    val boundUseCases: List<UseCase>
        get() = synchronized(bound) { bound.toList() }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        synchronized(bound) { bound += useCases }
    }

    fun unbindAll() {
        synchronized(bound) { bound.clear() }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}

// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.core

/** A preview with no camera behind it: it keeps the surface provider it is given and draws nothing. */
class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

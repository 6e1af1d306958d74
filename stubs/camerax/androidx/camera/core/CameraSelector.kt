// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.core

import android.media.Image

/** One camera frame; the analyzer closes it to receive the next. */
interface ImageProxy : AutoCloseable {
    val image: Image?

    override fun close()
}

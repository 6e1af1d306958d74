// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.core

/** A use case that ProcessCameraProvider binds. */
abstract class UseCase

// Stand-in for CameraX (not served here, and the camera is a device): only what ActivationActivity calls.
package androidx.camera.core

import java.util.concurrent.Executor

/**
 * Keeps the analyzer that the app sets. There is no camera: [analyze] hands it a frame on the
 * analyzer's executor, as the camera would with each frame it captures.
 */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Delivers [frame] to the analyzer; a frame with no analyzer set is closed unread. */
    fun analyze(frame: ImageProxy) {
        val target = analyzer ?: return frame.close()
        executor!!.execute { target.analyze(frame) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

// A stand-in for CameraX, which is not served here: the preview and analysis use cases keep their
// surface provider and analyzer. No frames come, since there is no camera.
package androidx.camera.core

import android.media.Image
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

abstract class UseCase

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    interface SurfaceProvider

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this

        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this

        fun setResolutionSelector(selector: ResolutionSelector) = this

        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy {
    val image: Image?
    val imageInfo: ImageInfo

    fun close()
}

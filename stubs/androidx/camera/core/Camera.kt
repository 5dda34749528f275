// A stand-in for CameraX, which is not served here: a camera that keeps the torch, zoom and focus
// state it is given. There is no device behind it.
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.TimeUnit

class Camera {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}

class CameraInfo {
    internal val zoom = MutableLiveData(ZoomState(1.0f))
    val zoomState: LiveData<ZoomState> get() = zoom
}

class ZoomState(val zoomRatio: Float)

class CameraControl(private val info: CameraInfo) {
    var torchEnabled = false
        private set
    var focusAction: FocusMeteringAction? = null
        private set

    fun enableTorch(torch: Boolean) {
        torchEnabled = torch
    }

    fun setZoomRatio(ratio: Float) {
        info.zoom.value = ZoomState(ratio)
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {
        focusAction = action
    }
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class MeteringPoint(val x: Float, val y: Float)

class MeteringPointFactory {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x, y)
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val flags: Int, val autoCancelMillis: Long) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancelMillis = 5000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = apply { autoCancelMillis = unit.toMillis(duration) }

        fun build() = FocusMeteringAction(point, flags, autoCancelMillis)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}

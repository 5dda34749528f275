// A stand-in for CameraX, which is not served here: a camera that keeps the torch and zoom state it
// is given. There is no device behind it, so focus and metering requests are taken and dropped.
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

    fun enableTorch(torch: Boolean) {
        torchEnabled = torch
    }

    fun setZoomRatio(ratio: Float) {
        info.zoom.value = ZoomState(ratio)
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {}
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class MeteringPoint

class MeteringPointFactory {
    fun createPoint(x: Float, y: Float) = MeteringPoint()
}

class FocusMeteringAction private constructor() {
    class Builder(point: MeteringPoint, flags: Int) {
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = this

        fun build() = FocusMeteringAction()
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}

// A stand-in for CameraX, which is not served here: Camera2 capture request options, taken and
// unused, since there is no camera.
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest

@RequiresOptIn
annotation class ExperimentalCamera2Interop

class Camera2Interop {
    class Extender<T>(builder: T) {
        fun <V : Any> setCaptureRequestOption(key: CaptureRequest.Key<V>, value: V): Extender<T> = this
    }
}

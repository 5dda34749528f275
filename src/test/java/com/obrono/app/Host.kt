package com.obrono.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Plays Android's part for the tests and the start command: starts the app as the launcher does. */
object Host {
    fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // What ML Kit's init provider does on a device; Robolectric installs no manifest providers.
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        // FileProvider keeps its roots in a static cache, while Robolectric gives each test a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("Android") as MainActivity.WebAppInterface

    /** Runs what the app posted to the main thread and returns the last JavaScript sent to the page. */
    fun js(activity: MainActivity): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView(activity)).lastEvaluatedJavascript
    }

    /** What the Bluetooth printer receives: Robolectric's socket writes to a PipedOutputStream. */
    class Printer : PipedOutputStream() {
        val bytes = ByteArrayOutputStream()
        override fun write(b: Int) = bytes.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)

        /** Gives the device a new socket that writes here: Robolectric's socket is one static object. */
        fun connect(device: BluetoothDevice) {
            ShadowBluetoothDevice.reset()
            val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            shadowOf(socket).setOutputStream(this)
        }
    }
}

/** What ScannerActivity's analyzer callback does with a decoded code. */
fun ScannerActivity.decoded(code: String) {
    ScannerActivity::class.java.getDeclaredMethod("onBarcodeFound", String::class.java)
        .apply { isAccessible = true }.invoke(this, code)
}

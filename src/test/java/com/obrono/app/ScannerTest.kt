/*
 * Tests ScannerActivity as the bridge opens it. openScanner runs the bridge call, builds the
 * activity from the intent MainActivity started, and keeps its controller for lifecycle steps.
 * pageGets hands the finished scanner's result to MainActivity and returns the JavaScript the page
 * receives. Codes go in through decoded, as the camera analyzer would send them, and advance moves
 * Robolectric's clock for the timed checks.
 */
package com.obrono.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Instrumenting the app's classes puts their System.currentTimeMillis on Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.obrono.app"])
class ScannerTest {
    private val main = Host.start()
    private val bridge = Host.bridge(main)
    /**
     * Set by openScanner, so a test can pause, stop and destroy the last scanner opened.
     */
    private lateinit var controller: ActivityController<ScannerActivity>

    /** Starts ScannerActivity with the intent that the bridge call launched, as Android would. */
    private fun openScanner(call: MainActivity.WebAppInterface.() -> Unit): ScannerActivity {
        bridge.call()
        // The launch is posted, so the looper runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started.intent.component!!.className)
        controller = Robolectric.buildActivity(ScannerActivity::class.java, started.intent)
        return controller.setup().get()
    }

    /** Hands the scanner's result back to MainActivity and returns what the page receives. */
    private fun pageGets(scanner: ScannerActivity): String? {
        assertTrue(scanner.isFinishing)
        shadowOf(main).receiveResult(scanner.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return Host.js(main)
    }

    private fun ScannerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ScannerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun singleScanReturnsTheFirstCodeEscaped() {
        val scanner = openScanner { startBarcodeScan() }
        // A plain scan shows neither the totals nor the checkout and add-manually buttons.
        assertFalse(scanner.shown(R.id.totalsCard) || scanner.shown(R.id.checkoutButton) || scanner.shown(R.id.addManuallyButton))
        // Only the first code is returned, with quotes and backslashes escaped for the JS string:
        // 89'01\23 becomes 89\'01\\23.
        scanner.decoded("89'01\\23")
        scanner.decoded("555")
        assertEquals("window.onBarcodeScanSuccess('89\\'01\\\\23')", pageGets(scanner))

        val closed = openScanner { startBarcodeScan() }
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertEquals("window.onBarcodeScanCancel()", pageGets(closed))
    }

    @Test
    fun continuousScanSendsEachAcceptedCodeAndShowsThePageAnswers() {
        // With a count of 2 and an amount of 150.0, the totals card shows them and both buttons
        // appear.
        val scanner = openScanner { startBarcodeScan(true, 2, 150.0, true) }
        assertEquals("Total Items: 2", scanner.text(R.id.totalQtyText))
        assertEquals("Total: Rs. 150.00", scanner.text(R.id.totalAmountText))
        assertTrue(scanner.shown(R.id.totalsCard) && scanner.shown(R.id.checkoutButton) && scanner.shown(R.id.addManuallyButton))

        val accepted = mutableListOf<String?>()
        fun scan(code: String) {
            // Marks the last script as none, so a rejected scan records none instead of the
            // previous call.
            Host.webView(main).evaluateJavascript("none", null)
            scanner.decoded(code)
            accepted += Host.js(main)
        }
        advance(1000) // Robolectric's clock starts near the epoch, a device's years past it
        // At 1000 ms, 111 is sent. 222 at 1500 is dropped. At 2000, 111 is dropped while 222 is
        // sent. 222 is sent again 2100 ms after that.
        scan("111")
        advance(500)
        scan("222")
        advance(500)
        scan("111")
        scan("222")
        advance(2100)
        scan("222")
        assertEquals(
            listOf("window.onBarcodeScanSuccess('111')", "none", "none", "window.onBarcodeScanSuccess('222')", "window.onBarcodeScanSuccess('222')"),
            accepted
        )
        assertFalse(scanner.isFinishing)

        // The page's totals update the open scanner; 1234.5 shows with grouping as 1,234.50.
        bridge.updateScannerTotals(3, 1234.5)
        Host.js(main)
        assertEquals("Total Items: 3", scanner.text(R.id.totalQtyText))
        assertEquals("Total: Rs. 1,234.50", scanner.text(R.id.totalAmountText))

        // Success shows the ADDED badge with the price; failure shows FAILED with the price
        // hidden.
        bridge.showScannedItemResult(true, "Tea", "Rs. 50.00")
        Host.js(main)
        assertEquals("ADDED", scanner.text(R.id.addedBadge))
        assertEquals("Rs. 50.00", scanner.text(R.id.itemPriceText))
        assertTrue(scanner.shown(R.id.itemAddedCard) && scanner.shown(R.id.itemPriceText))
        advance(2000)
        bridge.showScannedItemResult(false, "Unknown code", "")
        Host.js(main)
        assertEquals("FAILED", scanner.text(R.id.addedBadge))
        assertEquals("Unknown code", scanner.text(R.id.itemNameText))
        assertFalse(scanner.shown(R.id.itemPriceText))
        // The card hides 3000 ms after the latest result: it is still shown at 2900 ms, even
        // though the first result's 3000 ms has already passed, and is gone 100 ms later.
        advance(2900)
        assertTrue(scanner.shown(R.id.itemAddedCard))
        advance(100)
        assertFalse(scanner.shown(R.id.itemAddedCard))

        // Checkout and add manually each finish the scanner with their own page callback.
        scanner.findViewById<View>(R.id.checkoutButton).performClick()
        assertEquals("window.onBarcodeScanCheckout()", pageGets(scanner))
        val again = openScanner { startBarcodeScan(true, 3, 1234.5, true) }
        again.findViewById<View>(R.id.addManuallyButton).performClick()
        assertEquals("window.onBarcodeScanAddManually()", pageGets(again))
    }

    @Test
    fun cameraIsBoundAndTheTorchToggles() {
        val scanner = openScanner { startBarcodeScan() }
        // The provider records the bound use cases: one preview on the view finder and one
        // analysis with an analyzer set.
        val provider = ProcessCameraProvider.getInstance(scanner).get()
        val preview = provider.boundUseCases.filterIsInstance<Preview>().single()
        assertEquals(scanner.findViewById<PreviewView>(R.id.viewFinder).surfaceProvider, preview.surfaceProvider)
        val analyzer = provider.boundUseCases.filterIsInstance<ImageAnalysis>().single().analyzer
        assertNotNull(analyzer)

        val torch = scanner.findViewById<ImageButton>(R.id.torchButton)
        // Each tap flips the torch and swaps the icon between on and off.
        torch.performClick()
        assertTrue(provider.camera!!.cameraControl.torchEnabled)
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.drawable).createdFromResId)
        torch.performClick()
        assertFalse(provider.camera!!.cameraControl.torchEnabled)
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.drawable).createdFromResId)

        // Leaving the screen closes the detector that the analyzer reads frames with.
        val detector = analyzer!!.javaClass.getDeclaredField("scanner").apply { isAccessible = true }.get(analyzer) as BarcodeScanner
        controller.pause().stop().destroy()
        // After destroy, processing a frame fails with the detector's closed error; idle lets the
        // task finish before its exception is read.
        val frame = detector.process(InputImage.fromBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("This detector is already closed!", frame.exception?.message)
    }

    @Test
    fun refusedCameraClosesTheScanner() {
        // With the camera denied, the scanner asks for it; a denied result shows a toast, sets
        // RESULT_CANCELED and finishes, so the page gets the cancel callback.
        shadowOf(main.application).denyPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner { startBarcodeScan() }
        val request = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to scan barcodes.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertEquals("window.onBarcodeScanCancel()", pageGets(scanner))
    }
}

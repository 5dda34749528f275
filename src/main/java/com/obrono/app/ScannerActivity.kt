/*
 * Runs a full-screen back-camera barcode scanner. In single mode it returns the first readable
 * code to its caller; in continuous mode it stays open and forwards each accepted code to the
 * MainActivity instance. onCreate reads the launch extras, wires the buttons and checks camera
 * permission. Once permission is granted, startCamera fetches the camera provider asynchronously
 * and bindCameraUseCases attaches a preview and an analysis stream whose frames pass through
 * BarcodeAnalyzer on one background thread. Detected values hop back to the UI thread into
 * onBarcodeFound, while other code reaches the live screen through getActiveInstance to push
 * totals and item feedback.
 */
package com.obrono.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The activity finishes with RESULT_CANCELED from the close button or a denied permission.
 * Otherwise it finishes with RESULT_OK carrying either SCAN_RESULT with the code or ACTION set to
 * CHECKOUT or ADD_MANUALLY.
 */
class ScannerActivity : AppCompatActivity() {

    /**
     * Holds the torch state requested last; only toggleTorch flips it, and it picks the button
     * icon.
     */
    private var isTorchOn = false
    private var camera: Camera? = null
    /**
     * Both stay null until binding succeeds, so torch, zoom, tap-to-focus and initial focus all
     * return early before then.
     */
    private var cameraControl: androidx.camera.core.CameraControl? = null
    private var cameraInfo: androidx.camera.core.CameraInfo? = null
    private lateinit var viewFinder: PreviewView
    private lateinit var closeButton: ImageButton
    private lateinit var torchButton: ImageButton
    private lateinit var checkoutButton: com.google.android.material.button.MaterialButton
    private lateinit var addManuallyButton: com.google.android.material.button.MaterialButton
    private lateinit var totalQtyText: TextView
    private lateinit var totalAmountText: TextView
    
    /**
     * A single thread makes analyze calls run one at a time; it is shut down in onDestroy together
     * with the scanner client.
     */
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var barcodeScanner: BarcodeScanner
    /**
     * Set by the listener in startCamera; bindCameraUseCases does nothing while it is still null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    
    /**
     * Read once from the CONTINUOUS extra; it chooses between forwarding every code and returning
     * only the first one.
     */
    private var isContinuous = false
    /**
     * Several frames can report a code before finish takes effect, so this guard lets only the
     * first one set a result in single mode.
     */
    private var isScanCompleted = false
    /**
     * Holds the last accepted code and its wall-clock time in milliseconds; the start values null
     * and 0 let the first code always pass the throttle.
     */
    private var lastScannedBarcode: String? = null
    private var lastScanTime: Long = 0
    /**
     * Shown on the totals card; seeded from INITIAL_QTY and INITIAL_AMOUNT and replaced wholesale
     * by updateTotals.
     */
    private var totalQty = 0
    private var totalAmount = 0.0
    
    /**
     * Main-looper handler that owns the delayed hide of the item card; hideCardRunnable keeps the
     * pending runnable so it can be cancelled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hideCardRunnable: Runnable? = null
    
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at the same
         * instance, so destroying an older scanner does not clear a newer one that replaced it.
         */
        private var activeInstance: ScannerActivity? = null
        @JvmStatic
        fun getActiveInstance(): ScannerActivity? = activeInstance
    }

    private val CAMERA_PERMISSION_REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeInstance = this
        
        isContinuous = intent.getBooleanExtra("CONTINUOUS", false)
        
        setContentView(R.layout.activity_scanner)

        viewFinder = findViewById(R.id.viewFinder)
        closeButton = findViewById(R.id.closeButton)
        torchButton = findViewById(R.id.torchButton)
        checkoutButton = findViewById(R.id.checkoutButton)
        addManuallyButton = findViewById(R.id.addManuallyButton)
        totalQtyText = findViewById(R.id.totalQtyText)
        totalAmountText = findViewById(R.id.totalAmountText)
        
        val totalsCard = findViewById<View>(R.id.totalsCard)
        // The totals card is shown only in continuous mode, where the scanner stays open across
        // several items.
        totalsCard.visibility = if (isContinuous) View.VISIBLE else View.GONE
        
        // Both footer buttons follow the single SHOW_CHECKOUT flag.
        val showCheckout = intent.getBooleanExtra("SHOW_CHECKOUT", false)
        checkoutButton.visibility = if (showCheckout) View.VISIBLE else View.GONE
        addManuallyButton.visibility = if (showCheckout) View.VISIBLE else View.GONE
        
        totalQty = intent.getIntExtra("INITIAL_QTY", 0)
        totalAmount = intent.getDoubleExtra("INITIAL_AMOUNT", 0.0)
        // updateTotalsUI goes through runOnUiThread; called here on the main thread, it runs
        // immediately.
        updateTotalsUI()

        cameraExecutor = Executors.newSingleThreadExecutor()

        // FORMAT_ALL_FORMATS lets ML Kit report any symbology it supports, both 1D and 2D.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)

        closeButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        checkoutButton.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("ACTION", "CHECKOUT")
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        addManuallyButton.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("ACTION", "ADD_MANUALLY")
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        torchButton.setOnClickListener {
            toggleTorch()
        }

        // Runs last so the views, executor and scanner that binding uses already exist.
        checkCameraPermission()
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Only the request code issued by checkCameraPermission is handled here. An empty result array
     * counts as a denial and closes the scanner with RESULT_CANCELED.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                Toast.makeText(this, "Camera permission is required to scan barcodes.", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun startCamera() {
        // getInstance returns a future. Its listener runs on the main executor, so binding to the
        // lifecycle and touching views happen on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    @OptIn(androidx.camera.camera2.interop.ExperimentalCamera2Interop::class)
    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        // Asks for 1920x1080. If that size is unavailable, it takes the nearest larger size before
        // falling back to smaller ones. The same selector is shared by preview and analysis, so
        // both streams aim at one size.
        val resolutionSelector = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(
                    android.util.Size(1920, 1080),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            )
            .build()

        val previewBuilder = Preview.Builder().setResolutionSelector(resolutionSelector)
        // Camera2Interop writes raw capture-request keys into the use case. It sets
        // continuous-picture autofocus, auto exposure and auto white balance, plus high-quality
        // colour correction, edge and noise processing.
        val previewExtender = Camera2Interop.Extender(previewBuilder)
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON
        )
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE_AUTO
        )
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_MODE,
            android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY
        )
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.EDGE_MODE,
            android.hardware.camera2.CaptureRequest.EDGE_MODE_HIGH_QUALITY
        )
        previewExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.NOISE_REDUCTION_MODE,
            android.hardware.camera2.CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
        )

        val preview = previewBuilder.build().also {
            it.setSurfaceProvider(viewFinder.surfaceProvider)
        }

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so
        // detection always works on the newest frame instead of a growing queue.
        val imageAnalysisBuilder = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(resolutionSelector)
            
        // Applies the same capture-request settings as the preview, this time to the analysis
        // stream.
        val analysisExtender = Camera2Interop.Extender(imageAnalysisBuilder)
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON
        )
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE,
            android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE_AUTO
        )
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_MODE,
            android.hardware.camera2.CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY
        )
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.EDGE_MODE,
            android.hardware.camera2.CaptureRequest.EDGE_MODE_HIGH_QUALITY
        )
        analysisExtender.setCaptureRequestOption(
            android.hardware.camera2.CaptureRequest.NOISE_REDUCTION_MODE,
            android.hardware.camera2.CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
        )
        
        val imageAnalysis = imageAnalysisBuilder.build().also {
                // The analyzer callback runs on cameraExecutor, and runOnUiThread moves each
                // result to the main thread, where onBarcodeFound changes activity state and may
                // finish.
                it.setAnalyzer(cameraExecutor, BarcodeAnalyzer(barcodeScanner) { barcode ->
                    runOnUiThread {
                        onBarcodeFound(barcode)
                    }
                })
            }

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        try {
            // unbindAll clears any earlier binding on this provider, so a repeated call does not
            // stack use cases.
            provider.unbindAll()
            // Binding to this activity's lifecycle lets CameraX start and stop the camera together
            // with the activity.
            camera = provider.bindToLifecycle(
                this, cameraSelector, preview, imageAnalysis
            )
            
            cameraControl = camera?.cameraControl
            cameraInfo = camera?.cameraInfo
            
            // Both calls need cameraControl, so they run only after it has been taken from the
            // bound camera.
            setupCameraInteractions()
            triggerInitialAutofocus()

        } catch (exc: Exception) {
            // After a failure the activity stays open with no camera; the controls stay null, so
            // the torch and gestures do nothing.
            Log.e("ScannerActivity", "Use case binding failed", exc)
            Toast.makeText(this, "Camera binding failed: ${exc.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adds pinch-to-zoom and tap-to-focus to the preview view using the captured control and info.
     */
    private fun setupCameraInteractions() {
        val control = cameraControl ?: return
        val info = cameraInfo ?: return
        val scaleGestureListener = object : android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: android.view.ScaleGestureDetector): Boolean {
                // Scales the current ratio by the gesture factor and assumes 1.0 before any zoom
                // state exists. For example, a ratio of 2.0 and a factor of 1.1 requests 2.2.
                val currentZoom = info.zoomState.value?.zoomRatio ?: 1.0f
                val delta = detector.scaleFactor
                control.setZoomRatio(currentZoom * delta)
                return true
            }
        }
        val scaleGestureDetector = android.view.ScaleGestureDetector(this, scaleGestureListener)

        // Every event goes to the detector first so it can track multi-finger gestures, and
        // returning true keeps the rest of each gesture coming to this listener.
        viewFinder.setOnTouchListener { _: android.view.View, event: android.view.MotionEvent ->
            scaleGestureDetector.onTouchEvent(event)
            
            // A tap that is not part of a pinch focuses and meters at the touch point
            if (event.action == android.view.MotionEvent.ACTION_UP && !scaleGestureDetector.isInProgress) {
                val factory = viewFinder.meteringPointFactory
                val point = factory.createPoint(event.x, event.y)
                // Focuses and meters exposure at the touched point; CameraX cancels the action
                // after 3 seconds.
                val action = androidx.camera.core.FocusMeteringAction.Builder(
                    point, 
                    androidx.camera.core.FocusMeteringAction.FLAG_AF or androidx.camera.core.FocusMeteringAction.FLAG_AE
                ).setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS).build()
                
                control.startFocusAndMetering(action)
            }
            true
        }
    }

    private fun triggerInitialAutofocus() {
        val control = cameraControl ?: return
        // post defers the work until after layout, so width and height are set. For example, a
        // 1080x1920 view yields a centre point of (540, 960).
        viewFinder.post {
            val factory = viewFinder.meteringPointFactory
            val centerPoint = factory.createPoint(viewFinder.width / 2f, viewFinder.height / 2f)
            val action = androidx.camera.core.FocusMeteringAction.Builder(
                centerPoint,
                androidx.camera.core.FocusMeteringAction.FLAG_AF
            ).setAutoCancelDuration(3, java.util.concurrent.TimeUnit.SECONDS).build()
            control.startFocusAndMetering(action)
        }
    }

    /**
     * Flips the flag before calling enableTorch, so the icon shows the requested state rather than
     * a confirmation from the camera.
     */
    private fun toggleTorch() {
        val control = cameraControl ?: return
        isTorchOn = !isTorchOn
        control.enableTorch(isTorchOn)
        torchButton.setImageResource(
            if (isTorchOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off
        )
    }

    private fun onBarcodeFound(barcode: String) {
        if (isContinuous) {
            val now = System.currentTimeMillis()
            
            // Ignore the same code within 2s and any code within 800ms of the last accepted scan
            if (barcode == lastScannedBarcode && now - lastScanTime < 2000) {
                return
            }
            if (now - lastScanTime < 800) {
                return
            }
            
            lastScannedBarcode = barcode
            lastScanTime = now
            
            // If no MainActivity instance exists, the code is not delivered, but it is still
            // recorded above as the last scan.
            val mainActivity = MainActivity.getInstance()
            mainActivity?.sendBarcodeToWebView(barcode)
        } else {
            if (isScanCompleted) return
            isScanCompleted = true
            
            val resultIntent = Intent()
            resultIntent.putExtra("SCAN_RESULT", barcode)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * Public so other code can report the result of adding a scanned item; it moves onto the UI
     * thread itself, so any thread may call it.
     */
    fun showAddedItem(success: Boolean, nameOrError: String, priceString: String) {
        runOnUiThread {
            // Returns quietly if the layout has no such card; the child views are looked up as
            // nullable, so each missing one is skipped on its own.
            val card = findViewById<View>(R.id.itemAddedCard) ?: return@runOnUiThread
            val iconView = findViewById<ImageView>(R.id.successIcon)
            val nameText = findViewById<TextView>(R.id.itemNameText)
            val priceText = findViewById<TextView>(R.id.itemPriceText)
            val badgeText = findViewById<TextView>(R.id.addedBadge)

            if (success) {
                card.setBackgroundResource(R.drawable.card_bg)
                
                iconView?.setImageResource(R.drawable.ic_check_circle)
                iconView?.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#15803D"))
                
                nameText?.text = nameOrError
                nameText?.setTextColor(android.graphics.Color.parseColor("#166534"))
                
                // The price shows only on success, and a failure hides it, so each later success
                // must make it visible again.
                priceText?.visibility = View.VISIBLE
                priceText?.text = priceString
                priceText?.setTextColor(android.graphics.Color.parseColor("#15803D"))
                
                badgeText?.text = "ADDED"
                badgeText?.setBackgroundResource(R.drawable.badge_bg)
                badgeText?.setTextColor(android.graphics.Color.parseColor("#166534"))
            } else {
                card.setBackgroundResource(R.drawable.card_bg_error)
                
                iconView?.setImageResource(R.drawable.ic_error_outline)
                iconView?.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#B91C1C"))
                
                nameText?.text = nameOrError
                nameText?.setTextColor(android.graphics.Color.parseColor("#991B1B"))
                
                priceText?.visibility = View.GONE
                
                badgeText?.text = "FAILED"
                badgeText?.setBackgroundResource(R.drawable.badge_bg_error)
                badgeText?.setTextColor(android.graphics.Color.parseColor("#991B1B"))
            }

            card.visibility = View.VISIBLE
            
            // Cancels the previous hide so each new result stays up a full 3 seconds instead of
            // vanishing when an older timer fires.
            hideCardRunnable?.let { mainHandler.removeCallbacks(it) }
            hideCardRunnable = Runnable {
                card.visibility = View.GONE
            }
            mainHandler.postDelayed(hideCardRunnable!!, 3000)
        }
    }

    /**
     * Replaces the totals rather than adding to them; any thread may call this, since the label
     * refresh goes through runOnUiThread.
     */
    fun updateTotals(qty: Int, amount: Double) {
        this.totalQty = qty
        this.totalAmount = amount
        updateTotalsUI()
    }
    
    private fun updateTotalsUI() {
        runOnUiThread {
            totalQtyText.text = "Total Items: $totalQty"
            // Locale.US fixes the grouping and decimal marks regardless of device settings; for
            // example, 12345.5 renders as 12,345.50.
            val formattedAmount = String.format(java.util.Locale.US, "%,.2f", totalAmount)
            totalAmountText.text = "Total: Rs. $formattedAmount"
        }
    }

    /**
     * Removes the pending card hide so it does not run after destruction, then stops the analysis
     * thread and closes the ML Kit client.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activeInstance == this) {
            activeInstance = null
        }
        hideCardRunnable?.let { mainHandler.removeCallbacks(it) }
        cameraExecutor.shutdown()
        barcodeScanner.close()
    }

    /**
     * The ExperimentalGetImage opt-in is required to read imageProxy.image.
     */
    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private class BarcodeAnalyzer(
        private val scanner: BarcodeScanner,
        private val onBarcodeDetected: (String) -> Unit
    ) : ImageAnalysis.Analyzer {

        /**
         * Each frame must be closed once or CameraX stops delivering new ones. The close runs in
         * the complete listener, which fires after either success or failure, and runs directly
         * when there is no media image.
         */
        override fun analyze(imageProxy: ImageProxy) {
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                // Passing the frame's rotation lets ML Kit read codes whatever the device
                // orientation.
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        for (barcode in barcodes) {
                            val rawValue = barcode.rawValue
                            if (!rawValue.isNullOrBlank()) {
                                onBarcodeDetected(rawValue)
                                break
                            }
                        }
                    }
                    .addOnFailureListener {
                        // Ignore failures for individual frames
                    }
                    .addOnCompleteListener {
                        imageProxy.close()
                    }
            } else {
                imageProxy.close()
            }
        }
    }
}

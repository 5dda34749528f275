/*
 * Hosts a single-page app loaded from the APK assets in a WebView and lets its JavaScript reach
 * native features through a bridge object registered as "Android": a SQLite key-value store,
 * Google sign-in, saving and sharing files, Bluetooth receipt printing and a barcode scanner.
 * Native results go back to the page by evaluating global window callbacks, posted onto the
 * WebView so they run on the UI thread. The file chooser and the gallery/camera result share
 * pending state in fileChooserCallback and cameraImageUri, and cameraImageUri is kept across
 * activity recreation. setupWebView has to run after findViewById because it builds the bridge,
 * whose init creates dbHelper.
 */
package com.obrono.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Request code sent with the runtime permission request in requestPermissions.
     */
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Pending WebView file-chooser callback. Each callback handed over by the WebView must get
     * exactly one answer, either a Uri array or null, so this is answered and cleared by
     * galleryLauncher, or answered with null when a new chooser replaces it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider Uri the camera app is asked to write its photo into. Camera results usually
     * come back without data, so galleryLauncher falls back to this value.
     */
    private var cameraImageUri: Uri? = null

    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var googleSignInLauncher: ActivityResultLauncher<Intent>

    companion object {
        // Set in onCreate and cleared in onDestroy, so it is null whenever no MainActivity is
        // alive.
        private var instance: MainActivity? = null

        @JvmStatic
        fun getInstance(): MainActivity? {
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned first so code that reaches the activity through getInstance sees it during the
        // rest of setup.
        instance = this

        setContentView(R.layout.activity_main)

        // Registers the sign-in result launcher. registerForActivityResult has to be called before
        // the activity is started, and onCreate is early enough.
        setupGoogleSignIn()

        window.statusBarColor = ContextCompat.getColor(this, R.color.header_blue)

        // The light navigation bar flag gives dark navigation icons on the white bar. The code
        // only sets it from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = Color.WHITE
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        webView = findViewById(R.id.webView)

        setupWebView()
        // The permission request is asynchronous, so the page below loads at once and does not
        // wait for the user's answer.
        requestPermissions()

        webView.loadUrl("file:///android_asset/www/Index.html")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only while a camera capture is pending. If the system destroys this activity while
        // the camera app is in front, the restored value lets galleryLauncher still find the
        // photo.
        if (cameraImageUri != null) {
            outState.putString("cameraImageUri", cameraImageUri.toString())
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val uriString = savedInstanceState.getString("cameraImageUri")
        // A missing or empty string means no capture was pending, and the field stays null.
        if (!uriString.isNullOrEmpty()) {
            cameraImageUri = Uri.parse(uriString)
        }
    }

    private fun setupGoogleSignIn() {
        // The web client ID is looked up by resource name at runtime. If no string resource has
        // that name, getIdentifier returns 0 and getString throws, which aborts onCreate.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(resources.getIdentifier("default_web_client_id", "string", packageName)))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // RESULT_OK goes to handleSignInResult. Any other result code, such as a cancelled dialog,
        // calls the page's failure hook, but only if the page defines it.
        googleSignInLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                handleSignInResult(task)
            } else {
                Log.e("GoogleAuth", "Sign-in cancelled or failed with code: ${result.resultCode}")
                webView.post {
                    webView.evaluateJavascript("if(window.onGoogleSignInFailure) window.onGoogleSignInFailure('Sign-in cancelled');", null)
                }
            }
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the task failed. The catch below turns its status
            // code into a message.
            val account = completedTask.getResult(ApiException::class.java)
            val idToken = account.idToken
            webView.post {
                // The success hook is called without checking that it exists, and the page gets
                // the raw ID token as a string argument.
                webView.evaluateJavascript("window.onGoogleSignInSuccess('$idToken')", null)
            }
        } catch (e: ApiException) {
            Log.e("GoogleAuth", "signInResult:failed code=${e.statusCode}")
            // Maps status codes to messages. For example, 10 and 12500 get the fixed texts, and a
            // code of 7 gives "Google Sign-In Failed (Code 7)".
            val errorMsg = when (e.statusCode) {
                10 -> "Developer Error (Code 10): SHA-1 fingerprint missing in Firebase"
                12500 -> "Sign-in Error (Code 12500): Check Play Services & SHA-1 in Firebase"
                else -> "Google Sign-In Failed (Code ${e.statusCode})"
            }
            // The error is shown natively as a toast and also sent to the page's failure hook when
            // the page defines one.
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            webView.post {
                webView.evaluateJavascript("if(window.onGoogleSignInFailure) window.onGoogleSignInFailure('$errorMsg');", null)
            }
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            // JavaScript must be on for the "Android" bridge and the window callbacks to work. DOM
            // storage and database storage are on for the page's own web storage.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false

            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true

            cacheMode = WebSettings.LOAD_DEFAULT
            // A fixed 100% text zoom means the system font-size setting does not rescale the page
            // layout.
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true stops the WebView from loading the URL itself. Matched URLs are
                // opened with ACTION_VIEW in whatever app handles them. For example, "mailto:x"
                // opens a mail app, while an ordinary https page with none of these substrings
                // returns false and loads in place. The contains checks match anywhere in the URL,
                // including its query string.
                val url = request?.url?.toString() ?: return false
                // These links are handed to an external app instead of the WebView
                if (url.startsWith("whatsapp:") ||
                    url.startsWith("mailto:") ||
                    url.contains("youtube.com") ||
                    url.contains("web.app") ||
                    url.contains("firebaseapp.com") ||
                    url.contains("shopdesk.example")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } catch (_: Exception) {
                        // Opening the link fails when no app handles it. The method still returns
                        // true so the WebView does not try to load the scheme itself.
                        Toast.makeText(this@MainActivity, "App not installed", Toast.LENGTH_SHORT).show()
                        return true
                    }
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Fallback splash removal 5 seconds after each page finishes loading. hideSplash
                // lets the page hide it sooner, and the visibility check makes a later run do
                // nothing.
                webView.postDelayed({
                    val splash = findViewById<View>(R.id.splashLayout)
                    if (splash != null && splash.visibility == View.VISIBLE) {
                        splash.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                    }
                }, 5000)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Grants every resource the page asks for, such as camera or microphone
                    // capture, without prompting. Device access still depends on the runtime
                    // permissions requested in requestPermissions.
                    request.grant(request.resources)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Answers a chooser that is still pending with null before replacing it, so that
                // earlier request is not left waiting forever.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                var photoFile: File? = null
                try {
                    // Creates a temp file named JPEG_<timestamp>_<random>.jpg under
                    // cacheDir/shared_images, the same folder shareFile uses. If creation fails,
                    // photoFile stays null and the camera intent is sent without EXTRA_OUTPUT.
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                    val storageDir = File(cacheDir, "shared_images")
                    storageDir.mkdirs()
                    photoFile = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
                } catch (_: Exception) {
                }

                if (photoFile != null) {
                    // The file is exposed through the same FileProvider authority shareFile uses,
                    // so the camera app can write to it. The Uri is stored in a field because the
                    // camera's result intent usually carries no data.
                    cameraImageUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "com.obrono.app.fileprovider",
                        photoFile
                    )
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                }

                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }

                // The chooser offers the multi-select image picker plus the camera as an extra
                // option. Whichever the user picks, the result arrives in galleryLauncher.
                val chooserIntent = Intent.createChooser(galleryIntent, "Select Image")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))

                galleryLauncher.launch(chooserIntent)
                // Returning true tells the WebView that filePathCallback will be called later from
                // galleryLauncher.
                return true
            }
        }
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
    }

    /**
     * Registered during construction as a property initializer, before onCreate runs, which
     * satisfies the rule that launchers are registered before the activity starts.
     */
    private val galleryLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val clipData = data?.clipData
                val dataUri = data?.data

                // Precedence runs from multiple picks (clipData), to a single picked Uri, to the
                // camera file. For example, a camera capture returning RESULT_OK with no data
                // yields an array holding cameraImageUri. If none apply, null is passed, which the
                // WebView treats as cancel.
                val results = when {
                    clipData != null -> {
                        Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    }
                    dataUri != null -> arrayOf(dataUri)
                    cameraImageUri != null -> arrayOf(cameraImageUri!!)
                    else -> null
                }
                fileChooserCallback?.onReceiveValue(results)
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
            // Both fields are reset after every result, so the next chooser starts with no stale
            // callback or camera file.
            fileChooserCallback = null
            cameraImageUri = null
        }

    private val barcodeScannerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Handles results from ScannerActivity. An "ACTION" extra of CHECKOUT or
                // ADD_MANUALLY takes priority over any scanned code in "SCAN_RESULT".
                val actionCode = result.data?.getStringExtra("ACTION")

                if (actionCode == "CHECKOUT") {
                    webView.post {
                        webView.evaluateJavascript("window.onBarcodeScanCheckout()", null)
                    }
                } else if (actionCode == "ADD_MANUALLY") {
                    webView.post {
                        webView.evaluateJavascript("window.onBarcodeScanAddManually()", null)
                    }
                } else {
                    val barcode = result.data?.getStringExtra("SCAN_RESULT")
                    if (!barcode.isNullOrEmpty()) {
                        // Escapes the code for a single-quoted JS string literal. Backslashes are
                        // doubled first so the backslashes added before quotes are not doubled
                        // again. For example, a'b\ becomes a\'b\\. Line breaks are dropped because
                        // they would end the literal.
                        val sanitizedBarcode = barcode.trim()
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "")
                            .replace("\r", "")

                        webView.post {
                            webView.evaluateJavascript("window.onBarcodeScanSuccess('$sanitizedBarcode')", null)
                        }
                    } else {
                        // An OK result with an empty or missing barcode is reported to the page as
                        // a cancel, the same as a non-OK result.
                        webView.post {
                            webView.evaluateJavascript("window.onBarcodeScanCancel()", null)
                        }
                    }
                }
            } else {

                webView.post {
                    webView.evaluateJavascript("window.onBarcodeScanCancel()", null)
                }
            }
        }

    inner class WebAppInterface(private val context: Context) {
        /**
         * Fixed service UUID used for every RFCOMM socket this class opens.
         */
        private val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        init {
            // Creates the outer activity's dbHelper as a side effect, so the bridge must be
            // constructed before any dbHelper use.
            dbHelper = DatabaseHelper(context)
        }

        @JavascriptInterface
        fun saveToDb(key: String, value: String) {
            dbHelper.save(key, value)
        }

        @JavascriptInterface
        fun getFromDb(key: String): String {
            // A missing key comes back as an empty string, so the page cannot tell a missing key
            // from one stored with an empty value.
            return dbHelper.load(key) ?: ""
        }

        @JavascriptInterface
        fun removeFromDb(key: String) {
            dbHelper.remove(key)
        }

        @JavascriptInterface
        fun startGoogleSignIn() {
            val signInIntent = googleSignInClient.signInIntent
            // The sign-in result arrives in the launcher registered in setupGoogleSignIn, which
            // reports back to the page.
            googleSignInLauncher.launch(signInIntent)
        }

        @JavascriptInterface
        fun exitApp() {
            (context as Activity).finish()
        }

        @JavascriptInterface
        fun hideSplash() {
            // Views may only be changed on the UI thread. Unlike the onPageFinished fallback, this
            // does not check the splash's current visibility.
            webView.post {
                val splash = findViewById<View>(R.id.splashLayout)
                if (splash != null) {
                    splash.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }
            }
        }

        @JavascriptInterface
        fun saveFileToDownloads(base64Data: String, fileName: String, mimeType: String) {
            try {
                // Accepts either raw Base64 or a data URL. Everything up to the first comma is
                // dropped, so "data:application/pdf;base64,JVBE" decodes "JVBE".
                val pureBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
                val fileBytes = Base64.decode(pureBase64, Base64.DEFAULT)

                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    // From Android Q (API 29), the file is added through MediaStore Downloads with
                    // a relative path. Below Q, it is written as a plain file in the public
                    // Downloads folder, which relies on WRITE_EXTERNAL_STORAGE, requested up to
                    // API 28.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                }

                val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                } else {
                    val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // fileInside throws for names that resolve outside the Downloads folder. The
                    // catch below then shows the error as a toast.
                    val file = fileInside(directory, fileName)
                    Uri.fromFile(file)
                }

                if (uri != null) {
                    resolver.openOutputStream(uri)?.use { it.write(fileBytes) }
                    showToast("Downloaded: $fileName")
                } else {
                    showToast("Download failed!")
                }
            } catch (e: Exception) {
                Log.e("POS", "Download error", e)
                showToast("Error: ${e.message}")
            }
        }

        @JavascriptInterface
        fun getPairedPrinters(): String {
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter ?: return "[]"

                if (!adapter.isEnabled) return "[]"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return "[]"
                    }
                }

                val bondedDevices = adapter.bondedDevices ?: return "[]"

                val jsonArray = StringBuilder()
                jsonArray.append("[")
                var first = true
                for (device in bondedDevices) {
                    if (!first) jsonArray.append(",")
                    // Double quotes in a device name are replaced by single quotes so they cannot
                    // end the JSON string early. A device with no name is listed as "Unknown".
                    val deviceName = device.name?.replace("\"", "'") ?: "Unknown"
                    val deviceAddress = device.address ?: ""
                    jsonArray.append("{\"name\":\"$deviceName\",\"address\":\"$deviceAddress\"}")
                    first = false
                }
                jsonArray.append("]")
                return jsonArray.toString()
            } catch (_: Exception) {
                return "[]"
            }
        }

        @JavascriptInterface
        fun connectPrinter(deviceName: String, deviceAddress: String): String {
            return try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter ?: return "Bluetooth band hai"
                if (!adapter.isEnabled) return "Bluetooth band hai"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return "Permission nahi mili"
                    }
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed address. The
                // catch below returns that exception's message.
                val device = adapter.getRemoteDevice(deviceAddress) ?: return "Device nahi mila"
                // Discovery is cancelled before connecting because an ongoing discovery slows
                // RFCOMM connects.
                adapter.cancelDiscovery()

                // Test connection only; the socket is closed right away
                val socket = device.createRfcommSocketToServiceRecord(uuid)
                socket.use { it.connect() }

                showToast("Printer ready: $deviceName")
                "connected"
            } catch (e: Exception) {
                e.message ?: "Connection failed"
            }
        }

        @JavascriptInterface
        fun printBitmap(base64Data: String, billWidth: String) {
            // Runs on a new thread because socket.connect blocks. Every outcome is reported by
            // toast, except a missing BLUETOOTH_CONNECT permission, which returns silently.
            Thread {
                var socket: BluetoothSocket? = null
                try {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val adapter = bluetoothManager.adapter ?: run {
                        showToast("Bluetooth band hai")
                        return@Thread
                    }
                    if (!adapter.isEnabled) {
                        showToast("Bluetooth band hai")
                        return@Thread
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return@Thread
                        }
                    }

                    val pairedDevices = adapter.bondedDevices
                    var btDevice: BluetoothDevice? = null
                    // Uses the first bonded device whose lowercased name contains one of these
                    // keywords, with no fallback to other devices. The keyword list differs from
                    // the one in printReceipt.
                    val printerKeywords = listOf("printer", "pos", "thermal", "bluetooth")

                    for (d in pairedDevices) {
                        val name = (d.name ?: "").lowercase()
                        if (printerKeywords.any { name.contains(it) }) {
                            btDevice = d
                            break
                        }
                    }

                    if (btDevice == null) {
                        showToast("Paired printer nahi mila")
                        return@Thread
                    }

                    socket = btDevice.createRfcommSocketToServiceRecord(uuid)
                    socket.connect()
                    val out = socket.outputStream

                    // Takes the part after the first comma of a data URL. For example,
                    // "data:image/png;base64,AAA" becomes "AAA".
                    val base64Code = if (base64Data.contains(",")) {
                        base64Data.split(",")[1]
                    } else {
                        base64Data
                    }

                    val decodedBytes = Base64.decode(base64Code, Base64.DEFAULT)
                    // decodeByteArray returns null for undecodable bytes. Reading its width then
                    // throws, which ends in the "Print Error" toast.
                    val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

                    // Scales the image to a fixed width and keeps its aspect ratio. "80mm" gives
                    // 576 px and anything else gives 384 px. For example, a 1152x2000 image at
                    // 80mm has ratio 0.5 and becomes 576x1000.
                    val widthPx = if (billWidth == "80mm") 576 else 384
                    val ratio = widthPx.toFloat() / decodedBitmap.width.toFloat()
                    val heightPx = (decodedBitmap.height * ratio).toInt()

                    val resizedBitmap = Bitmap.createScaledBitmap(decodedBitmap, widthPx, heightPx, true)
                    val printData = bitmapToEscPosRaster(resizedBitmap)

                    // Sends the same initialize and center-align bytes printReceipt names, then
                    // the raster image, then the same feed and paper-cut bytes printReceipt ends
                    // with.
                    out.write(byteArrayOf(0x1B, 0x40))
                    out.write(byteArrayOf(0x1B, 0x61, 0x01))
                    out.write(printData)
                    out.write(byteArrayOf(0x1B, 0x64, 0x04))
                    out.write(byteArrayOf(0x1D, 0x56, 65, 0x03))
                    out.flush()
                    socket.close()

                    showToast("Print Complete! \u2705")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Closes the socket on any failure. runCatching keeps an error from close
                    // itself from replacing the original error message.
                    runCatching { socket?.close() }
                    showToast("Print Error: ${e.message}")
                }
            }.start()
        }

        // Converts the bitmap to an ESC/POS "GS v 0" raster image, one bit per pixel
        private fun bitmapToEscPosRaster(bitmap: Bitmap): ByteArray {
            val width = bitmap.width
            val height = bitmap.height
            // Row width in bytes, rounded up to whole bytes. 576 px gives 72, 384 gives 48, and
            // 100 gives 13, with the last 4 bits left as blank padding.
            val widthBytes = (width + 7) / 8

            val out = ByteArrayOutputStream()
            out.write(0x1D)
            out.write(0x76)
            out.write(0x30)
            out.write(0x00)
            // Width in bytes and height in rows are each written as two bytes, low byte first. A
            // height of 1000 is written as 232, 3. Only heights up to 65535 rows fit in the two
            // bytes.
            out.write(widthBytes % 256)
            out.write(widthBytes / 256)
            out.write(height % 256)
            out.write(height / 256)

            for (y in 0 until height) {
                val row = ByteArray(widthBytes)
                for (x in 0 until width) {
                    val pixel = bitmap.getPixel(x, y)
                    // Weighted luminance of the pixel. Alpha is ignored, so a fully transparent
                    // black pixel counts as dark.
                    val gray = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)).toInt()
                    // Pixels with gray below 160 print as black dots. The leftmost pixel of each
                    // byte uses the top bit. For example, x=9 sets mask 0x40 in row byte 1.
                    val isDark = gray < 160
                    if (isDark) {
                        val byteIndex = x / 8
                        val bitIndex = x % 8
                        row[byteIndex] = (row[byteIndex].toInt() or (0x80 shr bitIndex)).toByte()
                    }
                }
                out.write(row)
            }
            return out.toByteArray()
        }

        @JavascriptInterface
        fun shareImage(base64Data: String, fileName: String) {
            // Shares the data as a PNG image through shareFile.
            shareFile(base64Data, fileName, "image/png")
        }

        @JavascriptInterface
        fun shareFile(base64Data: String, fileName: String, mimeType: String) {
            try {
                val pureBase64 = if (base64Data.contains(",")) base64Data.substringAfter(",") else base64Data
                val bytes = Base64.decode(pureBase64, Base64.DEFAULT)

                // Files go into cacheDir/shared_images, the folder the camera capture also uses.
                // It must be covered by the FileProvider paths for this authority. A second file
                // with the same name overwrites the first.
                val sharedDir = File(context.cacheDir, "shared_images")
                sharedDir.mkdirs()
                // fileInside rejects names such as "../x" that resolve outside the folder. The
                // exception is caught below and shown as an error toast.
                val file = fileInside(sharedDir, fileName)
                FileOutputStream(file).use { it.write(bytes) }

                val contentUri = FileProvider.getUriForFile(
                    context, "com.obrono.app.fileprovider", file
                )

                if (contentUri != null) {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // The read grant lets the app the user picks open the content Uri without
                        // any storage permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                        type = mimeType
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Share Statement via"))
                }
            } catch (e: Exception) {
                Log.e("POS", "Sharing error", e)
                (context as Activity).runOnUiThread {
                    Toast.makeText(context, "Error sharing: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun printReceipt(txData: String, shopName: String, shopPhone: String, shopAddress: String, billWidth: String) {
            Thread {
                var socket: BluetoothSocket? = null
                try {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val adapter = bluetoothManager.adapter ?: run {
                        showToast("Bluetooth band hai. Pehle ON karein.")
                        return@Thread
                    }

                    if (!adapter.isEnabled) {
                        showToast("Bluetooth band hai. Pehle ON karein.")
                        return@Thread
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            showToast("Bluetooth permission nahi mili.")
                            return@Thread
                        }
                    }

                    val pairedDevices = adapter.bondedDevices
                    if (pairedDevices.isNullOrEmpty()) {
                        showToast("Koi paired Bluetooth printer nahi mila. Pehle printer pair karein.")
                        return@Thread
                    }

                    var targetDevice: BluetoothDevice? = null
                    val knownKeywords = listOf("printer", "pos", "thermal", "receipt", "gprinter", "print")

                    for (d in pairedDevices) {
                        val n = (d.name ?: "").lowercase()
                        if (knownKeywords.any { n.contains(it) }) {
                            targetDevice = d
                            break
                        }
                    }

                    if (targetDevice == null) {
                        // When no device name matches a keyword, the first bonded device is used.
                        // The isNullOrEmpty check above ensures that one exists.
                        targetDevice = pairedDevices.first()
                    }

                    showToast("Connecting to: ${targetDevice.name}...")

                    socket = targetDevice.createRfcommSocketToServiceRecord(uuid)
                    // Discovery is cancelled after the socket is created but before the blocking
                    // connect.
                    adapter.cancelDiscovery()
                    socket.connect()

                    val out: OutputStream = socket.outputStream

                    val isWide = billWidth == "80mm"
                    val ESC: Byte = 0x1B
                    val GS: Byte = 0x1D
                    val initialize = byteArrayOf(ESC, 0x40)
                    val alignCenter = byteArrayOf(ESC, 0x61, 0x01)
                    val alignLeft = byteArrayOf(ESC, 0x61, 0x00)
                    val fontBoldOn = byteArrayOf(ESC, 0x45, 0x01)
                    val fontBoldOff = byteArrayOf(ESC, 0x45, 0x00)
                    val lineFeed = byteArrayOf(0x0A)
                    val sizeNormal = byteArrayOf(GS, 0x21, 0x00)
                    val sizeDouble = byteArrayOf(GS, 0x21, 0x11)

                    // Separator width follows the paper width: 32 dashes for the narrow format and
                    // 48 for "80mm". Any billWidth other than "80mm" counts as narrow.
                    val separator58 = "-".repeat(32) + "\n"
                    val separator80 = "-".repeat(48) + "\n"
                    val separator = if (isWide) separator80 else separator58

                    out.write(initialize)
                    out.write(alignCenter)

                    // The shop name is printed double size only on wide paper. sizeNormal is
                    // restored afterwards so the rest prints at normal size.
                    if (isWide) out.write(sizeDouble) else out.write(sizeNormal)
                    out.write(fontBoldOn)
                    out.write("$shopName\n".toByteArray())
                    out.write(fontBoldOff)
                    out.write(sizeNormal)

                    if (shopAddress.isNotBlank()) {
                        out.write("$shopAddress\n".toByteArray())
                    }
                    if (shopPhone.isNotBlank()) {
                        out.write("$shopPhone\n".toByteArray())
                    }

                    out.write(separator.toByteArray())
                    out.write(alignLeft)

                    // The spaceLine sequence is sent only on wide paper, before the transaction
                    // text.
                    if (isWide) {
                        val spaceLine = byteArrayOf(ESC, 0x33, 40)
                        out.write(spaceLine)
                    }

                    out.write(txData.toByteArray())

                    out.write(lineFeed)
                    out.write(separator.toByteArray())
                    out.write(alignCenter)
                    out.write("Shukriya! Phir zaroor aayein.\n".toByteArray())
                    out.write("-- Powered by ShopDesk --\n".toByteArray())

                    out.write(byteArrayOf(ESC, 0x64, 0x04))

                    // Paper cut
                    out.write(byteArrayOf(GS, 0x56, 65, 0x03))

                    out.flush()
                    socket.close()
                    showToast("Print Complete! \u2705")

                } catch (e: Exception) {
                    e.printStackTrace()
                    runCatching { socket?.close() }
                    showToast("Print Error: ${e.message}")
                }
            }.start()
        }

        @JavascriptInterface
        fun startBarcodeScan() {
            // Opens a single scan with zero totals and no checkout button.
            startBarcodeScan(false, 0, 0.0, false)
        }

        @JavascriptInterface
        fun startBarcodeScan(continuous: Boolean) {
            startBarcodeScan(continuous, 0, 0.0, false)
        }

        @JavascriptInterface
        fun startBarcodeScan(continuous: Boolean, initialQty: Int, initialAmount: Double) {
            startBarcodeScan(continuous, initialQty, initialAmount, false)
        }

        @JavascriptInterface
        fun startBarcodeScan(continuous: Boolean, initialQty: Int, initialAmount: Double, showCheckout: Boolean) {
            val mainActivity = context as MainActivity
            mainActivity.runOnUiThread {
                val intent = Intent(mainActivity, ScannerActivity::class.java).apply {
                    putExtra("CONTINUOUS", continuous)
                    putExtra("INITIAL_QTY", initialQty)
                    putExtra("INITIAL_AMOUNT", initialAmount)
                    putExtra("SHOW_CHECKOUT", showCheckout)
                }
                mainActivity.barcodeScannerLauncher.launch(intent)
            }
        }

        @JavascriptInterface
        fun updateScannerTotals(totalQty: Int, totalAmount: Double) {
            val mainActivity = context as MainActivity
            mainActivity.runOnUiThread {
                // Updates the totals shown by a scanner that is currently open. If none is active,
                // the call does nothing.
                ScannerActivity.getActiveInstance()?.updateTotals(totalQty, totalAmount)
            }
        }

        @JavascriptInterface
        fun showScannedItemResult(success: Boolean, nameOrError: String, priceString: String) {
            // Unlike updateScannerTotals, this calls the active scanner directly on the bridge
            // thread, without runOnUiThread.
            ScannerActivity.getActiveInstance()?.showAddedItem(success, nameOrError, priceString)
        }

        /**
         * Resolves fileName against baseDir and rejects it unless its canonical path lies inside
         * the folder. With base /c/shared_images, "bill.pdf" passes and "../db" fails. The added
         * separator stops a sibling path such as /c/shared_images2/x from passing the prefix
         * check.
         */
        private fun fileInside(baseDir: File, fileName: String): File {
            val file = File(baseDir, fileName)
            val basePath = baseDir.canonicalPath
            val filePath = file.canonicalPath
            if (!filePath.startsWith(basePath + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $fileName")
            }
            return file
        }

        private fun showToast(message: String) {
            (context as MainActivity).runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Single-table key-value store: kv_store holds id as the primary key and a text value.
     * onUpgrade is empty, so raising the version number leaves the existing table unchanged.
     */
    class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "obrono.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS kv_store (id TEXT PRIMARY KEY, value TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        fun save(key: String, value: String) {
            val db = writableDatabase
            val values = ContentValues().apply {
                put("id", key)
                put("value", value)
            }
            // With CONFLICT_REPLACE an existing id is overwritten. For example, save("a","1") then
            // save("a","2") makes load("a") return "2".
            db.insertWithOnConflict("kv_store", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        fun load(key: String): String? {
            val db = readableDatabase
            val cursor: Cursor = db.query(
                "kv_store", arrayOf("value"), "id = ?", arrayOf(key), null, null, null
            )
            // The primary key allows at most one row. When there is no row, the cursor is still
            // closed and null is returned.
            return if (cursor.moveToFirst()) {
                val value = cursor.getString(cursor.getColumnIndexOrThrow("value"))
                cursor.close()
                value
            } else {
                cursor.close()
                null
            }
        }

        fun remove(key: String) {
            val db = writableDatabase
            // Deleting a key that is not present changes nothing.
            db.delete("kv_store", "id = ?", arrayOf(key))
        }
    }

    private fun requestPermissions() {
        // INTERNET is granted at install time, so the filter below normally drops it. Only
        // permissions not yet granted are requested.
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET
        )

        // Write access to shared storage is requested only up to API 28, matching the direct-file
        // branch of saveFileToDownloads.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // Android 12 (API 31) replaced the old Bluetooth permissions with runtime BLUETOOTH_SCAN
        // and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            permissions.add(Manifest.permission.BLUETOOTH)
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN)
        }

        val needed = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onBackPressed() {
        // The superclass is not called, so Back never closes the activity by itself. The page's
        // handleAndroidBack decides what happens, and it can call exitApp to leave.
        webView.evaluateJavascript(
            "javascript:if(window.handleAndroidBack){window.handleAndroidBack()}else{console.log('No handleAndroidBack')}",
            null
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static reference only if it still points to this object, so destroying an old
        // activity does not clear a newer one.
        if (instance == this) {
            instance = null
        }
    }

    /**
     * Public entry for delivering a scanned code from outside the page, for example through
     * getInstance. It uses the same escaping as barcodeScannerLauncher, and because the work is
     * posted it may be called from any thread. An empty code is still sent as a success.
     */
    fun sendBarcodeToWebView(barcode: String) {
        webView.post {
            val sanitizedBarcode = barcode.trim()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "")
                .replace("\r", "")

            webView.evaluateJavascript("window.onBarcodeScanSuccess('$sanitizedBarcode')", null)
        }
    }
}

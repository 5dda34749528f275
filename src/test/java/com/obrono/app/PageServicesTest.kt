/*
 * Tests the services the bridge and WebView clients reach outside the page: Google sign-in, the
 * image chooser with its camera option, saving to Downloads, sharing, outside links and page
 * permission requests. Each test starts the service from the bridge or a client callback, plays
 * Android's side with answer or Robolectric's shadows, and then checks the started intent, toast
 * or JavaScript. Host.js is called where the app posts its reply, since nothing reaches the page
 * until the main looper runs.
 */
package com.obrono.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own started
     * activity.
     */
    private val main = Host.start()
    private val bridge = Host.bridge(main)
    private val webView = Host.webView(main)

    /** Hands a result to the activity that the app started last, as the Android host does. */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        // nextStartedActivityForResult removes the intent, so each call answers the next pending
        // start, in order.
        val started = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun signInResultReachesThePage() {
        bridge.startGoogleSignIn()
        // Only the id token in this account reaches the page.
        val account = GoogleSignInAccount.zaa(null, "id-token-1", "a@b.c", null, null, null, null, 0L, "id", emptySet<Scope>())
        val signIn = answer(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.component!!.className)
        assertEquals("window.onGoogleSignInSuccess('id-token-1')", Host.js(main))

        bridge.startGoogleSignIn()
        answer(Activity.RESULT_CANCELED, null)
        assertTrue(Host.js(main)!!.contains("onGoogleSignInFailure('Sign-in cancelled')"))

        // Codes 10 and 12500 get their own messages, and any other code, here 7, gets a generic
        // one naming it; each message goes to both the page and a toast.
        for ((code, message) in listOf(
            10 to "Developer Error (Code 10): SHA-1 fingerprint missing in Firebase",
            12500 to "Sign-in Error (Code 12500): Check Play Services & SHA-1 in Firebase",
            7 to "Google Sign-In Failed (Code 7)"
        )) {
            bridge.startGoogleSignIn()
            answer(Activity.RESULT_OK, Intent().putExtra("googleSignInStatus", Status(code)))
            assertTrue(Host.js(main)!!.contains("onGoogleSignInFailure('$message')"))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pickedImagesOrTheCameraPhotoReachThePage() {
        val picked = mutableListOf<List<Uri>?>()
        // Asks for several images with capture turned off.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        fun choose(resultCode: Int, data: Intent?): Intent {
            // Each chooser callback result is appended to picked in order, null included.
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked += it?.toList() }, params)
            return answer(resultCode, data)
        }
        val a = Uri.parse("content://gallery/a")
        val b = Uri.parse("content://gallery/b")

        // A multi-select result arrives as ClipData, and both URIs reach the callback in order.
        val chooser = choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        fun photo(chooser: Intent): Uri {
            // The chooser offers exactly one extra intent, a camera capture that writes to the
            // returned URI.
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        }
        val name = photo(chooser).toString()
        // The photo is placed under shared_images as JPEG_, eight digits, six digits and a number,
        // then .jpg.
        assertTrue(name, Regex("content://com\\.obrono\\.app\\.fileprovider/shared_images/JPEG_\\d{8}_\\d{6}_\\d+\\.jpg").matches(name))

        // A single pick arrives as data; an OK result with no data delivers the camera photo's
        // URI; a cancel delivers null.
        choose(Activity.RESULT_OK, Intent().setData(a))
        val photo = photo(choose(Activity.RESULT_OK, null))
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a, b), listOf(a), listOf(photo), null), picked)
    }

    @Test
    fun fileIsSavedToDownloads() {
        val saved = ByteArrayOutputStream()
        // Receives the bytes written to the first Downloads row inserted through the resolver.
        shadowOf(main.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // The data: prefix is dropped and the base64 body is decoded before writing, so the file
        // holds the plain text.
        bridge.saveFileToDownloads("data:text/plain;base64," + Base64.encodeToString("Total 150".toByteArray(), Base64.NO_WRAP), "bill.txt", "text/plain")
        Host.js(main)
        // Exactly one insert is made, into Download, under the given name.
        val values = shadowOf(main.contentResolver).insertStatements.single().contentValues
        assertEquals("bill.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Total 150", saved.toString())
        assertEquals("Downloaded: bill.txt", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun filesAreSharedFromTheCacheAndNamesThatEscapeAreRefused() {
        // shareFile takes bare base64, writes it into the cache's shared_images folder and shares
        // it through a FileProvider URI.
        bridge.shareFile(Base64.encodeToString("Total 150".toByteArray(), Base64.NO_WRAP), "bill.txt", "text/plain")
        assertEquals("Total 150", File(main.cacheDir, "shared_images/bill.txt").readText())
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(
            "content://com.obrono.app.fileprovider/shared_images/bill.txt",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        )

        // A name containing .. is refused: the error shows in a toast, no file is written outside
        // the folder, and no chooser starts.
        bridge.shareImage("data:image/png;base64,iVBORw0K", "../escape.png")
        Host.js(main)
        assertEquals("Error sharing: Invalid file name: ../escape.png", ShadowToast.getTextOfLatestToast())
        assertFalse(File(main.cacheDir, "escape.png").exists())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Simulates a main-frame GET made with a user gesture; true means the app handled the URL
     * instead of the WebView.
     */
    private fun follow(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun outsideLinksOpenInAnotherAppAndOthersStay() {
        // These links are handed to another app with the URL as the intent's data.
        for (url in listOf("whatsapp://send?text=Total", "mailto:shop@example.com", "https://www.youtube.com/watch?v=1")) {
            assertTrue(url, follow(url))
            assertEquals(Uri.parse(url), shadowOf(main).nextStartedActivity.data)
        }
        // Other web links stay in the WebView and start nothing.
        assertFalse(follow("https://example.com/help.html"))
        assertNull(shadowOf(main).nextStartedActivity)

        // With activity checking on, a link no installed app can open still counts as handled and
        // shows a toast.
        shadowOf(main.application).checkActivities(true)
        assertTrue(follow("whatsapp://send?text=Total"))
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagePermissionRequestsAreGranted() {
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        var granted: Array<String>? = null
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("file:///android_asset/www/Index.html")
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // The grant is posted, so the looper runs before checking that every requested resource
        // was granted.
        Host.js(main)
        assertArrayEquals(asked, granted)
    }
}

/*
 * Checks MainActivity's start-up, storage and back handling through Host. The splash stays until
 * the page calls hideSplash, or until five seconds after onPageFinished. Stored values survive a
 * second start, back is passed to the page, and exitApp finishes the activity.
 */
package com.obrono.app

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSplashUntilThePageHidesItOrFiveSecondsAfterLoading() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        val splash = activity.findViewById<View>(R.id.splashLayout)
        assertEquals("file:///android_asset/www/Index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity.WebAppInterface)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.GONE, webView.visibility)

        Host.bridge(activity).hideSplash()
        // hideSplash posts its work, so visibility changes only after Host.js runs the main
        // looper.
        Host.js(activity)
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.VISIBLE, webView.visibility)

        val second = Host.start()
        val secondSplash = second.findViewById<View>(R.id.splashLayout)
        shadowOf(Host.webView(second)).webViewClient.onPageFinished(Host.webView(second), "file:///android_asset/www/Index.html")
        // At 4999 ms after the page finished, the splash still shows; the next 1 ms reaches 5000
        // ms and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertEquals(View.VISIBLE, secondSplash.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, secondSplash.visibility)
        assertEquals(View.VISIBLE, Host.webView(second).visibility)
    }

    @Test
    fun storageKeepsValuesInSqliteAcrossRestarts() {
        val bridge = Host.bridge(Host.start())
        bridge.saveToDb("items", "[1]")
        bridge.saveToDb("shop", "Corner Store")
        bridge.saveToDb("items", "[1,2]")
        assertEquals("[1,2]", bridge.getFromDb("items"))
        assertEquals("Corner Store", bridge.getFromDb("shop"))

        bridge.removeFromDb("items")
        // A removed key reads back as an empty string, and other keys are kept.
        assertEquals("", bridge.getFromDb("items"))
        assertEquals("Corner Store", bridge.getFromDb("shop"))

        // A second activity instance reads what the first one saved.
        assertEquals("Corner Store", Host.bridge(Host.start()).getFromDb("shop"))
    }

    @Test
    fun backAsksThePageAndExitFinishes() {
        val activity = Host.start()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back only asks the page through handleAndroidBack; the activity keeps running until the
        // page calls exitApp.
        assertTrue(Host.js(activity)!!.contains("window.handleAndroidBack()"))
        assertFalse(activity.isFinishing)

        Host.bridge(activity).exitApp()
        assertTrue(activity.isFinishing)
    }
}

/*
 * Runs the app inside Robolectric as an interactive console: run pairs one shadow Bluetooth
 * device, fires the page-load callbacks, then reads commands from standard input line by line.
 * Each line goes to command, which sends a back key, clicks a view, hands a code to the open
 * scanner, or calls a JavascriptInterface method on the bridge by reflection. After each line,
 * settle runs the main looper in step with wall time, and report prints new JavaScript, toasts and
 * started activities. The fields scanner, lastJs, toasts and clock carry state from one line to
 * the next.
 */
package com.obrono.app

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: runs the app in Robolectric, its host here, and reads lines from standard input.
 * `NAME ARG...` calls the bridge as the page would; `back`, `tap ID` and `scan CODE` are the user's and
 * the camera's part. Not a test: surefire runs no class of this name.
 */
@RunWith(RobolectricTestRunner::class)
class AppConsole {
    /**
     * Collects the bytes the app writes to the Bluetooth socket; after every command the bytes are
     * reset and the socket is pointed back here.
     */
    private val printer = Host.Printer()
    private lateinit var main: MainActivity
    private var scanner: ScannerActivity? = null
    /**
     * Compared by reference in report, so each newly evaluated string is printed once and an
     * unchanged field prints nothing.
     */
    private var lastJs: String? = null
    /**
     * Count of toasts already seen; if several appear during one command, only the latest one's
     * text is printed.
     */
    private var toasts = 0
    /**
     * Wall-clock time at the previous settle; the time that has passed since then is how far
     * Robolectric's clock moves on the next call.
     */
    private var clock = System.currentTimeMillis()

    @Test
    fun run() {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
        main = Host.start()
        shadowOf((main.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).apply {
            setEnabled(true)
            setBondedDevices(setOf(device))
        }
        shadowOf(device).setName("POS Printer 58")
        // Fires the WebViewClient callbacks a finished load would trigger, so the app reacts as it
        // does once its page has loaded.
        shadowOf(Host.webView(main)).performSuccessfulPageLoadClientCallbacks()
        println("loaded ${shadowOf(Host.webView(main)).lastLoadedUrl}")
        println("splash " + if (main.findViewById<View>(R.id.splashLayout).visibility == View.VISIBLE) "showing" else "hidden")
        printer.connect(device)
        // readLine returns null at end of input, which ends the sequence and the loop.
        for (line in generateSequence { readLine() }) {
            // Splits on whitespace but keeps quoted text as one word, with a literal \n turned
            // into a newline; e.g. saveToDb shop "Corner Store" gives [saveToDb, shop, Corner
            // Store], and "" stays an empty word.
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line)
                .map { it.groupValues[1].replace("\\n", "\n").ifEmpty { it.groupValues[2] } }.toList()
            if (words.isEmpty()) continue
            // Non-daemon threads the command starts, such as a print thread, are each joined for
            // up to ten seconds, so their output is reported below.
            val before = Thread.getAllStackTraces().keys
            try {
                command(words[0], words.drop(1))
            } catch (e: Exception) {
                // Method.invoke wraps the bridge's exception, so its cause is printed when there
                // is one.
                println("error ${e.cause ?: e}")
            }
            (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(10_000) }
            settle()
            if (printer.bytes.size() > 0) println("printer " + printable(printer.bytes.toByteArray()))
            printer.bytes.reset()
            // Robolectric's device socket is shared static state, so it is rebuilt to write to
            // printer before the next line.
            printer.connect(device)
            if (main.isFinishing) break
        }
        println("finished")
    }

    /**
     * Input goes to the scanner while one is open, otherwise to MainActivity.
     */
    private fun top(): Activity = scanner ?: main

    private fun command(name: String, args: List<String>) {
        when (name) {
            "back" -> for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                top().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            }
            "tap" -> top().findViewById<View>(main.resources.getIdentifier(args[0], "id", main.packageName)).performClick()
            "scan" -> (scanner ?: error("no scanner is open")).decoded(args[0])
            else -> {
                // Matches on name and argument count only; with overloads of equal count, the
                // first one getMethods lists wins.
                val method = MainActivity.WebAppInterface::class.java.methods.firstOrNull {
                    it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
                } ?: error("no bridge method $name with ${args.size} arguments")
                // Converts each word to its parameter's type, e.g. startBarcodeScan true 2 150.0
                // true; toBooleanStrict accepts only true or false.
                val values = method.parameterTypes.zip(args).map { (type, arg) ->
                    when (type) {
                        Int::class.java -> arg.toInt()
                        Double::class.java -> arg.toDouble()
                        Boolean::class.java -> arg.toBooleanStrict()
                        else -> arg
                    }
                }
                val result = method.invoke(Host.bridge(main), *values.toTypedArray())
                if (method.returnType != Void.TYPE) println("returned $result")
            }
        }
    }

    /** Runs the main thread's tasks one by one, the clock kept in step with real time, and reports what they did. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val now = System.currentTimeMillis()
        // Target uptime is Robolectric's clock plus the wall time since the last settle; e.g.
        // after 3 s of typing, a task delayed 2 s runs but one delayed 5 s waits.
        val until = SystemClock.uptimeMillis() + (now - clock)
        clock = now
        while (true) {
            report()
            // Due tasks run one at a time, so report can print after each one.
            if (!looper.isIdle) {
                looper.runOneTask()
                continue
            }
            val next = looper.nextScheduledTaskTime.toMillis()
            // Zero means nothing is scheduled; tasks past the target are left for a later settle.
            if (next == 0L || next > until) break
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
        }
        // Brings the clock the rest of the way to the target even when no task was due; maxOf
        // stops it from moving backwards.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, until - SystemClock.uptimeMillis())))
        val open = scanner
        // A finished scanner's result is passed to MainActivity as Android would, then settle runs
        // again so the page's reply is reported.
        if (open != null && open.isFinishing) {
            scanner = null
            shadowOf(main).receiveResult(open.intent, shadowOf(open).resultCode, shadowOf(open).resultIntent)
            settle()
        }
    }

    private fun report() {
        val js = shadowOf(Host.webView(main)).lastEvaluatedJavascript
        if (js !== lastJs) println("page <- $js")
        lastJs = js
        if (ShadowToast.shownToastCount() > toasts) println("toast ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        for (activity in listOf(main, scanner)) {
            // nextStartedActivity removes the intent, so each start is printed once, with its
            // extras as a key-to-value map.
            val started = activity?.let { shadowOf(it).nextStartedActivity } ?: continue
            println("started ${started.component?.className ?: started.action} ${started.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
            if (started.component?.className == ScannerActivity::class.java.name) {
                // The scanner is built from the started intent and becomes top for later back, tap
                // and scan commands.
                scanner = Robolectric.buildActivity(ScannerActivity::class.java, started).setup().get()
            }
        }
    }

    /**
     * Printable ASCII and newline pass through unchanged; every other byte shows as hex, e.g.
     * <1B>.
     */
    private fun printable(bytes: ByteArray) = bytes.joinToString("") {
        val c = it.toInt() and 0xFF
        if (c in 0x20..0x7E || c == 0x0A) c.toChar().toString() else "<%02X>".format(c)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnit lets the Robolectric runner set up Android first; the process
            // exits with 1 on any failure.
            val result = JUnitCore().run(AppConsole::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

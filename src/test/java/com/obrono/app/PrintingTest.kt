/*
 * Exercises the Bluetooth printing calls on the bridge against Robolectric's Bluetooth shadows,
 * with Host.Printer capturing the bytes the app writes. pair bonds named devices and attaches the
 * capture to the socket. Printing runs on its own thread, so finalToast polls the main looper
 * until the final toast appears. The tests cover the paired-printer list, connection errors, how a
 * receipt picks its device and rule width, and the raster layout of an image.
 */
package com.obrono.app

import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.WebAppInterface
    private val adapter get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Collects every byte written to the socket during one test.
     */
    private val printer = Host.Printer()

    @Before
    fun start() {
        activity = Host.start()
        bridge = Host.bridge(activity)
    }

    private fun pair(vararg names: String) {
        shadowOf(adapter).setEnabled(true)
        // Each address ends in the device's index, e.g. the second is 00:11:22:33:44:01; the
        // LinkedHashSet keeps pairing order for the listing and the fallback.
        val devices = names.mapIndexed { i, name ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(LinkedHashSet(devices))
        // Robolectric shares one socket among devices, so bytes for whichever device the app picks
        // land in printer.
        printer.connect(devices[0])
    }

    /** Waits for the print thread to end with a toast other than the "Connecting" one. */
    private fun finalToast(): String {
        // Polls up to 500 times, 10 ms apart (about five seconds), running posted toasts each
        // round.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val text = ShadowToast.getTextOfLatestToast()
            if (text != null && !text.startsWith("Connecting")) return text
            Thread.sleep(10)
        }
        throw AssertionError("the print thread did not finish")
    }

    @Test
    fun pairedPrintersAreListedAsJsonAndConnected() {
        // Double quotes in a name appear as single quotes in the JSON.
        pair("Office \"POS\" Printer", "Phone")
        assertEquals(
            "[{\"name\":\"Office 'POS' Printer\",\"address\":\"00:11:22:33:44:00\"},{\"name\":\"Phone\",\"address\":\"00:11:22:33:44:01\"}]",
            bridge.getPairedPrinters()
        )
        assertEquals("connected", bridge.connectPrinter("Phone", "00:11:22:33:44:01"))

        shadowOf(adapter).setEnabled(false)
        // With Bluetooth off, the list is empty rather than an error.
        assertEquals("[]", bridge.getPairedPrinters())
    }

    @Test
    fun connectPrinterAnswersWithTheSocketError() {
        pair("Printer")
        // Makes the shared socket's connect fail; connectPrinter returns the exception message as
        // its answer.
        val socket = adapter.bondedDevices.first().createRfcommSocketToServiceRecord(UUID.randomUUID())
        socket.close()
        shadowOf(socket).setConnectException(IOException("read failed, socket might closed"))
        assertEquals("read failed, socket might closed", bridge.connectPrinter("Printer", "00:11:22:33:44:00"))
    }

    @Test
    fun receiptGoesToTheFirstPrinterByNameWithRulesForItsWidth() {
        // Thermal-80 is picked by its name even though Headphones was paired first.
        pair("Headphones", "Thermal-80")
        bridge.printReceipt("Tea x2   100.00\n", "Corner Store", "0300 1234567", "Main Road", "80mm")
        assertEquals("Print Complete! \u2705", finalToast())
        assertTrue(ShadowToast.showedToast("Connecting to: Thermal-80..."))

        val sent = printer.bytes.toByteArray()
        val text = String(sent, Charsets.ISO_8859_1)
        // 80 mm paper gets 48-dash rules and 58 mm gets 32; the receipt has two rules, one of them
        // above the items.
        val rule80 = "-".repeat(48) + "\n"
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x21, 0x11), sent.copyOfRange(0, 8))
        assertTrue(text.contains("Corner Store\n") && text.contains("Main Road\n") && text.contains("0300 1234567\n"))
        assertEquals(2, text.split(rule80).size - 1)
        assertTrue(text.indexOf(rule80) < text.indexOf("Tea x2   100.00\n"))
        assertTrue(text.contains("Shukriya! Phir zaroor aayein.\n"))
        assertTrue(text.endsWith("\u001Bd\u0004\u001DVA\u0003"))
    }

    @Test
    fun receiptFallsBackToTheFirstDeviceWithNarrowRules() {
        // Neither name is picked, so the first bonded device gets the receipt.
        pair("Speaker", "Car")
        bridge.printReceipt("Tea\n", "Shop", "", "", "58mm")
        assertEquals("Print Complete! \u2705", finalToast())
        val text = String(printer.bytes.toByteArray(), Charsets.ISO_8859_1)
        assertEquals(2, text.split("-".repeat(32) + "\n").size - 1)
        assertTrue(!text.contains("-".repeat(33)))
    }

    /**
     * A 100x10 image, left half black and right half white, encoded as a PNG data URL.
     */
    private fun halfDarkPng(): String {
        val bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 10) bitmap.setPixel(x, y, if (x < 50) Color.BLACK else Color.WHITE)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Checks the fixed header, the height from two little-endian bytes, the first row's edge bytes
     * and the fixed trailer. E.g. 72 bytes is 576 dots, so the height is 72*8/10 = 57 rows; the
     * first byte is 0xFF because the left edge is black, and the row's last byte is 0 because the
     * right edge is white.
     */
    private fun assertRaster(billWidth: String, widthBytes: Int) {
        printer.bytes.reset()
        bridge.printBitmap(halfDarkPng(), billWidth)
        assertEquals("Print Complete! \u2705", finalToast())
        val sent = printer.bytes.toByteArray()
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30, 0x00, widthBytes.toByte(), 0), sent.copyOfRange(0, 11))
        val height = (sent[11].toInt() and 0xFF) + 256 * sent[12]
        assertEquals(widthBytes * 8 / 10, height)
        assertEquals(0xFF.toByte(), sent[13])
        assertEquals(0.toByte(), sent[13 + widthBytes - 1])
        // The trailer starts right after width times height bytes of image data.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 65, 0x03), sent.copyOfRange(13 + widthBytes * height, sent.size))
    }

    @Test
    fun imageIsSentAsARasterScaledToThePaper() {
        pair("Phone", "POS-58")
        assertRaster("80mm", 72)
        // The reset stops finalToast from seeing the previous Print Complete, and pairing again
        // reattaches the capture.
        ShadowToast.reset()
        pair("Phone", "POS-58")
        assertRaster("58mm", 48)
    }

    @Test
    fun imageIsNotSentWithoutAPairedPrinter() {
        pair("Speaker")
        bridge.printBitmap(halfDarkPng(), "80mm")
        // Unlike a receipt, an image does not fall back to the first device; nothing is written.
        assertEquals("Paired printer nahi mila", finalToast())
        assertEquals(0, printer.bytes.size())
    }
}

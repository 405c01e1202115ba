/*
 * Drives the app's printer channel against the simulated Sunmi printer service, whose presence,
 * state and output folder are reset before each test. A successful printImage leaves one PNG in
 * the temporary folder and log lines under the SunmiPrinter tag. When the state is anything but
 * ready, the service reports that code and the channel answers PRINT with a message for that code.
 * The last test calls PrintResultCallback directly to check how it turns each report into an error
 * message and releases its latch.
 */
package velririx

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pritevio.pritevio_mobile.Dart
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /**
     * A fresh folder for each test, so listFiles shows only what that test printed.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Runs before each test, so a test that changes the stub's static options still leaves the
     * next one with a present, ready printer writing into its own folder.
     */
    @Before fun printer() {
        SunmiPrinterService.present = true
        SunmiPrinterService.state = SunmiPrinterService.READY
        SunmiPrinterService.outputDir = folder.root
    }

    /**
     * A blank 48x20 PNG; the width is checked again on the printed file.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(48, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun statusAndPrintImage() {
        val dart = Dart.start()
        assertEquals(1, dart.call("printer", "status").value)
        val reply = dart.call("printer", "printImage", mapOf("png" to png(), "feedLines" to 15, "cut" to true), 10000)
        assertEquals(true, reply.value)
        val printed = folder.root.listFiles()!!.single()
        assertEquals(48, BitmapFactory.decodeByteArray(printed.readBytes(), 0, printed.readBytes().size).width)
        val log = ShadowLog.getLogsForTag("SunmiPrinter").map { it.msg }
        // A request for 15 feed lines is expected to show in the stub's log as a 10-line feed,
        // along with a cut.
        assertTrue(log.containsAll(listOf("fed 10 lines", "cut")))
        // Without png the call fails with ARG and prints nothing.
        assertEquals("ARG", dart.call("printer", "printImage", mapOf("feedLines" to 1)).code)
    }

    @Test fun eachStateGivesItsMessage() {
        val dart = Dart.start()
        // mapOf keeps insertion order, so NO_PRINTER is the last state set and the status check
        // after the loop reads 505; 3 has no message of its own and gets the generic one with its
        // code.
        val messages = mapOf(
            SunmiPrinterService.UPDATING to "Máy in đang cập nhật, thử lại sau ít phút",
            SunmiPrinterService.OUT_OF_PAPER to "Máy in hết giấy",
            SunmiPrinterService.TOO_HOT to "Máy in quá nóng, chờ một chút rồi in lại",
            SunmiPrinterService.COVER_OPEN to "Nắp máy in đang mở",
            SunmiPrinterService.CUTTER_JAMMED to "Dao cắt giấy của máy in bị kẹt",
            3 to "Máy in đang lỗi (mã 3)",
            SunmiPrinterService.NO_PRINTER to "Máy này không có máy in Sunmi tích hợp",
        )
        for ((state, message) in messages) {
            SunmiPrinterService.state = state
            // For a state other than READY the stub reports the code without running the queued
            // commands, so no file is written and the folder stays empty.
            val reply = dart.call("printer", "printImage", mapOf("png" to png()), 10000)
            assertEquals("PRINT" to message, reply.code to reply.message)
        }
        assertEquals(505, dart.call("printer", "status").value)
        assertTrue(folder.root.listFiles()!!.isEmpty())
    }

    @Test fun noPrinterService() {
        // Cleared before start, so the stub refuses any bind and the channel has no printer
        // service.
        SunmiPrinterService.present = false
        val dart = Dart.start()
        assertEquals(505, dart.call("printer", "status").value)
        assertEquals("Máy này không có máy in Sunmi tích hợp", dart.call("printer", "printImage", mapOf("png" to png())).message)
    }

    @Test fun printCallbackErrorPaths() {
        // Runs one report on a fresh callback, checks that it released the latch, and returns the
        // message it stored.
        fun outcome(report: PrintResultCallback.() -> Unit): String? {
            val ref = Ref.ObjectRef<String?>()
            val latch = CountDownLatch(1)
            PrintResultCallback(ref, latch).report()
            assertEquals(0L, latch.count)
            return ref.element
        }
        // Code 0 stores no message. Any other code stores the given message or, without one, a
        // generic text with the code. onRaiseException is handled the same way.
        assertNull(outcome { onPrintResult(0, "done") })
        assertEquals("Máy in báo lỗi 3", outcome { onPrintResult(3, null) })
        assertEquals("kẹt giấy", outcome { onPrintResult(3, "kẹt giấy") })
        assertEquals("Máy in báo lỗi -1", outcome { onRaiseException(-1, null) })
    }
}

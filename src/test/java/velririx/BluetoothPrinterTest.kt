/*
 * Drives the app's bt_printer channel through the Dart helper against Robolectric's shadow
 * Bluetooth stack, with two devices paired before each test. Each test makes channel calls and
 * reads what the handler wrote to its socket through the shadow's output sink. It feeds printer
 * replies into the socket's input feeder. It also checks the error codes for missing arguments, no
 * printer chosen, the adapter being off and denied permission.
 */
package velririx

import android.bluetooth.BluetoothAdapter
import com.pritevio.pritevio_mobile.Dart
import com.pritevio.pritevio_mobile.Devices
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private lateinit var adapter: BluetoothAdapter

    @Before fun pairedPrinters() {
        adapter = Devices.bluetoothAdapter()
        // The expected major values below are these device classes with only their major-class
        // bits kept: 0x0680 gives 0x0600 (1536) and 0x0404 gives 0x0400 (1024).
        Devices.pair(Triple("00:11:22:33:44:55", "XP-58", 0x0680), Triple("66:77:88:99:AA:BB", "Headset", 0x0404))
    }

    /**
     * Reads the next n bytes the handler wrote to its current socket; reading consumes the stream,
     * so the three bytes checked after paperStatus are the ones after the three already read after
     * write.
     */
    private fun sent(handler: BluetoothPrinterHandler, n: Int) = ByteArray(n).also { shadowOf(handler.socket).outputStreamSink.read(it) }

    @Test fun printOverBluetooth() {
        val dart = Dart.start()
        val handler = dart.activity.btPrinterHandler!!
        assertEquals(true, dart.call("bt_printer", "isEnabled").value)
        assertEquals(
            listOf(
                mapOf("name" to "XP-58", "address" to "00:11:22:33:44:55", "printer" to true, "major" to 1536),
                mapOf("name" to "Headset", "address" to "66:77:88:99:AA:BB", "printer" to false, "major" to 1024),
            ),
            dart.call("bt_printer", "bondedDevices").value
        )
        // Without an address, connect fails with the ARG code.
        assertEquals("ARG", dart.call("bt_printer", "connect").code)
        assertEquals(true, dart.call("bt_printer", "connect", mapOf("address" to "00:11:22:33:44:55")).value)
        assertEquals(true, dart.call("bt_printer", "write", mapOf("bytes" to byteArrayOf(0x1B, 0x40, 0x41))).value)
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x41), sent(handler, 3))
        // 0x72 is 0111 0010: bits 5 and 6 are set and bits 2 and 3 are clear, which the expected
        // map reads as paper out and not near end; the byte is queued before paperStatus asks.
        shadowOf(handler.socket).inputStreamFeeder.write(0x12 or 0x60)
        assertEquals(mapOf("status" to 0x72, "nearEnd" to false, "paperOut" to true), dart.call("bt_printer", "paperStatus").value)
        // The request paperStatus sends is ESC/POS's DLE EOT 4, the paper-sensor status query.
        assertArrayEquals(byteArrayOf(0x10, 0x04, 0x04), sent(handler, 3))
        assertEquals(true, dart.call("bt_printer", "disconnect").value)
        // Disconnect leaves the handler with no socket at all, not a closed one.
        assertEquals(null, handler.socket)
    }

    @Test fun reconnectSwitchAndNoPrinterChosen() {
        val dart = Dart.start()
        val handler = dart.activity.btPrinterHandler!!
        // With nothing connected and no address in the call, write fails with the PRINTER code and
        // a no-printer-chosen message.
        assertEquals("PRINTER" to "Chưa chọn máy in", dart.call("bt_printer", "write", mapOf("bytes" to byteArrayOf(1))).let { it.code to it.message })
        dart.call("bt_printer", "connect", mapOf("address" to "00:11:22:33:44:55"))
        val first = handler.socket
        dart.call("bt_printer", "connect", mapOf("address" to "00:11:22:33:44:55"))
        // Connecting again to the address already connected keeps the same socket.
        assertSame(first, handler.socket)
        // An address in write that differs from the connected one switches printers: the old
        // socket ends up closed, a new one is opened and the bytes go there.
        assertEquals(true, dart.call("bt_printer", "write", mapOf("bytes" to byteArrayOf(7), "address" to "66:77:88:99:AA:BB")).value)
        assertNotSame(first, handler.socket)
        assertEquals(false, first!!.isConnected)
        assertEquals("66:77:88:99:AA:BB", handler.connectedAddress)
        assertArrayEquals(byteArrayOf(7), sent(handler, 1))
    }

    @Test fun adapterOffAndNoPermission() {
        val dart = Dart.start()
        // With the adapter off, isEnabled answers false and listing bonded devices fails with a
        // Bluetooth-off message.
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, dart.call("bt_printer", "isEnabled").value)
        assertEquals("Bluetooth đang tắt", dart.call("bt_printer", "bondedDevices").message)
        shadowOf(adapter).setEnabled(true)
        // Each bonded device's shadow now throws SecurityException, which the channel reports with
        // the PERMISSION code.
        adapter.bondedDevices.forEach { shadowOf(it).setShouldThrowSecurityExceptions(true) }
        assertEquals("PERMISSION", dart.call("bt_printer", "bondedDevices").code)
    }
}

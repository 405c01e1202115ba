/*
 * Drives the Chainway R3 USB desk reader. Devices.plugUsbReader attaches a fake USB device before
 * the activity starts, so getDeviceType reports CHAINWAY_R3_USB. Tests call the rfid channel
 * through Dart and check replies, events and the static RFIDWithUHFUSB state. Others call
 * UsbDeviceLocator and ChainwayRfidReader directly, covering the match rule, the duplicate filter
 * behind handleTag and its lastRead map, and the permission flow in which a broadcast answer
 * completes connectReader. tearDown destroys the activity and clears the simulated tags.
 */
package app.scanner

import android.content.Intent
import android.hardware.usb.UsbManager
import com.pritevio.pritevio_mobile.Dart
import com.pritevio.pritevio_mobile.Devices
import com.rscja.deviceapi.RFIDWithUHFUSB
import com.rscja.deviceapi.entity.UHFTAGInfo
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sim.SimulatedField
import usb.UsbDeviceLocator

/** The Chainway R3 USB desk reader (issue 6), driven through MainActivity's RFID channel. */
@RunWith(RobolectricTestRunner::class)
class ChainwayR3UsbTest {
    private lateinit var dart: Dart
    /**
     * Looked up on each use from the Robolectric application; its shadow holds the fake devices
     * and their permission state.
     */
    private val usb get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)


    @Before
    fun setUp() {
        Devices.twoTagsInField()
    }

    @After
    fun tearDown() {
        if (::dart.isInitialized) dart.destroy()
        SimulatedField.tags.clear()
    }

    private fun startConnected() {
        Devices.plugUsbReader(false)
        dart = Dart.start()
        dart.listen()
        assertEquals("success", dart.rfid("connectReader").kind)
    }

    @Test
    fun r3ReaderServesTheRfidChannel() {
        Devices.plugUsbReader(false)
        dart = Dart.start()
        dart.listen()
        // The reader is listed with its product name and its USB device path as address.
        val reader = mapOf("name" to "UHF Reader", "address" to "/dev/bus/usb/001/002")
        assertEquals("CHAINWAY_R3_USB", dart.rfid("getDeviceType").value)
        assertEquals(true, dart.rfid("initializeReader").value)
        assertEquals(listOf(reader), dart.rfid("getAvailableReaders").value)
        // Before connecting, inventory fails with NOT_CONNECTED, while beepConnected answers false
        // rather than an error.
        assertEquals("NOT_CONNECTED", dart.rfid("startInventory").code)
        assertEquals(false, dart.rfid("beepConnected").value)

        assertEquals(reader, dart.rfid("connectReader").value)
        // Connecting sets the module to 12.
        assertEquals(12, RFIDWithUHFUSB.power)
        assertEquals(20.0, dart.rfid("setPowerDbm", mapOf("dbm" to 20.0)).value)
        assertEquals(true, dart.rfid("setPowerLevel", mapOf("power" to 135)).value)
        // Level 135 gives 17.0 dBm here too.
        assertEquals(17.0, (dart.rfid("getReaderCapabilities").value as Map<*, *>)["currentPowerDbm"])
        assertEquals("REGION_UNSUPPORTED", dart.rfid("setRegion", mapOf("region" to "EU")).code)
        assertEquals(true, dart.rfid("setSession", mapOf("session" to 1)).value)
        assertEquals(true, dart.rfid("configureHandheldTrigger").value)
        val write = dart.rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "ABCD")).value as Map<*, *>
        // Writing is refused inside a success reply carrying errorCode NOT_SUPPORTED, not as a
        // channel error.
        assertEquals("NOT_SUPPORTED", write["errorCode"])
        // Battery answers in the reply itself, level 100 and charging, not as an event.
        assertEquals(mapOf("level" to 100, "charging" to true), dart.rfid("getBatteryStatus").value)

        assertEquals(true, dart.rfid("readSingleTag").value)
        assertTrue(dart.waitFor { dart.tagIds() == listOf("E2000001") })
        assertEquals(true, dart.rfid("startInventory").value)
        assertTrue(dart.waitFor { dart.tagIds().containsAll(listOf("E2000001", "E2000002")) && dart.tagIds().size >= 3 })
        assertEquals(true, dart.rfid("stopInventory").value)
        assertEquals(true, dart.rfid("beepConnected").value)
        assertEquals(true, dart.rfid("disconnectReader").value)
        dart.waitFor { dart.events("status").size == 2 }
        // Connecting and disconnecting each send one status event, in that order.
        assertEquals(listOf("connected", "disconnected"), dart.events("status").map { it["status"] })
        assertEquals(1, dart.events("inventoryStarted").size)
        assertEquals(1, dart.events("inventoryStopped").size)
    }

    @Test
    fun usbMatchRule() {
        fun match(vendor: Int, product: Int, name: String) =
            UsbDeviceLocator.isRfidReader(Devices.usbDevice(vendor, product, name))
        // Vendor 8263 with product 769 matches whatever the name; otherwise the name must contain
        // "Reader" with that case, so "uhf reader" fails.
        assertTrue(match(8263, 769, "Serial"))
        assertTrue(match(1, 2, "UHF Reader"))
        assertFalse(match(8263, 770, "Serial"))
        assertFalse(match(1, 2, "uhf reader"))

        val context = RuntimeEnvironment.getApplication()
        shadowOf(usb).addOrUpdateUsbDevice(Devices.usbDevice(1, 2, "Keyboard"), true)
        // A Keyboard matches neither rule, so findReader gives null until a matching device is
        // added.
        assertNull(UsbDeviceLocator.findReader(context))
        val reader = Devices.usbDevice(8263, 769, "Serial")
        shadowOf(usb).addOrUpdateUsbDevice(reader, true)
        assertEquals(reader, UsbDeviceLocator.findReader(context))
    }

    @Test
    fun sameEpcWithin400msIsReportedOnce() {
        startConnected()
        val handler = dart.activity.rfidHandler as ChainwayRfidReader
        // The repeat of E2000001 inside the window is dropped; rssi -50.7 is reported as -50,
        // losing the fraction.
        handler.handleTag(UHFTAGInfo("E2000001", "-50.7", "1", 1))
        handler.handleTag(UHFTAGInfo("E2000001", "-50.7", "1", 1))
        handler.handleTag(UHFTAGInfo("E2000002", "-60", "1", 1))
        dart.waitFor(200) { false }
        assertEquals(listOf("E2000001", "E2000002"), dart.tagIds())
        assertEquals(-50, (dart.events("tagRead")[0]["data"] as Map<*, *>)["rssi"])

        // Moving E2000001's last read 400 ms back lets the next read through: a read 400 ms old no
        // longer counts as a repeat.
        handler.lastRead["E2000001"] = System.currentTimeMillis() - 400
        handler.handleTag(UHFTAGInfo("E2000001", "-50", "1", 1))
        dart.waitFor(200) { false }
        assertEquals(listOf("E2000001", "E2000002", "E2000001"), dart.tagIds())
    }

    @Test
    fun powerIsClampedTo5To30Dbm() {
        Devices.plugUsbReader(false)
        dart = Dart.start()
        // Without a connection setPowerDbm fails with SET_POWER_ERROR.
        assertEquals("SET_POWER_ERROR", dart.rfid("setPowerDbm", mapOf("dbm" to 20.0)).code)
        assertEquals("success", dart.rfid("connectReader").kind)
        // Requests are clamped to 5 to 30 dBm, and levels clamp to the same ends: 999 gives 30 and
        // -10 gives 5.
        assertEquals(30.0, dart.rfid("setPowerDbm", mapOf("dbm" to 40.0)).value)
        assertEquals(5.0, dart.rfid("setPowerDbm", mapOf("dbm" to 2.0)).value)
        dart.rfid("setPowerLevel", mapOf("power" to 999))
        assertEquals(30, RFIDWithUHFUSB.power)
        dart.rfid("setPowerLevel", mapOf("power" to -10))
        assertEquals(5, RFIDWithUHFUSB.power)
    }

    @Test
    fun connectAsksForUsbPermission() {
        val device = Devices.usbDevice()
        // Added without permission, so connectReader has to ask for it.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        dart = Dart.start()
        var reply: String? = null
        val result = object : MethodChannel.Result {
            override fun success(value: Any?) { reply = "connected" }
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() {}
        }
        // Stands in for the system's answer, with the action and extras UsbPermissionReceiver
        // reads.
        fun answer(granted: Boolean) = dart.activity.sendBroadcast(
            Intent("com.pritevio.pritevio_mobile.USB_PERMISSION").setPackage(dart.activity.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        )

        dart.activity.rfidHandler.connectReader(result)
        dart.waitFor(300) { false }
        // No reply while permission is pending: after 300 ms reply is still null.
        assertNull(reply)
        answer(false)
        assertTrue(dart.waitFor { reply != null })
        // A refusal ends the call with USB_PERMISSION_DENIED.
        assertEquals("USB_PERMISSION_DENIED", reply)

        reply = null
        dart.activity.rfidHandler.connectReader(result)
        dart.waitFor(300) { false }
        // Permission is granted in the shadow before the answer is sent, so opening the device
        // then succeeds.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        answer(true)
        assertTrue(dart.waitFor { reply != null })
        assertEquals("connected", reply)
    }
}

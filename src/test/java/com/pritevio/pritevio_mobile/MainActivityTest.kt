/*
 * Checks MainActivity's wiring through the Dart helper. The tests cover which channels and
 * receivers a start registers, what the rfid methods answer, how listening hands the event sink to
 * the current RFID handler, and how USB attach and detach reach Flutter and swap the handler.
 * Further tests cover which hardware keys toggle the trigger, what destroy releases, and the order
 * in which RfidHandlerFactory picks a reader type. Each test starts its own activity, and any
 * Build or USB state a test needs is set before Dart.start.
 */
package com.pritevio.pritevio_mobile

import android.content.Context
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import app.rfid.ReaderType
import app.rfid.RfidHandlerFactory
import app.rfid2.ZebraRfidHandler
import app.scanner.ChainwayRfidReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startPicksTheHandlerAndRegistersEveryChannel() {
        val dart = Dart.start()
        for (channel in listOf("rfid/methods", "printer", "bt_printer", "customer_display", "screen")) {
            assertNotNull(channel, dart.messenger.methodHandler(Dart.channelName(channel)))
        }
        assertNotNull(dart.messenger.streamHandler(Dart.channelName("rfid/events")))
        // With Build and USB left at their defaults, the handler picked answers with the Zebra
        // RFD8500 type.
        assertEquals("ZEBRA_RFD8500", dart.call("rfid/methods", "getDeviceType").value)
        // debug build: the diagnostics receiver; always: the USB receiver
        assertNotNull(dart.activity.diagReceiver)
        assertNotNull(dart.activity.usbReceiver)
    }

    @Test
    fun environmentUsbAndUnknownMethod() {
        // Manufacturer and model are set before the start, and getReaderEnvironment reports them
        // together with the USB attach state.
        ShadowBuild.setManufacturer("Zebra")
        ShadowBuild.setModel("TC21")
        val dart = Dart.start()
        assertEquals(
            mapOf("manufacturer" to "Zebra", "model" to "TC21", "usbReaderAttached" to false),
            dart.call("rfid/methods", "getReaderEnvironment").value
        )
        assertEquals(false, dart.call("rfid/methods", "isUsbReaderAttached").value)
        // Plugging without a broadcast is enough to turn the answer to true, so
        // isUsbReaderAttached reads the USB manager's device list when it is called, not a
        // received event.
        Devices.plugUsbReader(false)
        assertEquals(true, dart.call("rfid/methods", "isUsbReaderAttached").value)
        // An unknown method name gets notImplemented, not an error.
        assertEquals("notImplemented", dart.call("rfid/methods", "noSuchMethod").kind)
    }

    @Test
    fun listenAttachesTheSinkToTheHandlerAndCancelDetachesIt() {
        val dart = Dart.start()
        dart.listen()
        assertNotNull(dart.activity.rfidHandler.eventSink)
        // The activity keeps the same sink that it gave the handler, which lets a later handler
        // receive it.
        assertSame(dart.activity.rfidEventSink, dart.activity.rfidHandler.eventSink)
        dart.cancel()
        assertNull(dart.activity.rfidHandler.eventSink)
        assertNull(dart.activity.rfidEventSink)
    }

    @Test
    fun usbPlugIsSentToFlutterAndInitializeReaderSwapsTheHandler() {
        val dart = Dart.start()
        dart.listen()
        val zebra = dart.activity.rfidHandler
        Devices.plugUsbReader(true, dart.activity)
        // The attach broadcast is delivered through the main looper, so the test polls until a
        // usbReaderAttached status event arrives.
        assertTrue(dart.waitFor { dart.events.any { (it as Map<*, *>)["status"] == "usbReaderAttached" } })
        dart.call("rfid/methods", "initializeReader")
        val usb = dart.activity.rfidHandler
        // After the swap, the sink moves to the new handler and the old Zebra handler's sink is
        // null, so only the current handler holds it.
        assertTrue(usb is ChainwayRfidReader)
        assertSame(dart.activity.rfidEventSink, usb.eventSink)
        assertNull(zebra.eventSink)
        // the same type keeps the handler
        dart.call("rfid/methods", "initializeReader")
        assertSame(usb, dart.activity.rfidHandler)
        // a pull is sent too; a new intent carries an attach
        Devices.pullUsbReader(dart.activity)
        assertTrue(dart.waitFor { dart.events.any { (it as Map<*, *>)["status"] == "usbReaderDetached" } })
        // Clearing the events lets the next wait see only the attach that the new intent carries,
        // not the earlier one.
        dart.events.clear()
        Devices.usbNewIntent(dart)
        assertTrue(dart.waitFor { dart.events.any { (it as Map<*, *>)["status"] == "usbReaderAttached" } })
    }

    @Test
    fun triggerKeysToggleInventoryAndKeyUpIsConsumed() {
        val dart = Dart.start()
        // For each of the five codes, a key down toggles the trigger on, the key up is consumed
        // without toggling, and the next key down toggles it off; a key outside the list is not
        // consumed.
        for (code in listOf(280, 293, 137, 138, 139)) {
            assertTrue(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
            assertTrue(dart.activity.triggerToggled)
            assertTrue(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)))
            assertTrue(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
            assertFalse(dart.activity.triggerToggled)
        }
        assertFalse(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }

    @Test
    fun destroyReleasesReceiversAndASecondStartWorks() {
        val dart = Dart.start()
        // After pause, stop, destroy and a drained looper, the activity has cleared its receivers
        // and printer handlers and left no receiver registered on the application.
        dart.destroy()
        assertNull(dart.activity.usbReceiver)
        assertNull(dart.activity.diagReceiver)
        assertNull(dart.activity.btPrinterHandler)
        assertNull(dart.activity.printerHandler)
        assertTrue(shadowOf(dart.activity.application).registeredReceivers.isEmpty())
        // A fresh start after destroy still answers with the Zebra type, so the first activity
        // leaves nothing that blocks a second one.
        assertEquals("ZEBRA_RFD8500", Dart.start().call("rfid/methods", "getDeviceType").value)
    }

    @Test
    fun deviceDetectionOrder() {
        // detectDeviceType is called without starting the activity; each step changes one Build
        // field while the earlier ones stay set.
        assertEquals(ReaderType.ZEBRA_RFD8500, RfidHandlerFactory.detectDeviceType(context))
        ShadowBuild.setBrand("Chainway")
        // Brand Chainway alone is enough for CHAINWAY_C72; the next two steps reach the same type
        // through model C72E and through manufacturer CHAINWAY in capitals.
        assertEquals(ReaderType.CHAINWAY_C72, RfidHandlerFactory.detectDeviceType(context))
        ShadowBuild.setBrand("Zebra")
        ShadowBuild.setModel("C72E")
        assertEquals(ReaderType.CHAINWAY_C72, RfidHandlerFactory.detectDeviceType(context))
        ShadowBuild.setModel("TC21")
        ShadowBuild.setManufacturer("CHAINWAY")
        assertEquals(ReaderType.CHAINWAY_C72, RfidHandlerFactory.detectDeviceType(context))
        // a USB reader wins over the manufacturer
        Devices.plugUsbReader(false, device = Devices.usbDevice(vendor = 1, product = 2, name = "UHF Reader R3"))
        // The vendor and product ids differ from usbDevice's defaults and the name ends in R3,
        // which still yields CHAINWAY_R3_USB over the manufacturer.
        assertEquals(ReaderType.CHAINWAY_R3_USB, RfidHandlerFactory.detectDeviceType(context))
    }
}

/*
 * Drives the Chainway C72 built-in reader and scanner under Robolectric. setUp sets the build
 * manufacturer to Chainway, which alone makes getDeviceType report CHAINWAY_C72, and fills the
 * simulated field. Each test then calls the rfid channel through Dart and checks replies, events
 * and the static state of the RFIDWithUHFUART and BarcodeDecoder fakes. Trigger input arrives two
 * ways, as broadcast intents sent by trigger and as key callbacks from RFIDWithUHFUART, and both
 * toggle inventory. tearDown destroys the activity and empties the field, so tests don't share
 * tags.
 */
package app.scanner

import android.content.Intent
import android.os.BatteryManager
import com.pritevio.pritevio_mobile.Dart
import com.pritevio.pritevio_mobile.Devices
import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.RFIDWithUHFUART
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import sim.SimulatedField

/** The Chainway C72 built-in reader and barcode scanner (issue 5), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ChainwayC72Test {
    private lateinit var dart: Dart

    /**
     * Sends a bare intent with the given action through the activity, the same way the device's
     * key broadcasts arrive.
     */
    private fun trigger(action: String) = dart.activity.sendBroadcast(Intent(action))

    @Before
    fun setUp() {
        // Set before Dart.start, since the device type is picked when the activity starts.
        ShadowBuild.setManufacturer("Chainway")
        Devices.twoTagsInField()
    }

    @After
    fun tearDown() {
        if (::dart.isInitialized) dart.destroy()
        SimulatedField.tags.clear()
    }

    private fun startConnected() {
        dart = Dart.start().connected()
    }

    @Test
    fun c72ServesTheReaderMethods() {
        dart = Dart.start()
        dart.listen()
        val reader = mapOf("name" to "Chainway C72 Internal", "address" to "INTERNAL")
        assertEquals("CHAINWAY_C72", dart.rfid("getDeviceType").value)
        assertEquals(emptyList<Any>(), dart.rfid("getAvailableReaders").value)
        // Connecting before initializeReader fails with NOT_INITIALIZED, and capabilities need a
        // connection (NO_READER).
        assertEquals("NOT_INITIALIZED", dart.rfid("connectReader").code)
        assertEquals(true, dart.rfid("initializeReader").value)
        // The built-in reader is listed under the fixed address INTERNAL.
        assertEquals(listOf(reader), dart.rfid("getAvailableReaders").value)
        assertEquals("NO_READER", dart.rfid("getReaderCapabilities").code)

        assertEquals(reader, dart.rfid("connectReader").value)
        // Connecting sets the module to 30 dBm.
        assertEquals(30, RFIDWithUHFUART.power)
        // dBm requests go to whole dBm: 20.4 becomes 20.0.
        assertEquals(20.0, dart.rfid("setPowerDbm", mapOf("dbm" to 20.4)).value)
        assertEquals(true, dart.rfid("setPowerLevel", mapOf("power" to 135)).value)
        val caps = dart.rfid("getReaderCapabilities").value as Map<*, *>
        // Level 135 gives 17 dBm on the module, so 17.0 is reported; the range is 5.0 to 30.0.
        assertEquals(listOf(5.0, 30.0, 17.0), listOf(caps["minPowerDbm"], caps["maxPowerDbm"], caps["currentPowerDbm"]))
        // This reader accepts no region change.
        assertEquals("REGION_UNSUPPORTED", dart.rfid("setRegion", mapOf("region" to "EU")).code)
        assertEquals(true, dart.rfid("setSession", mapOf("session" to 2)).value)
        assertEquals(2, RFIDWithUHFUART.session)
        assertEquals(true, dart.rfid("configureHandheldTrigger").value)
        assertEquals(true, dart.rfid("ensureRfidTriggerMode").value)

        // Battery comes from Android's BatteryManager, not the reader: capacity 64 with status
        // charging gives level 64 and charging true.
        val battery = shadowOf(dart.activity.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals(true, dart.rfid("getBatteryStatus").value)
        assertTrue(dart.waitFor { dart.events("battery").isNotEmpty() })
        assertEquals(mapOf("level" to 64, "charging" to true), dart.events("battery")[0]["data"])

        assertEquals(true, dart.rfid("disconnectReader").value)
        // After disconnecting, inventory calls fail with NO_READER.
        assertEquals("NO_READER", dart.rfid("startInventory").code)
    }

    @Test
    fun inventorySingleReadAndWrite() {
        startConnected()
        assertEquals(true, dart.rfid("startInventory").value)
        assertTrue(dart.waitFor { dart.tagIds().containsAll(listOf("E2000001", "E2000002")) && dart.tagIds().size >= 3 })
        assertEquals(true, dart.rfid("stopInventory").value)
        // rssi arrives as an integer, -61 for the second read.
        assertEquals(-61, (dart.events("tagRead")[1]["data"] as Map<*, *>)["rssi"])
        assertTrue(dart.waitFor { dart.events("inventoryStopped").isNotEmpty() })
        assertEquals(1, dart.events("inventoryStarted").size)

        // Waits out 200 ms so late events from the finished inventory land before the clear.
        dart.waitFor(200) { false }
        dart.events.clear()
        assertEquals(true, dart.rfid("readSingleTag").value)
        assertTrue(dart.waitFor { dart.tagIds().isNotEmpty() })
        // A single read reports only the first tag, E2000001.
        assertEquals(listOf("E2000001"), dart.tagIds())

        val write = dart.rfid("writeTag", mapOf("tagId" to "E2000002", "data" to "AB"))
        assertEquals(mapOf("success" to true, "tagId" to "E2000002", "data" to "AB"), write.value)
        // "AB" lands in USER as 4142, the hex of its bytes.
        assertEquals("4142", SimulatedField.find("E2000002")!!.banks["USER"])
        // An absent tag gives WRITE_FAILED; missing data gives INVALID_ARGS.
        assertEquals("WRITE_FAILED", dart.rfid("writeTag", mapOf("tagId" to "E2000009", "data" to "AB")).code)
        assertEquals("INVALID_ARGS", dart.rfid("writeTag", mapOf("tagId" to "E2000002")).code)
    }

    @Test
    fun barcodeScanGivesABarcodeEvent() {
        startConnected()
        assertEquals(true, dart.rfid("prepareBarcodeScanner").value)
        assertEquals(true, dart.rfid("startBarcodeScan").value)
        assertTrue(BarcodeDecoder.present("8931234567890"))
        assertTrue(dart.waitFor { dart.events("barcode").isNotEmpty() })
        assertEquals("8931234567890", dart.events("barcode")[0]["data"])

        assertEquals(true, dart.rfid("startBarcodeScan").value)
        assertEquals(true, dart.rfid("stopBarcodeScan").value)
        assertFalse(BarcodeDecoder.present("1"))

        assertEquals(true, dart.rfid("startBarcodeScan").value)
        dart.idle(25000)
        assertFalse(BarcodeDecoder.present("2"))
        assertEquals(1, dart.events("barcode").size)
    }

    @Test
    fun triggerBroadcastsAndKeyCallbackToggleInventory() {
        startConnected()
        trigger("com.rscja.android.intent.KEY_DOWN")
        assertTrue(dart.waitFor { dart.tagIds().size >= 2 })
        // Each action toggles inventory and KEY_UP is ignored: KEY_DOWN starts, the first FUN_KEY
        // stops, the second FUN_KEY starts and the scanner-service broadcast stops.
        trigger("com.rscja.android.intent.KEY_UP")
        trigger("android.rfid.FUN_KEY")
        assertTrue(dart.waitFor { dart.events("inventoryStopped").size == 1 })
        trigger("android.intent.action.FUN_KEY")
        trigger("com.android.server.scannerservice.broadcast")
        assertTrue(dart.waitFor { dart.events("inventoryStopped").size == 2 })

        // Key callbacks toggle too, on keyDown only: this press makes the third start and the next
        // keyDown the third stop.
        RFIDWithUHFUART.keyDown(293)
        RFIDWithUHFUART.keyUp(293)
        assertTrue(dart.waitFor { dart.events("inventoryStarted").size == 3 })
        RFIDWithUHFUART.keyDown(293)
        assertTrue(dart.waitFor { dart.events("inventoryStopped").size == 3 })
        dart.idle(100)
        // No fourth start after 100 ms, so keyUp brought no toggle.
        assertEquals(3, dart.events("inventoryStarted").size)
    }

    @Test
    fun powerMapping() {
        startConnected()
        // Levels map onto 5 to 30 dBm: 0 gives 5, 135 gives 17, 270 gives 30, and out-of-range
        // levels clamp to the ends.
        for ((level, dbm) in listOf(0 to 5, 135 to 17, 270 to 30, -10 to 5, 999 to 30)) {
            dart.rfid("setPowerLevel", mapOf("power" to level))
            assertEquals(dbm, RFIDWithUHFUART.power)
        }
        // dBm requests round to whole dBm and clamp to 5 to 30: 27.6 gives 28.0, 3.9 gives 5.0 and
        // 100 gives 30.0.
        for ((asked, set) in listOf(27.6 to 28.0, 3.9 to 5.0, 100.0 to 30.0)) {
            assertEquals(set, dart.rfid("setPowerDbm", mapOf("dbm" to asked)).value)
        }
        // A missing dbm or power argument gives INVALID_POWER.
        assertEquals("INVALID_POWER", dart.rfid("setPowerDbm").code)
        assertEquals("INVALID_POWER", dart.rfid("setPowerLevel").code)
    }

    @Test
    fun sessionRange() {
        dart = Dart.start()
        // Session is checked before the reader: out of range or missing gives INVALID_SESSION even
        // with no reader, while a valid one then gives NO_READER.
        assertEquals("INVALID_SESSION", dart.rfid("setSession", mapOf("session" to 4)).code)
        assertEquals("INVALID_SESSION", dart.rfid("setSession", mapOf("session" to -1)).code)
        assertEquals("INVALID_SESSION", dart.rfid("setSession").code)
        assertEquals("NO_READER", dart.rfid("setSession", mapOf("session" to 3)).code)
        assertEquals(true, dart.rfid("initializeReader").value)
        assertEquals("success", dart.rfid("connectReader").kind)
        assertEquals(true, dart.rfid("setSession", mapOf("session" to 0)).value)
        assertEquals(0, RFIDWithUHFUART.session)
        assertEquals(true, dart.rfid("setSession", mapOf("session" to 3)).value)
        assertEquals(3, RFIDWithUHFUART.session)
    }

    @Test
    fun memoryBankChoice() {
        startConnected()
        val tag = SimulatedField.find("E2000001")!!
        // Bank names match whatever their case; each bank is removed first, so the assertion sees
        // only this write, and the one byte of "Z", 5A, is padded to the word 5A00.
        for ((bank, name) in listOf("TID" to "TID", "User" to "USER", "RESERVED" to "USER")) {
            tag.banks.remove(name)
            assertEquals("success", dart.rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "Z", "memoryBank" to bank)).kind)
            assertEquals(bank, "5A00", tag.banks[name])
        }
        // the EPC bank keeps its CRC and PC words: the data goes to the EPC's first word
        assertEquals("success", dart.rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "Z", "memoryBank" to "epc")).kind)
        // The two leading words 0000 and 1000 stay and 5A00 takes the first EPC word.
        assertEquals("000010005A000001", tag.banks["EPC"])
        tag.banks.remove("USER")
        // With no memoryBank the write goes to USER.
        dart.rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "Z"))
        assertEquals("5A00", tag.banks["USER"])
    }

    @Test
    fun triggerWhileBarcodeScanRestartsTheScan() {
        startConnected()
        assertEquals(true, dart.rfid("startBarcodeScan").value)
        assertTrue(BarcodeDecoder.present("111"))
        assertTrue(dart.waitFor { dart.events("barcode").size == 1 })

        assertEquals(true, dart.rfid("startBarcodeScan").value)
        dart.events.clear()
        // While the scan is armed, neither the KEY_DOWN broadcast nor key 293 starts inventory;
        // the scan stays armed and takes the barcode 222.
        trigger("com.rscja.android.intent.KEY_DOWN")
        RFIDWithUHFUART.keyDown(293)
        dart.idle(200)
        assertEquals(0, dart.events("inventoryStarted").size)
        assertTrue(BarcodeDecoder.present("222"))
        assertTrue(dart.waitFor { dart.events("barcode").size == 1 })

        // Once that barcode is read the scan is over, so KEY_DOWN starts inventory again.
        trigger("com.rscja.android.intent.KEY_DOWN")
        assertTrue(dart.waitFor { dart.events("inventoryStarted").size == 1 })
    }
}

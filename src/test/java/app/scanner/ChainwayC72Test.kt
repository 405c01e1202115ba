package app.scanner

import android.content.Intent
import android.os.BatteryManager
import com.pritevio.pritevio_mobile.Dart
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

    private fun rfid(method: String, args: Any? = null) = dart.call("rfid/methods", method, args)
    private fun events(type: String) = dart.events.map { it as Map<*, *> }.filter { it["type"] == type }
    private fun tagIds() = events("tagRead").map { (it["data"] as Map<*, *>)["tagId"] }
    private fun trigger(action: String) = dart.activity.sendBroadcast(Intent(action))

    @Before
    fun setUp() {
        ShadowBuild.setManufacturer("Chainway")
        SimulatedField.tags.clear()
        SimulatedField.tags.add(SimulatedField.Tag("E2000001", -45))
        SimulatedField.tags.add(SimulatedField.Tag("E2000002", -61))
    }

    @After
    fun tearDown() {
        if (::dart.isInitialized) dart.destroy()
        SimulatedField.tags.clear()
    }

    private fun startConnected() {
        dart = Dart.start()
        dart.listen()
        assertEquals(true, rfid("initializeReader").value)
        assertEquals("success", rfid("connectReader").kind)
    }

    @Test
    fun c72ServesTheReaderMethods() {
        dart = Dart.start()
        dart.listen()
        val reader = mapOf("name" to "Chainway C72 Internal", "address" to "INTERNAL")
        assertEquals("CHAINWAY_C72", rfid("getDeviceType").value)
        assertEquals(emptyList<Any>(), rfid("getAvailableReaders").value)
        assertEquals("NOT_INITIALIZED", rfid("connectReader").code)
        assertEquals(true, rfid("initializeReader").value)
        assertEquals(listOf(reader), rfid("getAvailableReaders").value)
        assertEquals("NO_READER", rfid("getReaderCapabilities").code)

        assertEquals(reader, rfid("connectReader").value)
        assertEquals(30, RFIDWithUHFUART.power)
        assertEquals(20.0, rfid("setPowerDbm", mapOf("dbm" to 20.4)).value)
        assertEquals(true, rfid("setPowerLevel", mapOf("power" to 135)).value)
        val caps = rfid("getReaderCapabilities").value as Map<*, *>
        assertEquals(listOf(5.0, 30.0, 17.0), listOf(caps["minPowerDbm"], caps["maxPowerDbm"], caps["currentPowerDbm"]))
        assertEquals("REGION_UNSUPPORTED", rfid("setRegion", mapOf("region" to "EU")).code)
        assertEquals(true, rfid("setSession", mapOf("session" to 2)).value)
        assertEquals(2, RFIDWithUHFUART.session)
        assertEquals(true, rfid("configureHandheldTrigger").value)
        assertEquals(true, rfid("ensureRfidTriggerMode").value)

        val battery = shadowOf(dart.activity.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals(true, rfid("getBatteryStatus").value)
        assertTrue(dart.waitFor { events("battery").isNotEmpty() })
        assertEquals(mapOf("level" to 64, "charging" to true), events("battery")[0]["data"])

        assertEquals(true, rfid("disconnectReader").value)
        assertEquals("NO_READER", rfid("startInventory").code)
    }

    @Test
    fun inventorySingleReadAndWrite() {
        startConnected()
        assertEquals(true, rfid("startInventory").value)
        assertTrue(dart.waitFor { tagIds().containsAll(listOf("E2000001", "E2000002")) && tagIds().size >= 3 })
        assertEquals(true, rfid("stopInventory").value)
        assertEquals(-61, (events("tagRead")[1]["data"] as Map<*, *>)["rssi"])
        assertTrue(dart.waitFor { events("inventoryStopped").isNotEmpty() })
        assertEquals(1, events("inventoryStarted").size)

        dart.waitFor(200) { false }
        dart.events.clear()
        assertEquals(true, rfid("readSingleTag").value)
        assertTrue(dart.waitFor { tagIds().isNotEmpty() })
        assertEquals(listOf("E2000001"), tagIds())

        val write = rfid("writeTag", mapOf("tagId" to "E2000002", "data" to "AB"))
        assertEquals(mapOf("success" to true, "tagId" to "E2000002", "data" to "AB"), write.value)
        assertEquals("4142", SimulatedField.find("E2000002")!!.banks["USER"])
        assertEquals("WRITE_FAILED", rfid("writeTag", mapOf("tagId" to "E2000009", "data" to "AB")).code)
        assertEquals("INVALID_ARGS", rfid("writeTag", mapOf("tagId" to "E2000002")).code)
    }

    @Test
    fun barcodeScanGivesABarcodeEvent() {
        startConnected()
        assertEquals(true, rfid("prepareBarcodeScanner").value)
        assertEquals(true, rfid("startBarcodeScan").value)
        assertTrue(BarcodeDecoder.present("8931234567890"))
        assertTrue(dart.waitFor { events("barcode").isNotEmpty() })
        assertEquals("8931234567890", events("barcode")[0]["data"])

        assertEquals(true, rfid("startBarcodeScan").value)
        assertEquals(true, rfid("stopBarcodeScan").value)
        assertFalse(BarcodeDecoder.present("1"))

        assertEquals(true, rfid("startBarcodeScan").value)
        dart.idle(25000)
        assertFalse(BarcodeDecoder.present("2"))
        assertEquals(1, events("barcode").size)
    }

    @Test
    fun triggerBroadcastsAndKeyCallbackToggleInventory() {
        startConnected()
        trigger("com.rscja.android.intent.KEY_DOWN")
        assertTrue(dart.waitFor { tagIds().size >= 2 })
        trigger("com.rscja.android.intent.KEY_UP")
        trigger("android.rfid.FUN_KEY")
        assertTrue(dart.waitFor { events("inventoryStopped").size == 1 })
        trigger("android.intent.action.FUN_KEY")
        trigger("com.android.server.scannerservice.broadcast")
        assertTrue(dart.waitFor { events("inventoryStopped").size == 2 })

        RFIDWithUHFUART.keyDown(293)
        RFIDWithUHFUART.keyUp(293)
        assertTrue(dart.waitFor { events("inventoryStarted").size == 3 })
        RFIDWithUHFUART.keyDown(293)
        assertTrue(dart.waitFor { events("inventoryStopped").size == 3 })
        dart.idle(100)
        assertEquals(3, events("inventoryStarted").size)
    }

    @Test
    fun powerMapping() {
        startConnected()
        for ((level, dbm) in listOf(0 to 5, 135 to 17, 270 to 30, -10 to 5, 999 to 30)) {
            rfid("setPowerLevel", mapOf("power" to level))
            assertEquals(dbm, RFIDWithUHFUART.power)
        }
        for ((asked, set) in listOf(27.6 to 28.0, 3.9 to 5.0, 100.0 to 30.0)) {
            assertEquals(set, rfid("setPowerDbm", mapOf("dbm" to asked)).value)
        }
        assertEquals("INVALID_POWER", rfid("setPowerDbm").code)
        assertEquals("INVALID_POWER", rfid("setPowerLevel").code)
    }

    @Test
    fun sessionRange() {
        dart = Dart.start()
        assertEquals("INVALID_SESSION", rfid("setSession", mapOf("session" to 4)).code)
        assertEquals("INVALID_SESSION", rfid("setSession", mapOf("session" to -1)).code)
        assertEquals("INVALID_SESSION", rfid("setSession").code)
        assertEquals("NO_READER", rfid("setSession", mapOf("session" to 3)).code)
        assertEquals(true, rfid("initializeReader").value)
        assertEquals("success", rfid("connectReader").kind)
        assertEquals(true, rfid("setSession", mapOf("session" to 0)).value)
        assertEquals(0, RFIDWithUHFUART.session)
        assertEquals(true, rfid("setSession", mapOf("session" to 3)).value)
        assertEquals(3, RFIDWithUHFUART.session)
    }

    @Test
    fun memoryBankChoice() {
        startConnected()
        val tag = SimulatedField.find("E2000001")!!
        for ((bank, name) in listOf("epc" to "EPC", "TID" to "TID", "User" to "USER", "RESERVED" to "USER")) {
            tag.banks.remove(name)
            assertEquals("success", rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "Z", "memoryBank" to bank)).kind)
            assertEquals(bank, "5A00", tag.banks[name])
        }
        tag.banks.remove("USER")
        rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "Z"))
        assertEquals("5A00", tag.banks["USER"])
    }

    @Test
    fun triggerWhileBarcodeScanRestartsTheScan() {
        startConnected()
        assertEquals(true, rfid("startBarcodeScan").value)
        assertTrue(BarcodeDecoder.present("111"))
        assertTrue(dart.waitFor { events("barcode").size == 1 })

        assertEquals(true, rfid("startBarcodeScan").value)
        dart.events.clear()
        trigger("com.rscja.android.intent.KEY_DOWN")
        RFIDWithUHFUART.keyDown(293)
        dart.idle(200)
        assertEquals(0, events("inventoryStarted").size)
        assertTrue(BarcodeDecoder.present("222"))
        assertTrue(dart.waitFor { events("barcode").size == 1 })

        trigger("com.rscja.android.intent.KEY_DOWN")
        assertTrue(dart.waitFor { events("inventoryStarted").size == 1 })
    }
}

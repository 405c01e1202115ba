/*
 * Drives the Zebra reader end to end under Robolectric: each test starts the activity through
 * Dart, calls methods on the rfid channel and checks replies, events and the fake reader's state.
 * setUp fills the shared static fakes (Readers.devices, ReaderCapabilities and the simulated tag
 * field) before any activity starts. tearDown destroys the activity and empties the devices and
 * tags, so no test sees another's tags or reader. Most tests begin with startConnected; the first
 * and last tests drive initialization themselves, to check the unconnected path and the connect
 * timeout.
 */
package app.rfid2

import android.content.Intent
import android.view.KeyEvent
import com.pritevio.pritevio_mobile.Dart
import com.pritevio.pritevio_mobile.Devices
import com.pritevio.pritevio_mobile.Reply
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.ReaderCapabilities
import com.zebra.rfid.api3.ReaderCapabilities.RegionInfo
import com.zebra.rfid.api3.ReaderDevice
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.SESSION
import com.zebra.scannercontrol.SDKHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sim.SimulatedField

/** The Zebra RFD8500 reader (issue 4), driven through MainActivity as the start command does. */
@RunWith(RobolectricTestRunner::class)
class ZebraReaderTest {
    /**
     * Set by each test; tearDown destroys it only if the test got as far as starting it.
     */
    private lateinit var dart: Dart
    /**
     * The one reader the fake Readers list offers; its name and address come back from
     * getAvailableReaders and connectReader.
     */
    private val device = ReaderDevice("RFD8500-21", "84:C6:92:00:00:21")
    /**
     * A getter, so each assertion reads the device's current rfidReader.
     */
    private val reader: RFIDReader get() = device.rfidReader


    @Before
    fun setUp() {
        Readers.devices.clear()
        Readers.devices.add(device)
        ReaderCapabilities.modelName = "RFD8500"
        // 301 entries, each equal to its index; the assertions read them as tenths of a dBm: index
        // 150 gives 15.0 dBm and index 300 gives 30.0.
        ReaderCapabilities.powerLevels = IntArray(301) { it }
        ReaderCapabilities.regions.clear()
        // Kept in this order: getReaderCapabilities lists the codes as USA then EU and reports USA
        // as the current region.
        ReaderCapabilities.regions.add(RegionInfo("USA", "FCC", "902750", "903250"))
        ReaderCapabilities.regions.add(RegionInfo("EU", "ETSI", "865700", "866300"))
        // Puts the tags the tests read, E2000001 and E2000002 among them, into the simulated
        // field.
        Devices.twoTagsInField()
    }

    @After
    fun tearDown() {
        // Without this check, a test that failed before starting Dart would also fail in tearDown
        // on the unset lateinit.
        if (::dart.isInitialized) dart.destroy()
        SimulatedField.tags.clear()
        Readers.devices.clear()
    }

    /**
     * Tests that start this way can call startInventory at once, so the reader is connected by the
     * time this returns.
     */
    private fun startConnected() {
        dart = Dart.start().connected()
    }

    @Test
    fun connectsConfiguresReportsAndDisconnects() {
        dart = Dart.start()
        dart.listen()
        val first = mapOf("name" to "RFD8500-21", "address" to "84:C6:92:00:00:21")
        // Before initializeReader the list is empty even though the fake device is present.
        assertEquals(emptyList<Any>(), dart.rfid("getAvailableReaders").value)
        assertEquals(true, dart.rfid("initializeReader").value)
        assertEquals(listOf(first), dart.rfid("getAvailableReaders").value)
        assertEquals(first, dart.rfid("connectReader").value)
        // Connecting turns dynamic power optimization off and sets antenna 1 to the table's last
        // index, 300.
        assertEquals(DYNAMIC_POWER_OPTIMIZATION.DISABLE, reader.Config.getDPOState())
        assertEquals(300, reader.Config.Antennas.getAntennaRfConfig(1).transmitPowerIndex)

        val caps = dart.rfid("getReaderCapabilities").value as Map<*, *>
        // Entries 0 and 300 give min 0.0 and max 30.0 dBm; the current index, 300, gives 30.0.
        assertEquals(listOf("RFD8500", 0.0, 30.0, 30.0, "USA"),
            listOf(caps["model"], caps["minPowerDbm"], caps["maxPowerDbm"], caps["currentPowerDbm"], caps["region"]))
        assertEquals(listOf("USA", "EU"), (caps["supportedRegions"] as List<*>).map { (it as Map<*, *>)["code"] })
        // setPowerLevel takes a table index: 150 points at entry 150, read back as 15.0 dBm.
        assertEquals(true, dart.rfid("setPowerLevel", mapOf("power" to 150)).value)
        assertEquals(15.0, (dart.rfid("getReaderCapabilities").value as Map<*, *>)["currentPowerDbm"])

        // The level comes from the simulated field and arrives as a battery event; the call's own
        // reply is only true.
        SimulatedField.battery = 57
        assertEquals(true, dart.rfid("getBatteryStatus").value)
        assertTrue(dart.waitFor { dart.events("battery").isNotEmpty() })
        assertEquals(mapOf("level" to 57, "charging" to false), dart.events("battery")[0]["data"])

        // After disconnecting, inventory calls fail with NO_READER instead of reaching the closed
        // reader.
        assertEquals(true, dart.rfid("disconnectReader").value)
        assertFalse(reader.isConnected)
        assertEquals("NO_READER", dart.rfid("startInventory").code)
    }

    @Test
    fun inventorySingleReadAndWrite() {
        startConnected()
        assertEquals(true, dart.rfid("startInventory").value)
        // Two tags but at least three IDs: a tag is reported again on each read, not once per
        // inventory.
        assertTrue(dart.waitFor { dart.tagIds().containsAll(listOf("E2000001", "E2000002")) && dart.tagIds().size >= 3 })
        assertEquals(true, dart.rfid("stopInventory").value)
        assertTrue(dart.waitFor { dart.events("inventoryStopped").isNotEmpty() })
        // A single inventoryStarted event covers the whole run.
        assertEquals(1, dart.events("inventoryStarted").size)
        val second = dart.events("tagRead").map { it["data"] as Map<*, *> }.first { it["tagId"] == "E2000002" }
        // E2000002's first read carries rssi -61, count 1 and antenna 1.
        assertEquals(listOf(-61, 1, 1), listOf(second["rssi"], second["count"], second["antenna"]))

        dart.events.clear()
        // A single read stops by itself and reports only E2000001.
        assertEquals(true, dart.rfid("readSingleTag").value)
        assertTrue(dart.waitFor { dart.events("inventoryStopped").isNotEmpty() })
        assertEquals(listOf("E2000001"), dart.tagIds())
        // after a single read, the trigger key's inventory runs until the next press
        dart.events.clear()
        // dispatchKeyEvent returning true shows the activity consumes this key; the first press
        // starts an inventory that runs until the second press stops it.
        assertTrue(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 280)))
        assertTrue(dart.waitFor { dart.tagIds().size >= 3 })
        assertTrue(dart.events("inventoryStopped").isEmpty())
        assertTrue(dart.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 280)))
        assertTrue(dart.waitFor { dart.events("inventoryStopped").isNotEmpty() })

        // With no memoryBank the data goes to USER as the hex of its bytes: "AB" becomes 4142.
        val write = dart.rfid("writeTag", mapOf("tagId" to "E2000002", "data" to "AB"))
        assertEquals(mapOf("success" to true, "tagId" to "E2000002", "data" to "AB"), write.value)
        assertEquals("4142", SimulatedField.find("E2000002")!!.banks["USER"])
        // the EPC bank keeps its CRC and PC words: the data goes to the EPC's first word
        assertEquals("success", dart.rfid("writeTag", mapOf("tagId" to "E2000001", "data" to "AB", "memoryBank" to "EPC")).kind)
        // The bank reads 0000 1000 4142 0001: the two leading words stay and 4142 takes the first
        // EPC word.
        assertEquals("0000100041420001", SimulatedField.find("E2000001")!!.banks["EPC"])
        // A tag not in the field fails with WRITE_FAILED; a call without data fails earlier, with
        // INVALID_ARGS.
        assertEquals("WRITE_FAILED", dart.rfid("writeTag", mapOf("tagId" to "E2000009", "data" to "AB")).code)
        assertEquals("INVALID_ARGS", dart.rfid("writeTag", mapOf("tagId" to "E2000002")).code)
    }

    @Test
    fun handheldTriggerTogglesInventory() {
        startConnected()
        // After this, each RFIDReader trigger press toggles inventory (first starts, second stops)
        // and is also sent as a triggerEvent.
        assertEquals(true, dart.rfid("configureHandheldTrigger").value)
        RFIDReader.pressTrigger()
        assertTrue(dart.waitFor { dart.events("inventoryStarted").isNotEmpty() && dart.tagIds().isNotEmpty() })
        RFIDReader.pressTrigger()
        assertTrue(dart.waitFor { dart.events("inventoryStopped").isNotEmpty() })
        assertEquals(listOf("HANDHELD_TRIGGER_PRESSED", "HANDHELD_TRIGGER_PRESSED"), dart.events("triggerEvent").map { it["event"] })
        assertEquals(true, dart.rfid("ensureRfidTriggerMode").value)
    }

    @Test
    fun barcodeScanByCallAndByTrigger() {
        startConnected()
        // SDKHandler.present returns true while a scan is armed; the later assertFalse checks show
        // it refuses once the scan is stopped or timed out.
        assertEquals(true, dart.rfid("prepareBarcodeScanner").value)
        assertEquals(true, dart.rfid("startBarcodeScan").value)
        assertTrue(SDKHandler.present("8931234567890"))
        assertTrue(dart.waitFor { dart.events("barcode").isNotEmpty() })
        assertEquals("8931234567890", dart.events("barcode")[0]["data"])

        // armed: a trigger press pulls the scanner's trigger rather than starting inventory
        assertEquals(true, dart.rfid("startBarcodeScan").value)
        // While a scan is armed the trigger press is still reported, but it leads to a barcode and
        // never to inventoryStarted.
        RFIDReader.pressTrigger()
        assertTrue(dart.waitFor { dart.events("triggerEvent").isNotEmpty() })
        assertTrue(SDKHandler.present("2222"))
        assertTrue(dart.waitFor { dart.events("barcode").size == 2 })
        assertTrue(dart.events("inventoryStarted").isEmpty())

        assertEquals(true, dart.rfid("startBarcodeScan").value)
        // Stopping an armed scan disarms it, so the next barcode is refused.
        assertEquals(true, dart.rfid("stopBarcodeScan").value)
        assertFalse(SDKHandler.present("3333"))

        // no barcode within 25 s: the scan is reset and the scanner's trigger released
        assertEquals(true, dart.rfid("startBarcodeScan").value)
        // idle carries the clock past the 25 s limit; waitFor with a condition that never holds
        // just waits out 200 ms, giving the reset time to run before the check.
        dart.idle(25000)
        dart.waitFor(200) { false }
        assertFalse(SDKHandler.present("4444"))
    }

    @Test
    fun diagnosticsBroadcastLogsForTheConnectedReader() {
        // 201 entries from 100 to 300, so the last index is 200, the one the sweep must report.
        ReaderCapabilities.powerLevels = IntArray(201) { 100 + it }
        startConnected()
        fun diag(cmd: String, vararg extras: Pair<String, String>) {
            // Each command is a broadcast with key and cmd extras; other parameters go in as
            // string extras.
            val intent = Intent("com.pritevio.pritevio_mobile.RFID_DIAG").putExtra("key", "<rfid-diag-key>").putExtra("cmd", cmd)
            extras.forEach { intent.putExtra(it.first, it.second) }
            dart.activity.sendBroadcast(intent)
        }
        // A command counts as done once an RFIDDIAG log line starting with the prefix appears
        // within 5 s.
        fun logged(prefix: String) = dart.waitFor(5000) { ShadowLog.getLogsForTag("RFIDDIAG").any { it.msg.startsWith(prefix) } }
        diag("dump")
        assertTrue(logged("REGION=USA"))
        diag("set", "session" to "2", "region" to "EU")
        assertTrue(logged("OK region -> EU"))
        // The set command's session 2 reaches antenna 1 as SESSION_S2.
        assertEquals(SESSION.SESSION_S2, reader.Config.Antennas.getSingulationControl(1).session)
        diag("scan", "ms" to "300", "label" to "t1")
        // A 300 ms scan labelled t1 ends with both tags found, unique=2.
        assertTrue(logged("RESULT_END label=t1 unique=2"))
        diag("chansweep", "region" to "EU", "ms" to "200")
        // 866300 is the upper bound of the EU entry from setUp, and both tags answer on that
        // channel.
        assertTrue(logged("CHAN 866300 unique=2"))
        // the sweep's max power is the power table's last index
        diag("sweep", "ms" to "50")
        assertTrue(logged("OK rfconfig -> powerIdx=200 "))
    }

    @Test
    fun powerIsClampedToThePowerTable() {
        // 10.0 to 30.0 dBm: the antenna's power index points into the table
        ReaderCapabilities.powerLevels = IntArray(201) { 100 + it }
        startConnected()
        fun current() = (dart.rfid("getReaderCapabilities").value as Map<*, *>)["currentPowerDbm"]
        // Connecting picks index 200, entry 300, so 30.0 dBm.
        assertEquals(30.0, current())
        // Requests are clamped to the table's 10.0 to 30.0 dBm and then meet the nearest entry:
        // 27.46 dBm is 274.6 tenths, so entry 275 at index 175, read as 27.5.
        assertEquals(30.0, dart.rfid("setPowerDbm", mapOf("dbm" to 35.0)).value)
        assertEquals(10.0, dart.rfid("setPowerDbm", mapOf("dbm" to -3.0)).value)
        assertEquals(27.5, dart.rfid("setPowerDbm", mapOf("dbm" to 27.46)).value)
        assertEquals(175, reader.Config.Antennas.getAntennaRfConfig(1).transmitPowerIndex)
        assertEquals(27.5, current())
        // With no dbm argument the call fails with INVALID_POWER.
        assertEquals("INVALID_POWER", dart.rfid("setPowerDbm").code)
    }

    @Test
    fun regionMustBeASupportedOne() {
        startConnected()
        // The lower-case code matches EU and the reply is the reader's code; when the reader is
        // already on EU, the reply is the argument as sent.
        assertEquals("EU", dart.rfid("setRegion", mapOf("region" to "eu")).value)
        assertEquals("eu", dart.rfid("setRegion", mapOf("region" to "eu")).value)
        // An unlisted code gives REGION_UNSUPPORTED and a blank one INVALID_REGION; neither moves
        // the reader off EU.
        assertEquals("REGION_UNSUPPORTED", dart.rfid("setRegion", mapOf("region" to "JP")).code)
        assertEquals("INVALID_REGION", dart.rfid("setRegion", mapOf("region" to " ")).code)
        assertEquals("EU", reader.Config.regulatoryConfig.region)
    }

    @Test
    fun sessionMustBeZeroToThree() {
        startConnected()
        // 3 reaches antenna 1 as SESSION_S3; values outside 0 to 3 are refused.
        assertEquals(true, dart.rfid("setSession", mapOf("session" to 3)).value)
        assertEquals(SESSION.SESSION_S3, reader.Config.Antennas.getSingulationControl(1).session)
        assertEquals("INVALID_SESSION", dart.rfid("setSession", mapOf("session" to 4)).code)
        assertEquals("INVALID_SESSION", dart.rfid("setSession", mapOf("session" to -1)).code)
    }

    @Test
    fun connectTimesOutWhenTheReaderDoesNotAnswer() {
        // The fake device stops answering, so connecting cannot complete by itself.
        device.answers = false
        dart = Dart.start()
        assertEquals(true, dart.rfid("initializeReader").value)
        var reply: Reply? = null
        // Calls the channel handler directly with its own Result, so the test can move the clock
        // on while the reply is pending.
        dart.messenger.methodHandler(Dart.channelName("rfid/methods"))!!.onMethodCall(
            MethodCall("connectReader", null),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = Reply("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = Reply("error", errorDetails, errorCode, errorMessage)
                }
                override fun notImplemented() {}
            })
        // After 19 s no reply has come; one more second reaches 20 s and CONNECT_TIMEOUT arrives.
        dart.idle(19000)
        assertEquals(null, reply)
        dart.idle(1000)
        assertEquals("CONNECT_TIMEOUT", reply?.code)
        // Put back so the device answers again.
        device.answers = true
    }
}

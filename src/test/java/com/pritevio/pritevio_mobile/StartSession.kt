/*
 * Runs MainActivity as an interactive session. run sets up Build, USB, tags, Zebra readers, the
 * Sunmi printer, Bluetooth printers and the battery from pos.* system properties, starts the
 * activity through Dart, then reads standard input line by line until end of input. handle
 * dispatches each line: known words drive a simulated device, and any other first word calls that
 * channel's method with a JSON argument turned into codec values by parse and convert. An
 * exception in one line is printed and the session goes on. The start command replaces the dart
 * field, so every later line acts on the newest activity.
 */
package com.pritevio.pritevio_mobile

import android.content.Intent
import android.os.BatteryManager
import android.view.KeyEvent
import app.rfid2.ZebraRfidHandler
import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.RFIDWithUHFUART
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.zebra.rfid.api3.ReaderCapabilities
import com.zebra.rfid.api3.ReaderDevice
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.RFIDReader
import com.zebra.scannercontrol.SDKHandler
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.Shadows.shadowOf
import sim.SimulatedField
import java.io.File

/**
 * The start command: MainActivity under Robolectric with the stand-ins, driven by lines read from
 * standard input (README, "Start"). The device and the simulated hardware come from -Dpos.* options.
 */
@RunWith(RobolectricTestRunner::class)
class StartSession {
    /**
     * Replaced by the start command; every other command acts on the activity it holds at that
     * moment.
     */
    private lateinit var dart: Dart
    /**
     * Ids of presentation displays added in this session; display remove takes them last first.
     */
    private val displays = ArrayList<Int>()

    @Test
    fun run() {
        // Robolectric's log goes to standard output, so the app's log lines appear between the
        // command lines.
        ShadowLog.stream = System.out
        setUpDevice()
        // setUpDevice runs first, because the device state has to be in place before the activity
        // starts.
        dart = Dart.start()
        dart.print = { println(it) }
        println("started ${dart.activity.rfidHandler.getDeviceType()}; type a line (README), end with EOF")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            // Blank lines and lines that start with # are skipped, so an input file can carry
            // comments.
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            // Any Throwable, including the !! failures on a missing argument, is caught per line,
            // so one bad command does not end the session.
            try {
                handle(line.trim())
            } catch (t: Throwable) {
                println("failed: $t")
            }
        }
    }

    private fun setUpDevice() {
        // Any value other than chainway or usb leaves Build and USB untouched, which is also what
        // the default zebra does.
        when (System.getProperty("pos.device", "zebra")) {
            "chainway" -> { ShadowBuild.setManufacturer("Chainway"); ShadowBuild.setModel("C72") }
            "usb" -> Devices.plugUsbReader(false)
        }
        // pos.tags is a comma list of EPC:RSSI. Appending -50 supplies the RSSI when it is
        // missing: E2000001 becomes [E2000001, -50], while E2000001:-45 keeps -45, because
        // destructuring takes only the first two parts.
        System.getProperty("pos.tags", "").split(',').filter { it.isNotBlank() }.forEach {
            val (epc, rssi) = (it.split(':') + "-50")
            SimulatedField.tags.add(SimulatedField.Tag(epc, rssi.toInt()))
        }
        System.getProperty("pos.zebra.readers", "").split(',').filter { it.isNotBlank() }.forEach {
            // Each entry is name@address; limit 2 keeps any further @ in the address, and an entry
            // without @ throws in the destructuring.
            val (name, address) = it.split('@', limit = 2)
            // Setting pos.zebra.silent to true marks every listed reader as not answering.
            Readers.devices.add(ReaderDevice(name, address).also { d -> d.answers = System.getProperty("pos.zebra.silent") != "true" })
        }
        ReaderCapabilities.modelName = System.getProperty("pos.zebra.model", "RFD8500")
        // pos.zebra.power is low..high with both ends included: the default 0..300 gives 301
        // levels, 0 through 300.
        val (low, high) = System.getProperty("pos.zebra.power", "0..300").split("..").map { it.toInt() }
        ReaderCapabilities.powerLevels = IntArray(high - low + 1) { low + it }
        // Each region is CODE:NAME:channels with the channels split on /; the default gives USA
        // and EU, each with two channels.
        System.getProperty("pos.zebra.regions", "USA:FCC:902750/903250,EU:ETSI:865700/866300").split(',').forEach {
            val (code, name, channels) = it.split(':')
            ReaderCapabilities.regions.add(ReaderCapabilities.RegionInfo(code, name, *channels.split('/').toTypedArray()))
        }
        System.getProperty("pos.sunmi")?.let {
            SunmiPrinterService.present = it != "absent"
            // The state is a name from SUNMI_STATES, else a number, else READY; the value absent
            // marks the service missing and, being neither a name nor a number, leaves the state
            // READY.
            SunmiPrinterService.state = SUNMI_STATES[it] ?: it.toIntOrNull() ?: SunmiPrinterService.READY
        }
        System.getProperty("pos.printdir")?.let { SunmiPrinterService.outputDir = File(it) }
        // Bluetooth printers are given as name@address and paired as class 0x0680; pair runs only
        // when at least one printer is given, so without the property no adapter is enabled here.
        val printers = System.getProperty("pos.btprinters", "").split(',').filter { it.isNotBlank() }.map {
            val (name, address) = it.split('@', limit = 2)
            Triple(address, name, 0x0680)
        }
        if (printers.isNotEmpty()) Devices.pair(*printers.toTypedArray())
        // This runs after pairing, which enables the adapter, so off still leaves Bluetooth
        // disabled when printers are listed.
        if (System.getProperty("pos.bt") == "off") shadowOf(Devices.bluetoothAdapter()).setEnabled(false)
        System.getProperty("pos.battery")?.let {
            // A trailing c means charging: 80c gives battery 80 and charging true, while 80 gives
            // 80 and charging false.
            SimulatedField.battery = it.trimEnd('c').toInt()
            SimulatedField.charging = it.endsWith("c")
            // the C72's reader is the phone's battery
            val battery = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java))
            battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, SimulatedField.battery)
            battery.setIntProperty(
                BatteryManager.BATTERY_PROPERTY_STATUS,
                if (SimulatedField.charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
            )
        }
    }

    private fun handle(line: String) {
        // At most three parts, so the third keeps its inner spaces, which JSON arguments and
        // extras need.
        val parts = line.split(Regex("\\s+"), limit = 3)
        val arg1 = parts.getOrNull(1)
        val rest = parts.getOrNull(2)
        when (parts[0]) {
            "listen" -> dart.listen()
            "cancel" -> dart.cancel()
            // simulated time on the main looper, and as much real time for background threads
            "wait" -> arg1!!.toLong().let { dart.idle(it); dart.waitFor(it) { false } }
            "key" -> {
                // Any second word other than up sends a key down; the third word is the key code.
                val action = if (arg1 == "up") KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN
                println("<- ${dart.activity.dispatchKeyEvent(KeyEvent(action, rest!!.toInt()))}")
            }
            "broadcast" -> {
                val intent = Intent(arg1)
                // Extras come from the top-level keys of a JSON object, and every value is put as
                // a string through getString.
                rest?.let { json -> JSONObject(json).let { o -> o.keys().forEach { intent.putExtra(it, o.getString(it)) } } }
                dart.activity.sendBroadcast(intent)
            }
            "usb" -> when (arg1) {
                "plug" -> Devices.plugUsbReader(true, dart.activity)
                "pull" -> Devices.pullUsbReader(dart.activity)
                "newintent" -> Devices.usbNewIntent(dart)
                "grant", "deny" -> Devices.answerUsbPermission(dart.activity, arg1 == "grant")
            }
            "display" -> when (arg1) {
                "add" -> displays.add(Devices.addPresentationDisplay())
                "remove" -> displays.removeLastOrNull()?.let { ShadowDisplayManager.removeDisplay(it) }
            }
            "bt" -> {
                // This needs a Bluetooth printer handler with a socket; the !! throws when there
                // is none, and the loop prints that as a failure.
                val socket = shadowOf(dart.activity.btPrinterHandler!!.socket)
                when (arg1) {
                    // what reached the printer through the socket so far
                    "received" -> println("<- " + generateSequence { socket.outputStreamSink.takeIf { it.available() > 0 }?.read() }
                        .joinToString("") { "%02X".format(it) })
                    // a byte the printer sends back
                    "answer" -> socket.inputStreamFeeder.write(rest!!.toInt(16))
                }
            }
            "trigger" -> if (arg1 == "press") RFIDReader.pressTrigger() else RFIDReader.releaseTrigger()
            "c72key" -> if (arg1 == "down") RFIDWithUHFUART.keyDown(rest!!.toInt()) else RFIDWithUHFUART.keyUp(rest!!.toInt())
            "barcode" -> println("<- " + if (dart.activity.rfidHandler is ZebraRfidHandler) SDKHandler.present(arg1) else BarcodeDecoder.present(arg1))
            "tags" -> SimulatedField.tags.forEach { println("<- ${it.epc} ${it.banks}") }
            "destroy" -> dart.destroy()
            "start" -> dart = Dart.start().also { it.print = dart.print }
            else -> {
                // Any other first word is a channel name for Dart.call, with the second word as
                // the method and the rest parsed as the argument; the wait is 5000 ms instead of
                // the default 3000.
                println("<- " + Dart.show(dart.call(parts[0], arg1 ?: "", rest?.let { parse(it) }, 5000)))
            }
        }
        // After each command, the main looper and background threads get 300 ms to deliver what
        // the command set off, so its output prints before the next line.
        dart.waitFor(300) { false }
    }

    /** A JSON value as the Flutter codec hands it over; "@file:PATH" and "@hex:HEX" give bytes. */
    private fun parse(json: String): Any? = convert(JSONTokener(json).nextValue())

    /**
     * Objects become maps and arrays become lists, recursively, and JSON null becomes null;
     * numbers and booleans pass through as JSONTokener produced them.
     */
    private fun convert(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { convert(v.get(it)) }
        JSONObject.NULL -> null
        is String -> when {
            v.startsWith("@file:") -> File(v.removePrefix("@file:")).readBytes()
            // Hex is read two characters at a time: @hex:0A0B gives the bytes 0x0A and 0x0B, and
            // an odd length leaves a last byte made from one digit.
            v.startsWith("@hex:") -> v.removePrefix("@hex:").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            else -> v
        }
        else -> v
    }
}

/**
 * The names that pos.sunmi accepts, each mapped to a state constant of the printer service.
 */
private val SUNMI_STATES = mapOf(
    "ready" to SunmiPrinterService.READY, "updating" to SunmiPrinterService.UPDATING,
    "out_of_paper" to SunmiPrinterService.OUT_OF_PAPER, "too_hot" to SunmiPrinterService.TOO_HOT,
    "cover_open" to SunmiPrinterService.COVER_OPEN, "cutter_jammed" to SunmiPrinterService.CUTTER_JAMMED,
    "no_printer" to SunmiPrinterService.NO_PRINTER,
)

/** Runs the start session through JUnit, so that Robolectric hosts it. */
object Start {
    // JUnitCore runs StartSession so that RobolectricTestRunner sets up the Android environment;
    // failure traces are printed, and the exit code is 0 only when the run succeeded.
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

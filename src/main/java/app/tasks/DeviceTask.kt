/*
 * Runs one device job per instance, picked by the integer kind, on three untyped constructor
 * values that each branch casts to the types it needs. The jobs cover screen brightness, Bluetooth
 * printer work whose outcome is posted to a main-thread handler, plain replies, and Chainway power
 * setting, inventory polling and USB connection. They also cover Zebra diagnostics, power, region,
 * disconnect and teardown. Most branches answer through a MethodChannel.Result or ReplyOnce passed
 * in those values, and diagnostics and teardown only log. The inventory branch blocks its thread
 * in a polling loop until another party clears the handler's shared inventoryActive flag.
 */
package app.tasks

import android.hardware.usb.UsbDevice
import android.util.Log
import app.callbacks.DispatchRunnable
import app.scanner.ChainwayRfidHandler
import app.scanner.ChainwayRfidReader
import com.rscja.deviceapi.entity.UHFTAGInfo
import com.zebra.rfid.api3.Antennas
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.Readers
import com.zebra.scannercontrol.DCSSDKDefs
import customer.display.ScreenControlHandler
import io.flutter.plugin.common.MethodChannel
import velririx.BluetoothPrinterHandler
import app.rfid.channels.ReaderBroadcastReceiver
import app.rfid.ReplyOnce
import results.ResultRunnable
import app.rfid2.ReaderDiagnostics
import app.rfid2.ZebraRfidHandler
import app.callbacks.ConnectionSupplier
import java.lang.reflect.Method

/** Runs one of several tasks, chosen by [kind], on the objects held in [first], [second] and [third]. */
class DeviceTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Each branch casts the three fields to the types its job expects, so the caller must pass
     * matching objects; a failed cast outside a try block throws out of run.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds not listed here fall through with no effect and send no reply.
        when (kind) {
            7 -> {
                val screen = first as ScreenControlHandler
                val brightness = second as Double?
                val result = third as MethodChannel.Result
                val activity = screen.activity
                val layout = activity.getWindow().attributes
                // Null or negative input leaves the brightness unset (-1f), and other values are
                // clamped into 0..1. For example, 1.5 gives 1.0f, 0.4 gives 0.4f and -0.2 gives
                // -1f.
                layout.screenBrightness = if (brightness != null && !(brightness < 0.0)) brightness.coerceIn(0.0, 1.0).toFloat() else -1f // WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                // Writing the attributes back to the window is what applies the new brightness.
                // Changing the LayoutParams object alone has no effect.
                activity.getWindow().attributes = layout
                // The reply is always true once the window accepts the attributes.
                result.success(true)
            }
            8 -> {
                // The work runs on whichever thread runs this object. Every outcome is posted to
                // the printer handler's mainHandler, so the MethodChannel reply is sent from that
                // handler's thread.
                val work = first as (() -> Any?)
                val mainThread = (second as BluetoothPrinterHandler).mainHandler
                val result = third as MethodChannel.Result
                try {
                    val out = work()
                    mainThread.post(DispatchRunnable(18, result, out))
                } catch (e: SecurityException) {
                    // SecurityException is caught before the general Exception clause because it
                    // is a subclass; in the other order it would reach the kind 19 path.
                    mainThread.post(ResultRunnable(result, 1))
                } catch (e: Exception) {
                    Log.w("BtPrinter", "Lỗi máy in Bluetooth: " + e.message)
                    // Only Exception subclasses are caught, so an Error thrown by the work escapes
                    // run without any reply being posted.
                    mainThread.post(DispatchRunnable(19, result, e))
                }
            }
            // Replies with an error whose code comes from the second value and whose message comes
            // from the third, with no details.
            11 -> {
                (first as ReplyOnce).result.error(second as String, third as String?, null)
            }
            // Sets the Chainway reader's power through reflection, because the reader and its
            // class are held untyped on the handler.
            12 -> {
                val handler = first as ChainwayRfidHandler
                val tag = handler.logTag
                val result = second as ReplyOnce
                val powerDbm = third as Double?
                try {
                    val rfidReader = handler.reader
                    val readerClass = handler.readerClass
                    // All three conditions must hold: a reader object, its class, and the
                    // handler's connected flag. Otherwise NO_READER is sent and run returns.
                    if (rfidReader == null || readerClass == null || !handler.connected.get()) {
                        result.error("NO_READER", "Đầu đọc chưa kết nối")
                        return
                    }
                    // A null power throws here and is reported as SET_POWER_ERROR by the Throwable
                    // catch. Math.round gives a Long before clamping. For example, 27.6 becomes
                    // 28, and 33 becomes 30 if maxPowerLevel is 30.
                    val powerValue = Math.round(powerDbm!!).toInt().coerceIn(handler.minPowerLevel, handler.maxPowerLevel)
                    // getMethod finds only a public setPower taking a primitive int. If it is
                    // missing, NoSuchMethodException is reported as SET_POWER_ERROR.
                    val setPowerMethod: Method = readerClass.getMethod("setPower", Int::class.java)
                    setPowerMethod.invoke(rfidReader, powerValue)
                    android.util.Log.d(tag, "setPowerDbm($powerDbm) -> $powerValue dBm")
                    // The reply is the clamped value that was requested, not a value read back
                    // from the reader.
                    result.success(powerValue.toDouble())
                } catch (e: Throwable) {
                    android.util.Log.e(tag, "Error setting power dBm", e)
                    result.error("SET_POWER_ERROR", e.message ?: e.toString())
                }

            }
            // Starts inventory with the first start method the reader class offers, then reads tags until stopped
            13 -> {
                val handler = first as ChainwayRfidHandler
                // inventoryActive is shared with the handler. The read loop below runs while it is
                // true, so another thread must clear it to stop inventory.
                val inventoryActive = handler.inventoryActive
                val tag = handler.logTag
                val readerClass = second as Class<*>
                val rfidReader = third
                try {
                    var started = false
                    try {
                        android.util.Log.d(tag, "Trying startInventoryTag() without parameters")
                        // A null or non-Boolean return counts as not started. An exception thrown
                        // inside the invoked method is not a NoSuchMethodException, so it goes to
                        // the outer catch and skips the fallbacks.
                        started = readerClass.getMethod("startInventoryTag").invoke(rfidReader) as? Boolean ?: false
                        android.util.Log.d(tag, "startInventoryTag() result: $started")
                    } catch (e: NoSuchMethodException) {
                        android.util.Log.d(tag, "startInventoryTag() not found, trying startInventoryTag(int, int)")
                        try {
                            val method = readerClass.getMethod("startInventoryTag", Int::class.java, Int::class.java)
                            started = method.invoke(rfidReader, 0, 0) as? Boolean ?: false
                            android.util.Log.d(tag, "startInventoryTag(int, int) result: $started")
                        } catch (e1: NoSuchMethodException) {
                            android.util.Log.d(tag, "startInventoryTag(int, int) not found, trying inventoryTag()")
                            try {
                                val method = readerClass.getMethod("inventoryTag")
                                started = method.invoke(rfidReader) as? Boolean ?: false
                                android.util.Log.d(tag, "inventoryTag() result: $started")
                            } catch (e2: NoSuchMethodException) {
                                android.util.Log.e(tag, "No suitable inventory start method found!")
                                // None of the three start methods exist, so the flag is cleared
                                // and the branch returns. The finally block still logs the end.
                                inventoryActive.set(false)
                                return
                            }
                        }
                    }
                    if (started) {
                        android.util.Log.d(tag, "Inventory started successfully, reading tags from buffer...")
                        // readTagFromBuffer is looked up once, before the loop. If it is missing,
                        // the outer catch ends the branch.
                        val readMethod = readerClass.getMethod("readTagFromBuffer")
                        var headerLogged = false
                        while (inventoryActive.get()) {
                            // A null read goes straight to the next poll, so the loop polls
                            // without any pause while the buffer is empty.
                            val tagInfo = readMethod.invoke(rfidReader) ?: continue
                            if (!UHFTAGInfo::class.java.isInstance(tagInfo)) continue
                            try {
                                // headerLogged limits the dump of every declared UHFTAGInfo field
                                // to the first tag of each run.
                                if (!headerLogged) {
                                    android.util.Log.d(tag, "=== UHFTAGInfo available fields ===")
                                    UHFTAGInfo::class.java.declaredFields.forEach { field ->
                                        field.isAccessible = true
                                        try {
                                            val value = field.get(tagInfo)
                                            val typeName = field.type.simpleName
                                            android.util.Log.d(tag, "Field: ${field.name} = $value (type: $typeName)")
                                        } catch (e: Exception) {
                                            android.util.Log.d(tag, "Field: ${field.name} (cannot access)")
                                        }
                                    }
                                    android.util.Log.d(tag, "=================================")
                                    headerLogged = true
                                }

                                var epc: String? = null
                                // Candidate names are tried in order, and the first existing field
                                // holding a String wins. A missing name throws
                                // NoSuchFieldException, which is ignored so the next name is
                                // tried.
                                for (epcFieldName in listOf("EPC", "epc", "mEPC", "tagId", "TagId")) {
                                    try {
                                        val field = UHFTAGInfo::class.java.getDeclaredField(epcFieldName)
                                        field.isAccessible = true
                                        val value = field.get(tagInfo)
                                        if (value is String) {
                                            epc = value
                                            android.util.Log.d(tag, "Found EPC in field: $epcFieldName")
                                            break
                                        }
                                    } catch (ignored: Exception) {
                                    }
                                }

                                // -50 is kept when no RSSI field exists. The first field that does
                                // exist ends the search even if its type matches no case. For
                                // example, the String "-62.5" gives -62.
                                var rssi = -50
                                for (rssiFieldName in listOf("RSSI", "rssi", "mRSSI", "Rssi")) {
                                    try {
                                        val field = UHFTAGInfo::class.java.getDeclaredField(rssiFieldName)
                                        field.isAccessible = true
                                        val value = field.get(tagInfo)
                                        when (value) {
                                            is String -> rssi = value.toDoubleOrNull()?.toInt() ?: value.toIntOrNull() ?: rssi
                                            is Int -> rssi = value
                                            is Float -> rssi = value.toInt()
                                            is Double -> rssi = value.toInt()
                                        }
                                        break
                                    } catch (ignored: Exception) {
                                    }
                                }

                                // count stays 1 if no count field exists or a String value is not
                                // an integer, as with "3x".
                                var count = 1
                                for (countFieldName in listOf("Count", "count", "mCount", "readCount")) {
                                    try {
                                        val field = UHFTAGInfo::class.java.getDeclaredField(countFieldName)
                                        field.isAccessible = true
                                        val value = field.get(tagInfo)
                                        when (value) {
                                            is String -> count = value.toIntOrNull() ?: count
                                            is Int -> count = value
                                        }
                                        break
                                    } catch (ignored: Exception) {
                                    }
                                }

                                // Tags with a null or empty EPC are logged and not sent to the
                                // handler.
                                if (epc != null && epc.isNotEmpty()) {
                                    android.util.Log.d(tag, "Tag read: EPC=$epc, RSSI=$rssi, Count=$count")
                                    handler.sendTagRead(epc, rssi, count, 1)
                                } else {
                                    android.util.Log.w(tag, "Tag found but EPC is null or empty")
                                }
                            } catch (e: Exception) {
                                android.util.Log.e(tag, "Error reading tag data", e)
                            }
                        }
                    } else {
                        android.util.Log.e(tag, "Failed to start inventory")
                        inventoryActive.set(false)
                    }
                } catch (e: InterruptedException) {
                    android.util.Log.d(tag, "Inventory thread interrupted")
                } catch (e: Exception) {
                    android.util.Log.e(tag, "Error in inventory thread", e)
                } finally {
                    android.util.Log.d(tag, "Inventory thread finished")
                }
            }
            // Passes the USB device and the reply to the Chainway reader's doConnect.
            14 -> (first as ChainwayRfidReader).doConnect(second as UsbDevice, third as ReplyOnce)
            // Kinds 15, 16, 18, 19 and 20 run the private methods below, which read the same three
            // fields.
            15 -> runDiagnostics()
            16 -> setZebraPowerDbm()
            17 -> {
                val result = first as MethodChannel.Result
                val tagId = second as String?
                val data = third as String?
                result.success(mapOf("success" to true, "tagId" to tagId, "data" to data))
            }
            18 -> setZebraRegion()
            19 -> disconnectZebra()
            20 -> releaseZebra()
        }
    }

    /** Runs a diagnostics command ("set", "dump", "scan", "sweep", "chansweep") on the connected Zebra reader. */
    @Suppress("UNCHECKED_CAST")
    private fun runDiagnostics() {
        val receiver = first as ReaderBroadcastReceiver
        val cmd = second as String
        val args = third as HashMap<String, String>
        // The receiver's payload must be a ConnectionSupplier, whose invoke gives the current
        // reader or null. Any other reader type fails this cast.
        val reader = (receiver.payload as ConnectionSupplier).invoke() as RFIDReader?
        if (reader != null && reader.isConnected) {
            try {
                // No reply channel exists for this job, so results and errors go only to
                // ReaderDiagnostics.log.
                when (cmd) {
                    "dump" -> ReaderDiagnostics.printReaderInfo(reader)
                    "set" -> {
                        ReaderDiagnostics.applyConfig(reader, args)
                        ReaderDiagnostics.printReaderInfo(reader)
                    }
                    "scan" -> {
                        // A missing or non-integer "ms" gives 4000. For example, "abc" becomes
                        // 4000 and "2500" stays 2500.
                        val ms = args["ms"]?.toIntOrNull() ?: 4000
                        val label = args["label"] ?: "scan"
                        ReaderDiagnostics.runAndReport(reader, ms, label)
                    }
                    "sweep" -> ReaderDiagnostics.sweep(reader, args)
                    "chansweep" -> ReaderDiagnostics.chanSweep(reader, args)
                    else -> ReaderDiagnostics.log("ERR cmd khong hieu: $cmd")
                }
            } catch (e: Throwable) {
                ReaderDiagnostics.log("EXC $cmd: ${e.javaClass.simpleName}: ${e.message}")
            }
            // The return keeps the not-connected message for a reader that is null or
            // disconnected.
            return
        }
        ReaderDiagnostics.log("ERR dau doc chua ket noi (hay ket noi trong app roi chay lai)")
    }

    /** Sets the antenna transmit power of the Zebra reader and replies with the power read back, in dBm. */
    private fun setZebraPowerDbm() {
        val handler = first as ZebraRfidHandler
        val tag = handler.LOG_TAG
        val result = second as ReplyOnce
        val dbm = third as Double?
        try {
            val reader = handler.reader
            if (reader == null || !reader.isConnected) {
                result.error("NO_READER", "Đầu đọc chưa kết nối")
                return
            }
            
            // The power table is in dBm * 10 (e.g., 20dBm = 200, 30dBm = 300); the antenna takes
            // an index into it.
            val caps = reader.ReaderCapabilities
            val powerLevels = caps?.getTransmitPowerLevelValues()
            
            // The first and last table entries are taken as the bounds. Without a table, 0 and 300
            // are used.
            val minPower = if (powerLevels != null && powerLevels.isNotEmpty()) powerLevels[0] else 0
            val maxPower = if (powerLevels != null && powerLevels.isNotEmpty()) powerLevels[powerLevels.size - 1] else 300
            
            // A null dbm throws here and is reported as SET_POWER_ERROR. For example, 27.46
            // becomes 274.6, rounds to 275, and is then clamped to the table bounds.
            val targetPower = Math.round(dbm!! * 10.0).toInt().coerceIn(minPower, maxPower)
            
            val configAntenna: Antennas.AntennaRfConfig = reader.Config.Antennas.getAntennaRfConfig(1)
            // The first table entry at or above the target; without a table the target itself.
            configAntenna.setTransmitPowerIndex(powerLevels?.indexOfFirst { it >= targetPower }?.takeIf { it >= 0 } ?: targetPower)
            // The config is written back and read again next, so the reply shows what the reader
            // kept rather than what was asked.
            reader.Config.Antennas.setAntennaRfConfig(1, configAntenna)
            
            val confirmAntenna = reader.Config.Antennas.getAntennaRfConfig(1)
            // The stored index is mapped back through the table. For example, index 18 in a table
            // 100, 110 … 300 gives 280. With no table, or an index outside it, the raw index is
            // used.
            val confirmedPower = confirmAntenna.getTransmitPowerIndex().let { powerLevels?.getOrNull(it) ?: it }
            
            android.util.Log.d(tag, "setPowerDbm($dbm) -> $targetPower, đọc lại $confirmedPower (trần $maxPower)")
            // The value is divided by 10 to turn table units into dBm, so 280 is returned as 28.0.
            result.success(confirmedPower / 10.0) // Return as double for Flutter
        } catch (e: Throwable) {
            android.util.Log.e(tag, "Error setting power dBm", e)
            result.error("SET_POWER_ERROR", e.message ?: e.toString())
        }
    }

    /** Switches the Zebra reader to the requested region with hopping on and all supported channels enabled. */
    private fun setZebraRegion() {
        val handler = first as ZebraRfidHandler
        val tag = handler.LOG_TAG
        val result = second as ReplyOnce
        val regionCode = third as String?
        try {
            val reader = handler.reader
            if (reader == null || !reader.isConnected) {
                result.error("NO_READER", "Đầu đọc chưa kết nối")
                return
            }
            // A failed read of the current region yields null. When the current and requested
            // codes match ignoring case, including both null, the job replies at once and changes
            // nothing.
            val oldCode = try { reader.Config.getRegulatoryConfig().getRegion() } catch (ignored: Throwable) { null }
            if (regionCode.equals(oldCode, ignoreCase = true)) {
                result.success(regionCode)
                return
            }
            val supportedRegions = reader.ReaderCapabilities?.SupportedRegions
            var channels: Array<String>? = null
            var found = false
            // A null capability list gives zero iterations and so REGION_UNSUPPORTED. Matching
            // ignores case, and the first match supplies the channel list.
            for (i in 0 until (supportedRegions?.length() ?: 0)) {
                val regionInfo = supportedRegions!!.getRegionInfo(i)
                if (regionInfo.getRegionCode().equals(regionCode, ignoreCase = true)) {
                    channels = regionInfo.getSupportedChannels()
                    found = true
                    break
                }
            }
            if (!found) {
                result.error("REGION_UNSUPPORTED", "Đầu đọc không hỗ trợ vùng $regionCode")
                return
            }
            val config = reader.Config.getRegulatoryConfig()
            config.setRegion(regionCode)
            config.setIsHoppingOn(true)
            // A region with no channel list keeps the enabled channels the reader already has.
            if (channels != null && channels.isNotEmpty()) {
                config.setEnabledChannels(channels)
            }
            reader.Config.setRegulatoryConfig(config)
            // The reply carries the region read back from the reader after the write.
            val newCode = reader.Config.getRegulatoryConfig().getRegion()
            android.util.Log.d(tag, "Region $oldCode -> $newCode")
            result.success(newCode)
        } catch (e: Throwable) {
            android.util.Log.e(tag, "Error setting region", e)
            result.error("SET_REGION_ERROR", e.message ?: e.toString())
        }
    }

    /** Closes the scanner session, disconnects the Zebra reader and releases the tone generator. */
    private fun disconnectZebra() {
        val handler = first as ZebraRfidHandler
        val tag = handler.LOG_TAG
        val reader = second as RFIDReader?
        val result = third as ReplyOnce
        try {
            // The scanner session is closed before the reader disconnects. A null reader skips the
            // disconnect, but the job still frees the tone generator and replies true.
            handler.closeScannerSession()
            if (reader != null) {
                reader.disconnect()
            }
            // This inner try keeps a tone-release failure from turning into DISCONNECT_ERROR. A
            // throw from the session close or the disconnect skips tone release and replies
            // DISCONNECT_ERROR.
            try {
                handler.toneGenerator?.release()
                handler.toneGenerator = null
            } catch (e: Throwable) {
                android.util.Log.w(tag, "Error releasing ToneGenerator: " + e.message)
            }
            android.util.Log.d(tag, "Reader disconnected (toggle state reset)")
            result.success(true)
        } catch (e: Throwable) {
            android.util.Log.e(tag, "Error disconnecting reader", e)
            result.error("DISCONNECT_ERROR", e.message ?: e.toString())
        }
    }

    /** Tears down the Zebra reader: releases the trigger, disconnects, disposes the readers and the tone generator. */
    private fun releaseZebra() {
        val handler = first as ZebraRfidHandler
        val reader = second as RFIDReader?
        val readers = third as Readers?
        try {
            // Release the device trigger before disconnecting
            handler.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER)
            // Restoring RFID trigger mode is best effort, and its failure does not stop the rest
            // of the teardown.
            if (reader != null) {
                try {
                    reader.Config?.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true)
                } catch (ignored: Throwable) {
                }
            }
            // The order is trigger release, trigger mode, session close, disconnect, then Dispose.
            // Any throw skips the remaining steps of this block, and it is only logged, since no
            // reply is sent.
            handler.closeScannerSession()
            reader?.disconnect()
            readers?.Dispose()
        } catch (e: Throwable) {
            android.util.Log.e(handler.LOG_TAG, "Error in onDestroy", e)
        }
        // Tone release is in its own try, so it runs even if the teardown above failed part way.
        try {
            handler.toneGenerator?.release()
            handler.toneGenerator = null
        } catch (e: Throwable) {
            android.util.Log.w(handler.LOG_TAG, "Error releasing ToneGenerator: ${e.message}")
        }
    }
}

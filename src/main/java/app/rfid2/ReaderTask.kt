/*
 * Runs one reader or scanner operation, picked by the integer opcode, and reports the outcome
 * through the ReplyOnce callback. Every branch works through the shared ZebraRfidHandler. Opcode 2
 * creates its Readers, opcode 1 lists the devices it finds, opcode 4 connects the first device and
 * stores it as handler.reader, and opcode 5 then reads that reader's power and region
 * capabilities. Opcode 3 answers only while callback.replied is still false, and opcode 4 checks
 * the same flag after its blocking connect. Opcodes 0 and 6 and the default branch drive the
 * handler's barcode scanner session.
 */
package app.rfid2

import android.util.Log
import app.rfid.ReaderType
import app.rfid.ReplyOnce
import com.zebra.rfid.api3.ENUM_TRANSPORT
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.Readers
import com.zebra.scannercontrol.DCSSDKDefs

class ReaderTask(val callback: ReplyOnce, val handler: ZebraRfidHandler, val opcode: Int) : Runnable {
    /**
     * The secondary constructor takes handler before callback and forwards both to the primary
     * one, so either argument order builds the same task.
     */
    constructor(handler: ZebraRfidHandler, callback: ReplyOnce, opcode: Int) : this(callback, handler, opcode)

    override fun run() {
        when (opcode) {
            0 -> { // BARCODE_COMMAND
                // The && short-circuits: if the session does not open, the pull-trigger command is
                // never sent and success is false.
                val success = handler.openScannerSession() &&
                    handler.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER)
                if (success) {
                    handler.inventoryPending = true
                    // Any pending toggleResetTask is removed before it is posted again 25000 ms
                    // out. Arming twice 10 s apart therefore leaves one run, 25 s after the second
                    // arm, not two.
                    handler.mainHandler.removeCallbacks(handler.toggleResetTask)
                    handler.mainHandler.postDelayed(handler.toggleResetTask, 25000)
                }
                Log.d(handler.LOG_TAG, "Barcode scan armed=$success")
                // A failed arm is still answered through success with false, not through
                // callback.error.
                callback.success(success)
            }
            1 -> { // GET_AVAILABLE_READERS
                val logTag: String = handler.LOG_TAG
                try {
                    // If INITIALIZE has not run, readers is null, the loop is skipped and the
                    // reply is an empty list rather than an error.
                    val availableReaders = handler.readers?.GetAvailableRFIDReaderList()

                    val readerList = mutableListOf<Map<String, Any>>()
                    // Each device becomes a name/address map, and a null field is replaced by
                    // "Unknown".
                    availableReaders?.forEach { device ->
                        readerList.add(
                            mapOf(
                                "name" to (device.name ?: "Unknown"),
                                "address" to (device.address ?: "Unknown"),
                            ),
                        )
                    }

                    Log.d(logTag, "Available readers: ${readerList.size}")
                    callback.success(readerList)
                } catch (e: Throwable) {
                    Log.e(logTag, "Error getting available readers", e)
                    callback.error("GET_READERS_ERROR", e.message ?: e.toString())
                }
            }
            2 -> { // INITIALIZE
                val logTag: String = handler.LOG_TAG
                try {
                    // Each call builds a new Bluetooth Readers and replaces any earlier one on the
                    // handler.
                    handler.readers = Readers(handler.context, ENUM_TRANSPORT.BLUETOOTH)
                    Log.d(logTag, "Readers initialized")
                    callback.success(true)
                } catch (e: Throwable) {
                    Log.e(logTag, "Error initializing readers", e)
                    callback.error("INIT_ERROR", e.message ?: e.toString())
                }
            }
            3 -> { // CONNECT_ERROR_TIMEOUT
                // The timeout error goes out only when no reply has been sent yet, so a connect
                // that already answered is left alone.
                if (!callback.replied.get()) {
                    Log.w(handler.LOG_TAG, "Connect timeout - aborting")
                    callback.error(
                        "CONNECT_TIMEOUT",
                        "Kết nối thiết bị bị quá thời gian. Vui lòng kiểm tra đầu đọc RFID và thử lại.",
                    )
                }
            }
            4 -> {
                val logTag: String = handler.LOG_TAG
                var reader: RFIDReader? = null
                try {
                    val availableReaders = handler.readers?.GetAvailableRFIDReaderList()
                    // A null list, for example when readers was never initialized, is treated the
                    // same as an empty one and answered with NO_READER.
                    if (availableReaders.isNullOrEmpty()) {
                        callback.error("NO_READER", "No RFID readers available")
                        return
                    }

                    // Only the first listed device is tried; any others are ignored.
                    val readerDevice = availableReaders[0]
                    reader = readerDevice.rfidReader
                    // connect() blocks until it finishes; if it throws, the catch below replies
                    // CONNECT_ERROR.
                    reader?.connect()

                    // Check if connection timed out while connect() was blocking
                    if (callback.replied.get()) {
                        Log.w(logTag, "Connect returned after timeout - disconnecting")
                        try {
                            // Disconnect failures are swallowed because the caller has already had
                            // its reply.
                            reader?.disconnect()
                        } catch (_: Throwable) {}
                        return
                    }

                    // The reader is stored only after the timeout check, so a connection that came
                    // back too late never becomes the handler's reader.
                    handler.reader = reader
                    // Both configuration steps run before success, so the caller hears of the
                    // connection only after both return. An exception from either is reported as
                    // CONNECT_ERROR while handler.reader stays set.
                    handler.configureReader()
                    handler.setupEventHandlers()

                    Log.d(logTag, "Reader connected: ${readerDevice.name}")
                    callback.success(
                        mapOf(
                            "name" to (readerDevice.name ?: "Unknown"),
                            "address" to (readerDevice.address ?: "Unknown"),
                        ),
                    )
                } catch (e: Throwable) {
                    Log.e(logTag, "Error connecting to reader", e)
                    callback.error("CONNECT_ERROR", e.message ?: e.toString())
                }
            }
            5 -> {
                try {
                    val reader = handler.reader
                    // Capabilities are read only from a reader that reports itself connected.
                    if (reader == null || !reader.isConnected) {
                        callback.error("NO_READER", "Đầu đọc chưa kết nối")
                        return
                    }

                    val capabilities = reader.ReaderCapabilities
                    val powerLevels = capabilities?.transmitPowerLevelValues
                    // Table entries are divided by 10 to give dBm. First and last entries of 100
                    // and 300 give 10.0 and 30.0, and with no table the values fall back to 0.0
                    // and 30.0.
                    val minPowerDbm = (powerLevels?.getOrNull(0) ?: 0) / 10.0
                    val maxPowerDbm = (powerLevels?.getOrNull(powerLevels.size - 1) ?: 300) / 10.0
                    // The antenna's transmitPowerIndex is an index into the power table.
                    val currentPowerDbm = try {
                        powerLevels!![reader.Config.Antennas.getAntennaRfConfig(1).transmitPowerIndex] / 10.0
                    } catch (e: Throwable) {
                        // If antenna 1 cannot be read, or its index is not in the power table, the
                        // maximum power is reported as the current power.
                        maxPowerDbm
                    }
                    // A failed region read leaves region null in the reply instead of failing the
                    // whole call.
                    val currentRegion = try {
                        reader.Config.regulatoryConfig.region
                    } catch (e: Throwable) {
                        null
                    }
                    val supportedRegions = mutableListOf<Map<String, String>>()
                    // An exception part way through keeps the regions already added and silently
                    // drops the rest. A null code or name becomes an empty string.
                    try {
                        val supportedRegionAPI = capabilities?.SupportedRegions
                        val regionsLength = supportedRegionAPI?.length() ?: 0
                        for (regionIndex in 0 until regionsLength) {
                            val regionInfo = supportedRegionAPI!!.getRegionInfo(regionIndex)
                            supportedRegions.add(
                                mapOf(
                                    "code" to (regionInfo.regionCode ?: ""),
                                    "name" to (regionInfo.name ?: ""),
                                ),
                            )
                        }
                    } catch (e: Throwable) {
                    }

                    // deviceType and supportsRegion are fixed here and do not depend on the
                    // connected model.
                    callback.success(
                        mapOf(
                            "deviceType" to ReaderType.ZEBRA_RFD8500.name,
                            "model" to (capabilities?.modelName ?: ""),
                            "minPowerDbm" to minPowerDbm,
                            "maxPowerDbm" to maxPowerDbm,
                            "currentPowerDbm" to currentPowerDbm,
                            "region" to currentRegion,
                            "supportedRegions" to supportedRegions,
                            "supportsRegion" to true,
                        ),
                    )
                } catch (e: Throwable) {
                    Log.e(handler.LOG_TAG, "Error reading reader capabilities", e)
                    callback.error("CAPS_ERROR", e.message ?: e.toString())
                }
            }
            6 -> { // FORCE_RFID_MODE
                // Release any barcode trigger first
                handler.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER)
                callback.success(handler.forceRfidTriggerMode())
            }
            else -> {
                // Any other opcode just opens the scanner session and replies with whether it
                // opened.
                callback.success(handler.openScannerSession())
            }
        }
    }
}

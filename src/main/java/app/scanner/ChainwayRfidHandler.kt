/*
 * Drives a Chainway handheld's built-in UHF RFID reader and its barcode decoder for Flutter method
 * calls, and calls the RFID reader object only through reflection on an SDK class found at
 * runtime. initializeReader fills readerClass and reader. connectReader then runs an init method,
 * sets connected, applies power and session, creates the tone generator and registers trigger
 * listeners. disconnectReader and release undo these steps. Most handlers answer on the
 * MethodChannel.Result directly on the calling thread, while the rest wrap it in ReplyOnce and run
 * on executor or inside task objects. Inventory state lives in inventoryActive and
 * inventoryThread, and barcode state in scanning, scanStopTask and barcodeDecoder.
 */
package app.scanner

import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.util.Log
import app.callbacks.MultiplexedCallback
import app.rfid.BaseRfidHandler
import app.rfid.ReaderType
import app.rfid.ReplyOnce
import app.rfid.channels.ReaderBroadcastReceiver
import app.tasks.DeviceTask
import com.rscja.barcode.BarcodeDecoder
import com.rscja.barcode.BarcodeFactory
import com.rscja.deviceapi.interfaces.KeyEventCallback
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Chainway C72 RFID Reader Handler
 * Handles RFID operations for Chainway C72 handheld devices
 */
class ChainwayRfidHandler(context: Context) : BaseRfidHandler(context) {

    @JvmField val logTag = "ChainwayRfidHandler"
    
    // State
    @JvmField var reader: Any? = null
    /**
     * Class that the SDK instance in reader was resolved from. Every reader call looks up its
     * method here by name and invokes it on reader, so both fields must be non-null for any RFID
     * operation. initializeReader sets both, release clears both, and disconnectReader keeps them.
     */
    @JvmField var readerClass: Class<*>? = null
    /**
     * Set by startInventory before the inventory thread starts, and cleared first thing in
     * stopInventory. readSingleTag, writeTag, getVersion, disconnectReader and release check it
     * and stop a running inventory first.
     */
    @JvmField val inventoryActive = AtomicBoolean(false)
    /**
     * Set only by a successful connectReader. setPowerLevel, setSession, startInventory,
     * configureHandheldTrigger, readSingleTag and writeTag reply NO_READER while it is false.
     */
    @JvmField val connected = AtomicBoolean(false)
    /**
     * Dedicated thread running the inventory DeviceTask. stopInventory interrupts it and drops the
     * reference.
     */
    var inventoryThread: Thread? = null
    /**
     * At most one receiver is registered at a time, because registerTriggerReceiver,
     * disconnectReader and release all unregister the current one and null this field.
     */
    var triggerReceiver: ReaderBroadcastReceiver? = null
    /**
     * Created by configureReader on each connect and released on disconnect or release. Beeps are
     * skipped while it is null.
     */
    @JvmField var toneGenerator: ToneGenerator? = null
    /**
     * Opened lazily by openBarcodeDecoder and dropped by closeBarcodeDecoder. stopScan only stops
     * it and leaves it open for reuse.
     */
    @JvmField var barcodeDecoder: BarcodeDecoder? = null

    /**
     * True while a barcode scan is in progress. It is volatile so that a write on one thread, such
     * as in stopScan, is seen by handleScanKey on another.
     */
    @JvmField @Volatile var scanning = false
    /**
     * mainHandler.removeCallbacks matches by identity, so this single instance is what release,
     * disconnectReader and stopScan cancel.
     */
    @JvmField val scanStopTask = ScanRunnable(this, 0)

    // Configuration
    @JvmField val minPowerLevel = 5
    /**
     * Chainway power is set in whole units from minPowerLevel up to this value. configureReader
     * applies this maximum on every connect.
     */
    @JvmField val maxPowerLevel = 30
    /**
     * Top of the Flutter input scale for setPowerLevel. Inputs are clamped to 0..maxInputPower
     * before scaling.
     */
    val maxInputPower = 270
    /**
     * Last accepted session, in the range 0..3, starting at 1. It is kept across disconnects so
     * that configureReader can reapply it.
     */
    var session = 1

    override fun getDeviceType() = ReaderType.CHAINWAY_C72

    /**
     * Fails on every call and never touches the reader.
     */
    override fun setRegion(result: MethodChannel.Result, region: String?) {
        // The region is configured in the Chainway device settings, not from this app
        result.error(
            "REGION_UNSUPPORTED",
            "Chainway C72 đổi vùng tần số trong app cấu hình của máy, không đổi từ đây",
            null
        )
    }

    /**
     * Always replies through success, never through an error. The reply is either an empty list or
     * a single entry for the built-in reader.
     */
    override fun getAvailableReaders(result: MethodChannel.Result) {
        // Check if reader is initialized
        val readers = mutableListOf<Map<String, Any?>>()
        // reader is set by initializeReader alone, so this lists the internal reader even before connectReader
        // has connected it.
        if (reader != null) {
            readers.add(mapOf(
                "name" to "Chainway C72 Internal",
                "address" to "INTERNAL"
            ))
        }
        Log.d(logTag, "Available readers: ${readers.size}")
        result.success(readers)
    }

    /**
     * Answers on the executor from a snapshot of connected and reader. Any Throwable while
     * replying is turned into false.
     */
    fun checkConnected(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute {
            try { reply.success(connected.get() && reader != null) } catch (e: Throwable) { reply.success(false) }
        }
    }

    /**
     * Same test as checkConnected, but it also logs the outcome and any error.
     */
    fun checkReady(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute {
            try {
                // Reader is ready if it's connected and has a reader instance
                val ready = connected.get() && reader != null
                Log.d(logTag, "Reader ready check: $ready")
                reply.success(ready)
            } catch (e: Throwable) { 
                Log.e(logTag, "Error checking reader ready", e)
                reply.success(false)
            }
        }
    }

    /**
     * A null power is rejected on the calling thread. Otherwise the value goes to a DeviceTask
     * with code 12 on the executor, which receives the wrapped reply.
     */
    override fun setPowerDbm(power: Double?, result: MethodChannel.Result) {
        if (power == null) {
            result.error("INVALID_POWER", "Thiếu giá trị công suất", null)
            return
        }
        val reply = ReplyOnce(this, result)
        executor.execute(DeviceTask(this, reply, power, 12))
    }

    /**
     * Deferred to a ReaderStatusTask with code 0 on the executor. This handler does no checks
     * itself.
     */
    override fun getReaderCapabilities(result: MethodChannel.Result) {
        executor.execute(ReaderStatusTask(this, ReplyOnce(this, result), 0))
    }

    /**
     * Uses the ReaderStatusTask constructor that takes the reply first and no code, unlike the two
     * neighbouring handlers.
     */
    override fun prepareBarcodeScanner(result: MethodChannel.Result) {
        executor.execute(ReaderStatusTask(ReplyOnce(this, result), this))
    }

    /**
     * Also deferred to a ReaderStatusTask, this time with code 2.
     */
    override fun startBarcodeScan(result: MethodChannel.Result) {
        executor.execute(ReaderStatusTask(this, ReplyOnce(this, result), 2))
    }

    /**
     * Runs synchronously on the calling thread, unlike setPowerDbm. The mapped value is not
     * stored, so the next connectReader resets power to maxPowerLevel.
     */
    override fun setPowerLevel(level: Int?, result: MethodChannel.Result) {
        if (level == null) {
            result.error("INVALID_POWER", "Power level is required", null)
            return
        }
        try {
            val currentReader = reader ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            val currentReaderClass = readerClass ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            if (!connected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
        
        // Map Flutter power level (0-270) to Chainway range (5-30)
        val chainwayPower = ((level.coerceIn(0, maxInputPower).toFloat() / maxInputPower * (maxPowerLevel - minPowerLevel)).toInt() + minPowerLevel)
            .coerceIn(minPowerLevel, maxPowerLevel)
        
        // Worked example of the mapping above: level 135 gives 135/270 × 25 = 12.5, which
        // truncates to 12, plus 5 = 17. Level 270 gives 30. Levels at or below 0 give 5, and
        // anything above 270 gives 30. A setPower return that is not a Boolean counts as failure.
        val setPowerMethod = currentReaderClass.getMethod("setPower", Int::class.javaPrimitiveType)
        val success = setPowerMethod.invoke(currentReader, chainwayPower) as? Boolean ?: false
        
        if (success) {
            Log.d(logTag, "Power level set to: $chainwayPower (from $level)")
            result.success(true)
        } else {
            result.error("SET_POWER_ERROR", "Failed to set power", null)
        }
        } catch (e: Exception) {
            Log.e(logTag, "Error setting power level", e)
            result.error("SET_POWER_ERROR", e.message, null)
        }
    }

    override fun setSession(requested: Int?, result: MethodChannel.Result) {
        // The session number is 0..3. Null or out-of-range values are rejected before any reader
        // check.
        if (requested == null || requested < 0 || requested > 3) {
            result.error("INVALID_SESSION", "Session must be 0-3", null)
            return
        }
        try {
            val currentReader = reader ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            val currentReaderClass = readerClass ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            if (!connected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
        
        // The session is stored before the reader call. If setSession is missing or throws,
        // configureReader still reapplies this value on the next connectReader, and the caller still
        // receives true.
        session = requested
        
        // Only failures of this reflective call are turned into true. A missing reader earlier
        // still produces NO_READER, and unexpected errors reach the outer catch as
        // SET_SESSION_ERROR.
        try {
            val setSessionMethod = currentReaderClass.getMethod("setSession", Int::class.javaPrimitiveType)
            setSessionMethod.invoke(currentReader, session)
            Log.d(logTag, "Session set to: $session")
            result.success(true)
        } catch (e: Exception) {
            Log.w(logTag, "Session control not available: ${e.message}")
            result.success(true) // Don't fail if session control is not available
        }
        } catch (e: Exception) {
            Log.e(logTag, "Error setting session", e)
            result.error("SET_SESSION_ERROR", e.message, null)
        }
    }

    /**
     * Only ends any barcode scan. No RFID setting changes, and it succeeds even without a
     * connected reader.
     */
    override fun ensureRfidTriggerMode(result: MethodChannel.Result) {
        stopScan()
        result.success(true)
    }

    /**
     * Same behaviour as ensureRfidTriggerMode, and it always replies true.
     */
    override fun stopBarcodeScan(result: MethodChannel.Result) {
        stopScan()
        result.success(true)
    }

    /**
     * Tears everything down. Unlike disconnectReader, it also clears reader, readerClass and
     * connected unconditionally, so initializeReader must run again before connectReader. Most
     * steps have their own catch, so one failure does not stop the rest.
     */
    override fun release() {
        try {
            scanning = false
            mainHandler.removeCallbacks(scanStopTask)
            closeBarcodeDecoder()
            // Inventory is stopped while reader and readerClass are still set and before the tone
            // generator is released. This lets the SDK stopInventory call and the stop beep still
            // run.
            if (inventoryActive.get()) {
                stopInventory()
            }

            triggerReceiver?.let {
                try {
                    context.unregisterReceiver(it)
                    Log.d(logTag, "Trigger receiver unregistered in onDestroy")
                } catch (e: Exception) {
                    Log.w(logTag, "Error unregistering receiver in onDestroy: ${e.message}")
                }
                triggerReceiver = null
            }

            try {
                toneGenerator?.release()
                toneGenerator = null
                Log.d(logTag, "ToneGenerator released")
            } catch (e: Exception) {
                Log.w(logTag, "Error releasing ToneGenerator: ${e.message}")
            }

            val currentReader = reader
            val currentReaderClass = readerClass
            if (currentReader != null && currentReaderClass != null) {
                try {
                    val freeMethod = currentReaderClass.getMethod("free")
                    freeMethod.invoke(currentReader)
                } catch (e: Exception) {
                    Log.w(logTag, "Could not free reader: ${e.message}")
                }
            }

            // Cleared after free so that no later call reaches the freed instance. RFID handlers
            // then fail their null or connected checks.
            reader = null
            readerClass = null
            connected.set(false)
            Log.d(logTag, "ChainwayRfidHandler destroyed")
        } catch (e: Exception) {
            Log.e(logTag, "Error in onDestroy", e)
        }
    }

    /**
     * Only resolves the SDK class and its singleton. The hardware is not initialised until
     * connectReader.
     */
    override fun initializeReader(result: MethodChannel.Result) {
        try {
            Log.d(logTag, "Initializing Chainway RFID reader")
            // Prefer the UART reader class, fall back to the older SDK class
            val sdkClass: Class<*> = try {
                Class.forName("com.rscja.deviceapi.RFIDWithUHFUART")
            } catch (e: ClassNotFoundException) {
                try {
                    Class.forName("com.rscja.deviceapi.RFIDWithUHF")
                } catch (e2: ClassNotFoundException) {
                    Log.e(logTag, "Chainway SDK not found")
                    result.error("SDK_NOT_FOUND", "Chainway SDK not available", null)
                    return
                }
            }
            // readerClass is stored before the instance is checked. A null getInstance therefore
            // leaves readerClass set with reader null, which getAvailableReaders and connectReader
            // still treat as uninitialised.
            readerClass = sdkClass
            // getInstance is static, hence the null receiver. A missing getInstance throws
            // NoSuchMethodException, which ends in the outer catch as INIT_ERROR.
            val instance = sdkClass.getMethod("getInstance")?.invoke(null)
            reader = instance
            if (instance == null) {
                Log.e(logTag, "Failed to get RFIDWithUHFUART instance")
                result.error("INIT_ERROR", "Failed to create RFID instance", null)
                return
            }
            Log.d(logTag, "Chainway RFID reader instance created")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "Error initializing Chainway reader", e)
            result.error("INIT_ERROR", e.message, null)
        }
    }

    /**
     * The no-arg stopInventory logs its own reader errors, so this mostly replies true, even when
     * no inventory was running. In that case it still sends inventoryStopped and beeps.
     */
    override fun stopInventory(result: MethodChannel.Result) {
        try {
            stopInventory()
            Log.d(logTag, "Inventory stopped")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "Error stopping inventory", e)
            result.error("STOP_INVENTORY_ERROR", e.message, null)
        }
    }

    /**
     * An inventory that is already running counts as success, and no second thread is started.
     */
    override fun startInventory(result: MethodChannel.Result) {
        if (!connected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }
        if (inventoryActive.get()) {
            // Already running
            result.success(true)
            return
        }
        try {
            startInventory()
            Log.d(logTag, "Inventory started")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "Error starting inventory", e)
            result.error("START_INVENTORY_ERROR", e.message, null)
        }
    }

    /**
     * Trigger wiring happens in registerTriggerReceiver during connectReader. This handler only
     * ends any barcode scan and replies true.
     */
    override fun configureHandheldTrigger(result: MethodChannel.Result) {
        if (!connected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }
        stopScan()
        Log.d(logTag, "Handheld trigger already configured via key callback")
        result.success(true)
    }

    /**
     * Runs on the calling thread and blocks it, either for the reader call or, in the fallback,
     * for 500 ms.
     */
    override fun readSingleTag(result: MethodChannel.Result) {
        if (!connected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }
        try {
            val currentReader = reader ?: return run {
                result.error("NO_READER", "Reader not available", null)
            }
            val currentReaderClass = readerClass ?: return run {
                result.error("NO_READER", "Reader not available", null)
            }
            
            // A running inventory is stopped first and is not restarted afterwards.
            if (inventoryActive.get()) stopInventory()
            
            try {
                val inventorySingleMethod = currentReaderClass.getMethod("inventorySingleTag")
                // Any non-String return counts as no tag. The reply is true whether or not a tag
                // was found.
                val epcResult = inventorySingleMethod.invoke(currentReader) as? String
                
                if (epcResult != null && epcResult.isNotEmpty()) {
                    playStartBeep()
                    // The -50, 1 and 1 are fixed values passed to sendTagRead, not figures read
                    // from the reader.
                    sendTagRead(epcResult, -50, 1, 1)
                    Log.d(logTag, "Single tag read: $epcResult")
                }
                result.success(true)
            } catch (e: NoSuchMethodException) {
                // Fallback: run a short inventory instead
                Log.w(logTag, "inventorySingleTag not found, using startInventoryTag")
                // This window also emits the inventoryStarted and inventoryStopped events and both
                // beeps. The reply is true regardless of what was read.
                startInventory()
                Thread.sleep(500)
                stopInventory()
                result.success(true)
            }
        } catch (e: Exception) {
            Log.e(logTag, "Error reading single tag", e)
            result.error("READ_ERROR", e.message, null)
        }
    }

    /**
     * A null tagId or null data fails before any reader check. A running inventory is stopped and
     * not restarted.
     */
    override fun writeTag(tagId: String?, data: String?, memoryBank: String, result: MethodChannel.Result) {
        if (tagId == null || data == null) {
            result.error("INVALID_ARGS", "tagId and data are required", null)
            return
        }
        try {
            val currentReader = reader ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            val currentReaderClass = readerClass ?: return run {
                result.error("NO_READER", "Reader not connected", null)
            }
            if (!connected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
        
        // Stop inventory if active
        if (inventoryActive.get()) {
            stopInventory()
        }

        // hexData is what gets written, but the success reply echoes the original data, not
        // hexData.
        val hexData = toHex(data)
        
        try {
            // uppercase() makes "epc" and "EPC" match. An unknown bank name falls back to the USER
            // value 3 instead of failing.
            val bankValue = when (memoryBank.uppercase()) {
                "EPC" -> 1
                "TID" -> 2
                "USER" -> 3
                else -> 3
            }
            
            // Chainway SDK writeData method
            val writeDataMethod = currentReaderClass.getMethod(
                "writeData",
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            
            // Select the tag by its EPC, then write hexData to the chosen bank
            val success = writeDataMethod.invoke(
                currentReader,
                "00000000",
                1,
                2,
                tagId.length / 4,
                tagId,
                bankValue,
                // EPC data starts at word 2 of its bank, after the CRC and PC words.
                if (bankValue == 1) 2 else 0,
                hexData.length / 4,
                hexData
            ) as? Boolean ?: false
            
            // Counts are in 16-bit words of four hex characters each. A 24-character tagId gives a
            // filter count of 6, and a 16-character hexData gives a write count of 4. Integer
            // division drops any remainder, so 18 characters also give 4. A non-Boolean return
            // counts as failure.
            if (success) {
                Log.d(logTag, "Tag write successful: $tagId")
                result.success(mapOf("success" to true, "tagId" to tagId, "data" to data))
            } else {
                Log.e(logTag, "Tag write failed")
                result.error("WRITE_FAILED", "Write operation failed", null)
            }
        } catch (e: NoSuchMethodException) {
            // Only a missing writeData lands here. Errors thrown by the SDK call itself reach the
            // outer catch as WRITE_ERROR.
            Log.w(logTag, "writeData method not found, trying alternative")
            result.error("WRITE_ERROR", "Write not supported on this device", null)
        }
        } catch (e: Exception) {
            Log.e(logTag, "Error writing tag", e)
            result.error("WRITE_ERROR", e.message, null)
        }
    }

    /**
     * Returns false when no barcode scan is active. Otherwise it queues a new ScanRunnable with
     * code 2 on the executor and returns true.
     */
    override fun handleScanKey(): Boolean {
        if (!scanning) {
            return false
        }
        executor.execute(ScanRunnable(this, 2))
        return true
    }

    /**
     * Unlike release, it keeps reader and readerClass. Inventory is stopped before free, so the
     * SDK stopInventory call still has a live instance.
     */
    override fun disconnectReader(result: MethodChannel.Result) {
        try {
            if (inventoryActive.get()) {
                stopInventory()
            }
            scanning = false
            mainHandler.removeCallbacks(scanStopTask)
            closeBarcodeDecoder()
            
            // Release broadcast receiver
            triggerReceiver?.let {
                try {
                    context.unregisterReceiver(it)
                    Log.d(logTag, "Trigger receiver unregistered")
                } catch (e: Exception) {
                    Log.w(logTag, "Error unregistering receiver: ${e.message}")
                }
                triggerReceiver = null
            }
            
            // Release ToneGenerator
            try {
                toneGenerator?.release()
                toneGenerator = null
                Log.d(logTag, "ToneGenerator released")
            } catch (e: Exception) {
                Log.w(logTag, "Error releasing ToneGenerator: ${e.message}")
            }
            
            val currentReader = reader
            val currentReaderClass = readerClass
            
            if (currentReader != null && currentReaderClass != null) {
                try {
                    val freeMethod = currentReaderClass.getMethod("free")
                    freeMethod.invoke(currentReader)
                } catch (e: Exception) {
                    Log.w(logTag, "Could not free reader: ${e.message}")
                }
                
                // reader and readerClass are kept after free. A later connectReader can then run init
                // again without calling initializeReader. connected is only cleared when a reader
                // exists.
                connected.set(false)
            }
            
            Log.d(logTag, "Reader disconnected")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "Error disconnecting reader", e)
            result.error("DISCONNECT_ERROR", e.message, null)
        }
    }

    /**
     * stopInventory runs on the calling thread before the version is fetched on the executor.
     * Inventory stays stopped afterwards.
     */
    fun getVersion(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        if (inventoryActive.get()) {
            stopInventory()
        }
        executor.execute {
            try {
                val r = reader
                val c = readerClass
                if (r != null && c != null) {
                    try {
                        val m = c.getMethod("getVersion")
                        // A null or non-String version is reported as Unknown. A missing
                        // getVersion or an SDK error becomes VERSION_ERROR.
                        reply.success(m.invoke(r) as? String ?: "Unknown")
                    } catch (e: Throwable) { 
                        reply.error("VERSION_ERROR", e.message)
                    }
                } else reply.error("NO_READER", "Reader not available")
            } catch (e: Throwable) { reply.error("VERSION_ERROR", e.message) }
        }
    }

    /**
     * The battery level goes out through sendBatteryEvent, not in the reply, which is just true.
     * Both charging and full count as charging.
     */
    override fun getBatteryStatus(result: MethodChannel.Result) {
        // Get system battery level
        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            if (batteryManager != null) {
                val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
                val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                status == BatteryManager.BATTERY_STATUS_FULL
                
                sendBatteryEvent(level, isCharging)
                result.success(true)
            } else {
                result.error("BATTERY_ERROR", "Battery manager not available", null)
            }
        } catch (e: Exception) {
            Log.e(logTag, "Error getting battery status", e)
            result.error("BATTERY_ERROR", e.message, null)
        }
    }

    /**
     * Needs initializeReader to have set both fields. Only NoSuchMethodException moves on to the
     * next init variant. An init that throws ends in the outer catch as CONNECT_ERROR, and one
     * that returns a non-Boolean counts as failure. If none of the three methods exists, the
     * reader is treated as ready.
     */
    override fun connectReader(result: MethodChannel.Result) {
        try {
            val currentReader = reader ?: return run {
                result.error("NOT_INITIALIZED", "Reader not initialized", null)
            }
            val currentReaderClass = readerClass ?: return run {
                result.error("NOT_INITIALIZED", "Reader not initialized", null)
            }
        
        Log.d(logTag, "Connecting to Chainway internal reader")
        
        // Try different initialization strategies
        val success = try {
            // Strategy 1: init() without parameters
            Log.d(logTag, "Trying init() without parameters")
            val initMethod = currentReaderClass.getMethod("init")
            (initMethod.invoke(currentReader) as? Boolean ?: false).also { 
                Log.d(logTag, "init() result: $it") 
            }
        } catch (e: NoSuchMethodException) {
            Log.d(logTag, "init() not found, trying init(Context)")
            try {
                // Strategy 2: init(Context)
                val initMethod = currentReaderClass.getMethod("init", Context::class.java)
                (initMethod.invoke(currentReader, context) as? Boolean ?: false).also { 
                    Log.d(logTag, "init(Context) result: $it") 
                }
            } catch (e2: NoSuchMethodException) {
                Log.d(logTag, "init(Context) not found, trying initDevice()")
                try {
                    // Strategy 3: initDevice()
                    val initMethod = currentReaderClass.getMethod("initDevice")
                    (initMethod.invoke(currentReader) as? Boolean ?: false).also { 
                        Log.d(logTag, "initDevice() result: $it") 
                    }
                } catch (e3: NoSuchMethodException) {
                    Log.w(logTag, "No suitable init method found, assuming reader is ready")
                    true // Assume reader is ready if no init method found
                }
            }
        }
        
        if (success) {
            // Failures inside configureReader and registerTriggerReceiver are only logged, so the
            // reply is still success. Calling connectReader again repeats both steps, and each one
            // releases what the previous call created.
            connected.set(true)
            configureReader()
            registerTriggerReceiver()
            Log.d(logTag, "Chainway reader connected successfully")
            
            result.success(mapOf(
                "name" to "Chainway C72 Internal",
                "address" to "INTERNAL"
            ))
        } else {
            Log.e(logTag, "Failed to initialize Chainway reader")
            result.error("CONNECT_ERROR", "Failed to initialize reader", null)
        }
        } catch (e: Exception) {
            Log.e(logTag, "Error connecting to Chainway reader", e)
            result.error("CONNECT_ERROR", e.message, null)
        }
    }

    // ==================== Implementation ====================

    fun configureReader() {
        // Power is always reset to maxPowerLevel here, so a value from setPowerLevel does not
        // survive a reconnect, while session is reapplied from the stored field. Each step logs a
        // failure and continues. Inside the tone generator's also block, the field still holds the
        // old instance, because the assignment runs after the block.
        try {
            val currentReader = reader ?: return
            val currentReaderClass = readerClass ?: return
            
            // Set power level
            try {
                val setPowerMethod = currentReaderClass.getMethod("setPower", Int::class.javaPrimitiveType)
                setPowerMethod.invoke(currentReader, maxPowerLevel)
            } catch (e: Exception) {
                Log.w(logTag, "Could not set power: ${e.message}")
            }
            
            // Configure session
            try {
                val setSessionMethod = currentReaderClass.getMethod("setSession", Int::class.javaPrimitiveType)
                setSessionMethod.invoke(currentReader, session)
            } catch (e: Exception) {
                Log.w(logTag, "Session setting not supported: ${e.message}")
            }
            
            // Initialize tone generator
            try {
                // A generator from an earlier connect is released once its replacement exists.
                toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { toneGenerator?.release() }
                Log.d(logTag, "ToneGenerator initialized")
            } catch (e: Exception) {
                Log.w(logTag, "Could not initialize ToneGenerator: ${e.message}")
            }
            
            Log.d(logTag, "Reader configured with power: $maxPowerLevel, session: $session")
            
        } catch (e: Exception) {
            Log.e(logTag, "Error configuring reader", e)
        }
    }

    /**
     * Registers a broadcast receiver and, where the SDK class offers setKeyEventCallback, a key
     * callback as well.
     */
    fun registerTriggerReceiver() {
        try {
            // Any earlier receiver is unregistered first. Otherwise a second connectReader would
            // register a second receiver, and every trigger broadcast would be handled twice.
            triggerReceiver?.let {
                try {
                    context.unregisterReceiver(it)
                    Log.d(logTag, "Unregistered previous trigger receiver")
                } catch (e: Exception) {
                    Log.w(logTag, "Error unregistering receiver: ${e.message}")
                }
                triggerReceiver = null
            }
            
            // Register new receiver for hardware trigger
            triggerReceiver = ReaderBroadcastReceiver(this, 1)
            val filter = IntentFilter().apply {
                addAction("android.rfid.FUN_KEY")
                addAction("com.rscja.android.intent.KEY_DOWN")
                addAction("android.intent.action.FUN_KEY")
                addAction("com.android.server.scannerservice.broadcast")
                addAction("com.rscja.android.intent.KEY_UP")  // For key release events
            }
            // If registration fails, control lands in the outer catch, which also skips the key
            // callback.
            context.registerReceiver(triggerReceiver, filter)
            Log.d(logTag, "Trigger broadcast receiver registered")
            Log.d(logTag, "Listening for actions: android.rfid.FUN_KEY, com.rscja.android.intent.KEY_DOWN, android.intent.action.FUN_KEY, com.android.server.scannerservice.broadcast, com.rscja.android.intent.KEY_UP")
            
            // Also try to set key callback if available (fallback)
            try {
                // These returns leave the whole method, but only after the receiver has been
                // registered.
                val currentReader = reader ?: return
                val currentReaderClass = readerClass ?: return
                val keyCallbackMethod = currentReaderClass.getMethod(
                    "setKeyEventCallback",
                    KeyEventCallback::class.java
                )
                // KeyEventCallback is implemented at runtime as a dynamic proxy. Every interface
                // call goes to the KeyToggleHandler instance passed as the invocation handler.
                val keyCallback = Proxy.newProxyInstance(
                    KeyEventCallback::class.java.classLoader,
                    arrayOf(KeyEventCallback::class.java),
                    KeyToggleHandler(this)
                )
                keyCallbackMethod.invoke(currentReader, keyCallback)
                Log.d(logTag, "Key callback also configured as fallback")
            } catch (e: Exception) {
                Log.d(logTag, "Key callback interface not available (using broadcast only)")
            }
            
        } catch (e: Exception) {
            Log.e(logTag, "Error setting up trigger handler: ${e.message}")
        }
    }

    /**
     * inventoryActive is set before the thread starts, so a second call returns early. The event
     * and start beep fire before any tag is read. The inventory runs on its own Thread with
     * DeviceTask code 13, not on the executor.
     */
    fun startInventory() {
        if (inventoryActive.get()) return
        
        val currentReader = reader ?: return
        val currentReaderClass = readerClass ?: return
        
        inventoryActive.set(true)
        sendEvent(mapOf("type" to "inventoryStarted"))
        playStartBeep()
        
        inventoryThread = Thread(DeviceTask(this, currentReaderClass, currentReader, 13))
        inventoryThread?.start()
    }

    fun stopInventory() {
        // Cleared first, before any reader call, so startInventory can run again even if the SDK
        // stop fails.
        inventoryActive.set(false)
        
        try {
            val currentReader = reader
            val currentReaderClass = readerClass
            
            if (currentReader != null && currentReaderClass != null) {
                val stopMethod = currentReaderClass.getMethod("stopInventory")
                stopMethod.invoke(currentReader)
            }
            
            // interrupt only signals the thread. This method does not wait for it to end.
            inventoryThread?.interrupt()
            inventoryThread = null
        } catch (e: Exception) {
            Log.e(logTag, "Error stopping inventory: ${e.message}")
        }
        
        // This event and the stop beep happen on every call, whether or not inventory was running.
        sendEvent(mapOf("type" to "inventoryStopped"))
        
        // Play stop beep
        try {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100)
            // A separate thread runs ScanRunnable with code 3 after the tone starts. This method
            // does not wait for it.
            val stopBeepThread = Thread(ScanRunnable(this, 3))

            stopBeepThread.start()
        } catch (e: Exception) {
            Log.e(logTag, "Could not play stop beep: ${e.message}")
        }
    }

    /**
     * wasScanning limits the decoder stopScan call to scans that were running. The pending
     * scanStopTask is cancelled either way, and the decoder stays open.
     */
    fun stopScan() {
        val wasScanning = scanning
        scanning = false
        mainHandler.removeCallbacks(scanStopTask)
        if (wasScanning) {
            try {
                barcodeDecoder?.stopScan()
            } catch (e: Throwable) {
                Log.e(logTag, "Error stopping barcode scan: ${e.message}")
            }
        }
    }

    /**
     * The field is cleared before stop and close, so even if they throw, the next
     * openBarcodeDecoder will not reuse this instance.
     */
    fun closeBarcodeDecoder() {
        val decoder = barcodeDecoder ?: return
        barcodeDecoder = null
        try {
            decoder.stopScan()
            decoder.close()
        } catch (e: Throwable) {
            Log.e(logTag, "Error closing barcode decoder: ${e.message}")
        }
    }

    /**
     * Returns the current decoder if it is open. Otherwise it tries the existing closed instance
     * or a new one from BarcodeFactory. The field is set only after open(context) succeeds, so a
     * failed open returns null and leaves the field as it was.
     */
    fun openBarcodeDecoder(): BarcodeDecoder? {
        barcodeDecoder?.let { if (it.isOpen) return it }
        return try {
            val decoder = barcodeDecoder
                ?: BarcodeFactory.getInstance().barcodeDecoder
            if (decoder == null || !decoder.open(context)) {
                Log.w(logTag, "Barcode decoder not available on this device")
                return null
            }
            // The decode callback is attached on every successful open, with this handler and code
            // 24.
            decoder.setDecodeCallback(MultiplexedCallback(this, 24))
            barcodeDecoder = decoder
            decoder
        } catch (e: Throwable) {
            Log.e(logTag, "Could not open barcode decoder: ${e.message}")
            null
        }
    }

    /**
     * Plays nothing before connectReader has created the generator or after it has been released.
     * Errors are only logged.
     */
    fun playStartBeep() {
        try {
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        } catch (e: Exception) {
            Log.e(logTag, "Could not play start beep: ${e.message}")
        }
    }
}

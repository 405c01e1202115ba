/*
 * Drives an internal UHF RFID reader whose SDK is reached only through reflection.
 * initializeReader finds the reader class and its singleton. connectReader then runs the first
 * init method the class offers, applies power, session and a tone generator, and registers trigger
 * listeners. Inventory runs on a background thread that polls the reader's tag buffer, pulls EPC,
 * RSSI and count from each tag object by trying several field names, and passes them to
 * sendTagReadEvent. isScanning, isConnected and inventoryThread are shared by the caller's thread,
 * the mainHandler trigger handlers and the inventory thread. Calls must come in the order
 * initializeReader, connectReader, then any reader operation; disconnectReader keeps the
 * singleton, while onDestroy drops it.
 */
package com.pritevio.pritevio_mobile.rfid.chainway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.ToneGenerator
import android.os.BatteryManager
import android.util.Log
import com.pritevio.pritevio_mobile.rfid.BaseRfidHandler
import com.pritevio.pritevio_mobile.rfid.RfidDeviceType
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handler for Chainway C72/UHF reader devices, accessed via reflection
 */
class ChainwayRfidHandler(context: Context) : BaseRfidHandler(context) {

    override val TAG = "ChainwayRfidHandler"

    /**
     * Singleton returned by the SDK's static getInstance. It is set by initializeReader and
     * cleared only in onDestroy, so every reflective call below checks it and rfidReaderClass for
     * null first.
     */
    private var rfidReader: Any? = null
    /**
     * Whichever of the two candidate reader classes loaded. Every SDK method is looked up on it by
     * name and parameter types at the moment of each call.
     */
    private var rfidReaderClass: Class<*>? = null
    /**
     * Set before the inventory thread starts and cleared by stopInventoryInternal. The polling
     * loop, the trigger handlers and the public methods all read it from different threads, hence
     * the atomic.
     */
    private val isScanning = AtomicBoolean(false)
    /**
     * True only between a successful connectReader and the next disconnectReader or onDestroy.
     * Trigger presses and most operations are refused while it is false.
     */
    private val isConnected = AtomicBoolean(false)
    /**
     * Volatile so the polling loop sees the reference written by the thread that starts or stops
     * inventory. A loop whose own thread no longer matches this field exits.
     */
    @Volatile private var inventoryThread: Thread? = null
    /**
     * Kept so a second connect, a disconnect or onDestroy can unregister the same receiver instead
     * of stacking registrations.
     */
    private var triggerReceiver: BroadcastReceiver? = null
    /**
     * Created in configureReader and released in disconnectReader and onDestroy. The beep helpers
     * play nothing while it is null.
     */
    private var toneGenerator: ToneGenerator? = null

    // Default settings
    private val CHAINWAY_MIN_POWER = 5
    /**
     * Bounds of the reader's own power scale. configureReader applies the maximum on every
     * connect, and mapPowerLevel never returns a value outside this range.
     */
    private val CHAINWAY_MAX_POWER = 30
    /**
     * Top of the incoming power scale that setPowerLevel accepts; larger values are clamped to it.
     */
    private val ZEBRA_MAX_POWER = 270
    /**
     * Cached session, starting at 1. setSession updates it and configureReader applies it on each
     * connect, so a value set earlier is reapplied after a reconnect.
     */
    private var currentSession = 1

    // Chainway C72 Internal UHF broadcast actions
    companion object {
        /**
         * Broadcast actions the trigger receiver listens for. The first four are all treated as a
         * trigger press, and ACTION_TRIGGER_UP is registered but only logged.
         */
        const val ACTION_TRIGGER_DOWN = "android.rfid.FUN_KEY"
        const val ACTION_TRIGGER_DOWN_ALT = "com.rscja.android.intent.KEY_DOWN"
        const val ACTION_TRIGGER_DOWN_ALT2 = "android.intent.action.FUN_KEY"
        const val ACTION_TRIGGER_DOWN_ALT3 = "com.android.server.scannerservice.broadcast"
        const val ACTION_TRIGGER_UP = "com.rscja.android.intent.KEY_UP"
    }

    override fun getDeviceType(): RfidDeviceType = RfidDeviceType.CHAINWAY_C72

    /**
     * Loads the SDK reader class and its singleton without connecting. The result is true once the
     * singleton exists. Errors are SDK_NOT_FOUND when neither class loads, and INIT_ERROR for
     * everything else.
     */
    override fun initializeReader(result: MethodChannel.Result) {
        try {
            Log.d(TAG, "Initializing Chainway RFID reader")

            // Try to load the Chainway SDK class using reflection
            rfidReaderClass = try {
                // Try UHF UART first (for C72 internal), then fallback to UHF
                Class.forName("com.rscja.deviceapi.RFIDWithUHFUART")
            } catch (e: ClassNotFoundException) {
                // The UART class is tried first. The return below leaves initializeReader itself,
                // so rfidReaderClass is not assigned when neither class is present.
                try {
                    Class.forName("com.rscja.deviceapi.RFIDWithUHF")
                } catch (e2: ClassNotFoundException) {
                    Log.e(TAG, "Chainway SDK not found")
                    result.error("SDK_NOT_FOUND", "Chainway SDK not available", null)
                    return
                }
            }

            // Get instance via reflection
            val getInstanceMethod = rfidReaderClass?.getMethod("getInstance")
            // getInstance is static, so it is invoked with a null receiver. A class without it
            // throws NoSuchMethodException, which the outer catch reports as INIT_ERROR.
            rfidReader = getInstanceMethod?.invoke(null)

            if (rfidReader == null) {
                Log.e(TAG, "Failed to get RFIDWithUHFUART instance")
                result.error("INIT_ERROR", "Failed to create RFID instance", null)
                return
            }

            Log.d(TAG, "Chainway RFID reader instance created")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Chainway reader", e)
            result.error("INIT_ERROR", e.message, null)
        }
    }

    /**
     * Reports at most one entry, and only after initializeReader has produced the singleton.
     * Connection state is not checked, so an initialized but unconnected reader is still listed.
     */
    override fun getAvailableReaders(result: MethodChannel.Result) {
        val readers = mutableListOf<Map<String, String>>()

        // Chainway C72 has internal UHF, report it as available if instance exists
        if (rfidReader != null) {
            readers.add(mapOf(
                "name" to "Chainway C72 Internal",
                "address" to "INTERNAL"
            ))
        }

        Log.d(TAG, "Available readers: ${readers.size}")
        result.success(readers)
    }

    /**
     * Requires initializeReader to have run. On success the reader is marked connected, configured
     * and given trigger listeners, and the same name and address map that getAvailableReaders
     * lists is returned.
     */
    override fun connectReader(result: MethodChannel.Result) {
        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader == null || clazz == null) {
                result.error("NOT_INITIALIZED", "Reader not initialized", null)
                return
            }

            Log.d(TAG, "Connecting to Chainway internal reader")

            // Try to initialize the reader: init(), then init(Context), then initDevice()
            var initialized = false
            // Only NoSuchMethodException moves on to the next candidate. An exception thrown
            // inside an init call escapes to the outer catch as CONNECT_ERROR, and a non-Boolean
            // return counts as false.
            try {
                Log.d(TAG, "Trying init() without parameters")
                val initMethod = clazz.getMethod("init")
                initialized = initMethod.invoke(reader) as? Boolean ?: false
                Log.d(TAG, "init() result: $initialized")
            } catch (e: NoSuchMethodException) {
                Log.d(TAG, "init() not found, trying init(Context)")
                try {
                    val initMethod = clazz.getMethod("init", Context::class.java)
                    initialized = initMethod.invoke(reader, context) as? Boolean ?: false
                    Log.d(TAG, "init(Context) result: $initialized")
                } catch (e2: NoSuchMethodException) {
                    Log.d(TAG, "init(Context) not found, trying initDevice()")
                    try {
                        val initMethod = clazz.getMethod("initDevice")
                        initialized = initMethod.invoke(reader) as? Boolean ?: false
                        Log.d(TAG, "initDevice() result: $initialized")
                    } catch (e3: NoSuchMethodException) {
                        // With none of the three methods present, the reader is treated as ready
                        // and the connection proceeds without any init call.
                        Log.w(TAG, "No suitable init method found, assuming reader is ready")
                        initialized = true
                    }
                }
            }

            // isConnected is set before setupKeyCallback registers listeners, so a trigger press
            // arriving right after registration is acted on rather than refused as disconnected.
            if (initialized) {
                isConnected.set(true)
                configureReader()
                setupKeyCallback()
                Log.d(TAG, "Chainway reader connected successfully")
                result.success(mapOf(
                    "name" to "Chainway C72 Internal",
                    "address" to "INTERNAL"
                ))
            } else {
                Log.e(TAG, "Failed to initialize Chainway reader")
                result.error("CONNECT_ERROR", "Failed to initialize reader", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to Chainway reader", e)
            result.error("CONNECT_ERROR", e.message, null)
        }
    }

    /**
     * Best-effort setup after connect. Each step has its own catch, so a missing setPower or
     * setSession method does not stop the others, and nothing here can fail the connect.
     */
    private fun configureReader() {
        try {
            val reader = rfidReader ?: return
            val clazz = rfidReaderClass ?: return

            // Set default power
            try {
                // Power starts at CHAINWAY_MAX_POWER (30) on every connect, whatever setPowerLevel
                // chose before.
                val setPowerMethod = clazz.getMethod("setPower", Int::class.java)
                setPowerMethod.invoke(reader, CHAINWAY_MAX_POWER)
            } catch (e: Exception) {
                Log.w(TAG, "Could not set power: ${e.message}")
            }

            // Set session (may not be available)
            try {
                val setSessionMethod = clazz.getMethod("setSession", Int::class.java)
                setSessionMethod.invoke(reader, currentSession)
            } catch (e: Exception) {
                Log.w(TAG, "Session setting not supported: ${e.message}")
            }

            // Initialize ToneGenerator for sound feedback
            try {
                // A generator from an earlier connect is released once its replacement exists.
                toneGenerator = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { toneGenerator?.release() }
                Log.d(TAG, "ToneGenerator initialized")
            } catch (e: Exception) {
                Log.w(TAG, "Could not initialize ToneGenerator: ${e.message}")
            }

            Log.d(TAG, "Reader configured with power: $CHAINWAY_MAX_POWER, session: $currentSession")
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring reader", e)
        }
    }

    /**
     * Play a short beep to indicate scanning started
     */
    private fun playStartBeep() {
        // The duration argument is in milliseconds, so this is a 100 ms beep.
        try {
            toneGenerator?.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 100)
        } catch (e: Exception) {
            Log.w(TAG, "Could not play start beep: ${e.message}")
        }
    }

    /**
     * Play a double beep to indicate scanning stopped
     */
    private fun playStopBeep() {
        // The second tone is played from a short-lived thread 150 ms later, so the caller is not
        // blocked for the gap.
        try {
            toneGenerator?.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 100)
            // Play second beep after short delay
            Thread {
                Thread.sleep(150)
                toneGenerator?.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 100)
            }.start()
        } catch (e: Exception) {
            Log.w(TAG, "Could not play stop beep: ${e.message}")
        }
    }

    /**
     * Registers a broadcast receiver for the trigger actions and, when the SDK offers it, a
     * key-event callback proxy; both route a press to the same toggle. Any earlier receiver is
     * unregistered first, so repeated connects leave one receiver registered.
     */
    private fun setupKeyCallback() {
        try {
            // Unregister previous receiver if exists
            if (triggerReceiver != null) {
                try {
                    context.unregisterReceiver(triggerReceiver)
                    Log.d(TAG, "Unregistered previous trigger receiver")
                } catch (e: Exception) {
                    Log.w(TAG, "Error unregistering receiver: ${e.message}")
                }
                triggerReceiver = null
            }

            // Chainway C72 uses broadcast intents for trigger
            triggerReceiver = object : BroadcastReceiver() {
                // Runs for every broadcast matching the filter; all extras are logged before the
                // action is matched.
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent == null) return
                    val action = intent.action

                    Log.d(TAG, "=== Received broadcast action: $action ===")

                    // Log all extras for debugging
                    intent.extras?.let { extras ->
                        Log.d(TAG, "Broadcast extras:")
                        for (key in extras.keySet()) {
                            Log.d(TAG, "  $key = ${extras.get(key)}")
                        }
                    }

                    // Toggle mode: each press flips between start and stop. The decision is posted
                    // to mainHandler, so the isScanning check and the start or stop run together
                    // on one thread. A press while disconnected is only logged.
                    when (action) {
                        ACTION_TRIGGER_DOWN,
                        ACTION_TRIGGER_DOWN_ALT,
                        ACTION_TRIGGER_DOWN_ALT2,
                        ACTION_TRIGGER_DOWN_ALT3 -> {
                            Log.d(TAG, "Physical trigger pressed - TOGGLE MODE")
                            if (isConnected.get()) {
                                mainHandler.post {
                                    if (isScanning.get()) {
                                        Log.d(TAG, "Currently scanning - stopping inventory")
                                        stopInventoryInternal()
                                    } else {
                                        Log.d(TAG, "Not scanning - starting inventory")
                                        startInventoryInternal()
                                    }
                                }
                            } else {
                                Log.w(TAG, "Reader not connected")
                            }
                        }
                        ACTION_TRIGGER_UP -> {
                            Log.d(TAG, "Physical trigger released - ignored in toggle mode")
                        }
                        else -> {
                            Log.d(TAG, "Unknown action received: $action")
                        }
                    }
                }
            }

            val filter = IntentFilter().apply {
                addAction(ACTION_TRIGGER_DOWN)
                addAction(ACTION_TRIGGER_DOWN_ALT)
                addAction(ACTION_TRIGGER_DOWN_ALT2)
                addAction(ACTION_TRIGGER_DOWN_ALT3)
                addAction(ACTION_TRIGGER_UP)  // Keep listening for UP but don't act on it
            }
            // Registered on the handler's context. disconnectReader and onDestroy unregister it
            // from that same context.
            context.registerReceiver(triggerReceiver, filter)

            Log.d(TAG, "Trigger broadcast receiver registered")
            Log.d(TAG, "Listening for actions: $ACTION_TRIGGER_DOWN, $ACTION_TRIGGER_DOWN_ALT, $ACTION_TRIGGER_DOWN_ALT2, $ACTION_TRIGGER_DOWN_ALT3, $ACTION_TRIGGER_UP")

            // Also try key callback interface as fallback
            try {
                // These returns leave setupKeyCallback entirely. They come after the receiver is
                // registered, so broadcast handling stays in place either way.
                val reader = rfidReader ?: return
                val clazz = rfidReaderClass ?: return
                val callbackClass = Class.forName("com.rscja.deviceapi.interfaces.KeyEventCallback")
                // A dynamic proxy implements the SDK's callback interface without compile-time
                // access to it. onKeyDown toggles inventory just like the broadcast path, onKeyUp
                // is only logged, and every method call on the proxy returns null.
                val proxy = Proxy.newProxyInstance(
                    callbackClass.classLoader,
                    arrayOf(callbackClass)
                ) { _, method, args ->
                    when (method.name) {
                        "onKeyDown" -> {
                            // A missing or non-Int first argument is logged as key code 0. The key
                            // code does not affect the toggle.
                            val keyCode = args?.get(0) as? Int ?: 0
                            Log.d(TAG, "Key callback down: $keyCode - TOGGLE MODE")
                            if (isConnected.get()) {
                                mainHandler.post {
                                    if (isScanning.get()) {
                                        stopInventoryInternal()
                                    } else {
                                        startInventoryInternal()
                                    }
                                }
                            }
                        }
                        "onKeyUp" -> {
                            val keyCode = args?.get(0) as? Int ?: 0
                            Log.d(TAG, "Key callback up: $keyCode - ignored in toggle mode")
                        }
                    }
                    null
                }
                // Any failure here, from a missing interface class to a missing setter, falls to
                // the catch below and leaves only the broadcast receiver.
                val setKeyCallbackMethod = clazz.getMethod("setKeyEventCallback", callbackClass)
                setKeyCallbackMethod.invoke(reader, proxy)
                Log.d(TAG, "Key callback also configured as fallback")
            } catch (e: Exception) {
                // This is fine, broadcast receiver should handle it
                Log.d(TAG, "Key callback interface not available (using broadcast only)")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up trigger handler: ${e.message}")
        }
    }

    /**
     * Stops a running inventory, removes the trigger receiver, releases the tone generator and
     * calls the SDK's free. The singleton is kept, so connectReader can run again without
     * initializeReader. Failures in these steps are only logged, and the result is still true.
     */
    override fun disconnectReader(result: MethodChannel.Result) {
        try {
            if (isScanning.get()) {
                stopInventoryInternal()
            }
            // Unregister broadcast receiver
            if (triggerReceiver != null) {
                try {
                    context.unregisterReceiver(triggerReceiver)
                    Log.d(TAG, "Trigger receiver unregistered")
                } catch (e: Exception) {
                    Log.w(TAG, "Error unregistering receiver: ${e.message}")
                }
                triggerReceiver = null
            }
            // Release ToneGenerator
            try {
                toneGenerator?.release()
                toneGenerator = null
                Log.d(TAG, "ToneGenerator released")
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing ToneGenerator: ${e.message}")
            }
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader != null && clazz != null) {
                try {
                    val freeMethod = clazz.getMethod("free")
                    freeMethod.invoke(reader)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not free reader: ${e.message}")
                }
                // isConnected is cleared only when the reader and class exist, even if free
                // failed.
                isConnected.set(false)
            }
            Log.d(TAG, "Reader disconnected")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting reader", e)
            result.error("DISCONNECT_ERROR", e.message, null)
        }
    }

    /**
     * Needs a connected reader. A call while already scanning succeeds without starting a second
     * thread.
     */
    override fun startInventory(result: MethodChannel.Result) {
        if (!isConnected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }

        if (isScanning.get()) {
            result.success(true)
            return
        }

        try {
            startInventoryInternal()
            Log.d(TAG, "Inventory started")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting inventory", e)
            result.error("START_INVENTORY_ERROR", e.message, null)
        }
    }

    /**
     * Marks scanning and emits the started event and beep on the calling thread, then hands the
     * SDK start call and buffer polling to a new thread, so the caller returns before the reader
     * confirms. The early isScanning check turns repeated calls, such as a quick second trigger
     * press, into no-ops.
     */
    private fun startInventoryInternal() {
        if (isScanning.get()) return

        val reader = rfidReader ?: return
        val clazz = rfidReaderClass ?: return

        isScanning.set(true)
        sendInventoryStartedEvent()

        // Play beep to indicate scanning started
        playStartBeep()

        inventoryThread = Thread {
            try {
                // Try different startInventoryTag method signatures
                var started = false
                try {
                    Log.d(TAG, "Trying startInventoryTag() without parameters")
                    val startMethod = clazz.getMethod("startInventoryTag")
                    started = startMethod.invoke(reader) as? Boolean ?: false
                    Log.d(TAG, "startInventoryTag() result: $started")
                } catch (e: NoSuchMethodException) {
                    Log.d(TAG, "startInventoryTag() not found, trying startInventoryTag(int, int)")
                    try {
                        val startMethod = clazz.getMethod("startInventoryTag", Int::class.java, Int::class.java)
                        started = startMethod.invoke(reader, 0, 0) as? Boolean ?: false
                        Log.d(TAG, "startInventoryTag(int, int) result: $started")
                    } catch (e2: NoSuchMethodException) {
                        Log.d(TAG, "startInventoryTag(int, int) not found, trying inventoryTag()")
                        try {
                            val inventoryMethod = clazz.getMethod("inventoryTag")
                            started = inventoryMethod.invoke(reader) as? Boolean ?: false
                            Log.d(TAG, "inventoryTag() result: $started")
                        } catch (e3: NoSuchMethodException) {
                            Log.e(TAG, "No suitable inventory start method found!")
                            isScanning.set(false)
                            return@Thread
                        }
                    }
                }

                if (!started) {
                    Log.e(TAG, "Failed to start inventory")
                    isScanning.set(false)
                    // The started event went out before the thread ran, so a stopped one follows.
                    sendInventoryStoppedEvent()
                    return@Thread
                }

                Log.d(TAG, "Inventory started successfully, reading tags from buffer...")

                // Get readTagFromBuffer method
                val readTagMethod = clazz.getMethod("readTagFromBuffer")
                // readTagFromBuffer and the tag entity class are looked up once per run, not once
                // per poll. If either is missing, the thread ends through its outer catch.
                val uhfTagInfoClass = Class.forName("com.rscja.deviceapi.entity.UHFTAGInfo")
                // Limits the field dump below to the first tag of each inventory run.
                var firstTagLogged = false

                // The loop runs until stopInventoryInternal clears isScanning, or a later start
                // puts another thread in inventoryThread. Null results and objects that are not
                // UHFTAGInfo are skipped without pausing, so it polls the buffer continuously.
                while (isScanning.get() && inventoryThread === Thread.currentThread()) {
                    // Each iteration makes one reflective buffer read. An exception from this
                    // invoke ends the thread through the outer catch, while an error extracting
                    // fields only skips that tag.
                    val tag = readTagMethod.invoke(reader)

                    if (tag != null && uhfTagInfoClass.isInstance(tag)) {
                        try {
                            // Log all available fields from UHFTAGInfo for debugging
                            if (!firstTagLogged) {
                                Log.d(TAG, "=== UHFTAGInfo available fields ===")
                                uhfTagInfoClass.declaredFields.forEach { field ->
                                    field.isAccessible = true
                                    try {
                                        val value = field.get(tag)
                                        Log.d(TAG, "Field: ${field.name} = $value (type: ${field.type.simpleName})")
                                    } catch (e: Exception) {
                                        Log.d(TAG, "Field: ${field.name} (cannot access)")
                                    }
                                }
                                Log.d(TAG, "=================================")
                                firstTagLogged = true
                            }

                            // Try to extract EPC
                            var epc: String? = null
                            // Names are tried in order, and the first declared field holding a
                            // String wins. A field that exists but holds null or a non-String
                            // value is passed over for the next name.
                            val possibleEpcFieldNames = listOf("EPC", "epc", "mEPC", "tagId", "TagId")
                            for (fieldName in possibleEpcFieldNames) {
                                try {
                                    val field = uhfTagInfoClass.getDeclaredField(fieldName)
                                    field.isAccessible = true
                                    epc = field.get(tag) as? String
                                    if (epc != null) {
                                        Log.d(TAG, "Found EPC in field: $fieldName")
                                        break
                                    }
                                } catch (e: Exception) {
                                    // Continue to next field name
                                }
                            }

                            // Try to extract RSSI
                            var rssi: Int = -50
                            // Unlike the EPC search, the first field that exists ends the search
                            // even if its value cannot be parsed, which gives -50. A String such
                            // as "-65.3" parses as a Double and truncates to -65, while "abc"
                            // gives -50, as does a missing field.
                            val possibleRssiFieldNames = listOf("RSSI", "rssi", "mRSSI", "Rssi")
                            for (fieldName in possibleRssiFieldNames) {
                                try {
                                    val field = uhfTagInfoClass.getDeclaredField(fieldName)
                                    field.isAccessible = true
                                    val value = field.get(tag)
                                    // RSSI may be a String or a number
                                    rssi = when (value) {
                                        is String -> {
                                            // Try to parse string to int
                                            value.toDoubleOrNull()?.toInt() ?: value.toIntOrNull() ?: -50
                                        }
                                        is Int -> value
                                        is Float -> value.toInt()
                                        is Double -> value.toInt()
                                        else -> -50
                                    }
                                    break
                                } catch (e: Exception) {
                                    // Continue to next field name
                                }
                            }

                            // Try to extract Count (number of times read)
                            var readCount: Int = 1
                            // The first existing field wins. A String is parsed as an Int, an Int
                            // is used as is, and any other type, including null or a Long, falls
                            // back to 1.
                            val possibleCountFieldNames = listOf("Count", "count", "mCount", "readCount")
                            for (fieldName in possibleCountFieldNames) {
                                try {
                                    val field = uhfTagInfoClass.getDeclaredField(fieldName)
                                    field.isAccessible = true
                                    val value = field.get(tag)
                                    readCount = when (value) {
                                        is String -> value.toIntOrNull() ?: 1
                                        is Int -> value
                                        else -> 1
                                    }
                                    break
                                } catch (e: Exception) {
                                    // Continue to next field name
                                }
                            }

                            // Send event if we found EPC
                            if (!epc.isNullOrEmpty()) {
                                // A tag whose EPC could not be found, or is empty, is logged and
                                // dropped. The antenna is always reported as 1.
                                Log.d(TAG, "Tag read: EPC=$epc, RSSI=$rssi, Count=$readCount")
                                sendTagReadEvent(
                                    tagId = epc,
                                    rssi = rssi,
                                    count = readCount,
                                    antenna = 1
                                )
                            } else {
                                Log.w(TAG, "Tag found but EPC is null or empty")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error reading tag data", e)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // Only an InterruptedException thrown directly on this thread lands here.
                // Exceptions raised inside reflective invokes arrive wrapped in
                // InvocationTargetException and go to the general catch.
                Log.d(TAG, "Inventory thread interrupted")
            } catch (e: Exception) {
                Log.e(TAG, "Error in inventory thread", e)
            } finally {
                Log.d(TAG, "Inventory thread finished")
            }
        }
        // Assigned before it starts, so the thread's loop finds itself in inventoryThread.
        inventoryThread?.start()
    }

    /**
     * A stop is always attempted, even when no inventory is running, so the stopped event and
     * double beep follow every call.
     */
    override fun stopInventory(result: MethodChannel.Result) {
        try {
            stopInventoryInternal()
            Log.d(TAG, "Inventory stopped")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping inventory", e)
            result.error("STOP_INVENTORY_ERROR", e.message, null)
        }
    }

    /**
     * isScanning is cleared first, so the polling loop exits on its next check even if the SDK
     * stop call throws. When that call returns normally, the thread is interrupted and
     * inventoryThread is nulled, which also fails the loop's identity test. The stopped event and
     * beep go out either way.
     */
    private fun stopInventoryInternal() {
        isScanning.set(false)

        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader != null && clazz != null) {
                val stopMethod = clazz.getMethod("stopInventory")
                stopMethod.invoke(reader)
            }
            inventoryThread?.interrupt()
            inventoryThread = null
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping inventory: ${e.message}")
        }

        sendInventoryStoppedEvent()

        // Play double beep to indicate scanning stopped
        playStopBeep()
    }

    /**
     * Takes power on the 0–270 scale of ZEBRA_MAX_POWER and converts it with mapPowerLevel. It
     * reports failure when setPower returns false or anything other than a Boolean.
     */
    override fun setPowerLevel(power: Int?, result: MethodChannel.Result) {
        if (power == null) {
            result.error("INVALID_POWER", "Power level is required", null)
            return
        }

        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader == null || clazz == null || !isConnected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }

            // Map Zebra power (0-270) to Chainway power (5-30)
            val chainwayPower = mapPowerLevel(power)

            val setPowerMethod = clazz.getMethod("setPower", Int::class.java)
            val success = setPowerMethod.invoke(reader, chainwayPower) as? Boolean ?: false
            if (success) {
                Log.d(TAG, "Power level set to: $chainwayPower (from $power)")
                result.success(true)
            } else {
                result.error("SET_POWER_ERROR", "Failed to set power", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting power level", e)
            result.error("SET_POWER_ERROR", e.message, null)
        }
    }

    /**
     * Clamps the input to 0..ZEBRA_MAX_POWER, scales it linearly onto the 25-step span above
     * CHAINWAY_MIN_POWER, and truncates. Example: 135 gives 135/270 = 0.5, times 25 is 12.5,
     * truncated to 12, plus 5 is 17. 270 gives 30, 0 or any negative gives 5, and 300 is clamped
     * to 270 and gives 30.
     */
    private fun mapPowerLevel(zebraPower: Int): Int {
        // Simple linear mapping
        val clamped = zebraPower.coerceIn(0, ZEBRA_MAX_POWER)
        val range = CHAINWAY_MAX_POWER - CHAINWAY_MIN_POWER
        return (CHAINWAY_MIN_POWER + ((clamped.toFloat() / ZEBRA_MAX_POWER) * range).toInt())
            .coerceIn(CHAINWAY_MIN_POWER, CHAINWAY_MAX_POWER)
    }

    /**
     * Accepts sessions 0 to 3 only. The value is cached before the SDK call, and any failure of
     * that call, including a missing method, still returns true. The cached session is what
     * configureReader applies on the next connect.
     */
    override fun setSession(session: Int?, result: MethodChannel.Result) {
        if (session == null || session !in 0..3) {
            result.error("INVALID_SESSION", "Session must be 0-3", null)
            return
        }

        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader == null || clazz == null || !isConnected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }

            currentSession = session

            // setSession may not be available on the reader
            try {
                val setSessionMethod = clazz.getMethod("setSession", Int::class.java)
                setSessionMethod.invoke(reader, session)
                Log.d(TAG, "Session set to: $session")
                result.success(true)
            } catch (e: Exception) {
                Log.w(TAG, "Session control not available: ${e.message}")
                result.success(true) // Still return success as cached session
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting session", e)
            result.error("SET_SESSION_ERROR", e.message, null)
        }
    }

    /**
     * Reads the handset battery through BatteryManager, not anything on the reader. Capacity is a
     * percentage, and both charging and full count as charging. The values go out through
     * sendBatteryEvent, and the result itself is only true.
     */
    override fun getBatteryStatus(result: MethodChannel.Result) {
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
            Log.e(TAG, "Error getting battery status", e)
            result.error("BATTERY_ERROR", e.message, null)
        }
    }

    /**
     * Stops any running inventory, converts data with stringToHex, and calls the SDK's
     * nine-argument writeData with the bank chosen from memoryBank.
     */
    override fun writeTag(tagId: String, data: String, memoryBank: String, result: MethodChannel.Result) {
        if (tagId == null || data == null) {
            result.error("INVALID_ARGS", "tagId and data are required", null)
            return
        }

        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader == null || clazz == null || !isConnected.get()) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }

            // Stop scanning before write
            if (isScanning.get()) {
                stopInventoryInternal()
            }

            // Convert string data to hex
            val hexData = stringToHex(data)

            // Map memory bank
            val membankInt = when (memoryBank.uppercase()) {
                "EPC" -> 1
                "TID" -> 2
                "USER" -> 3
                else -> 3
            }

            // Memory bank names are matched case-insensitively: EPC maps to 1, TID to 2, and USER
            // or any unknown name to 3.
            try {
                val writeMethod = clazz.getMethod(
                    "writeData",
                    String::class.java,
                    Int::class.java,
                    Int::class.java,
                    Int::class.java,
                    String::class.java,
                    Int::class.java,
                    Int::class.java,
                    Int::class.java,
                    String::class.java
                )

                // Lengths are passed in groups of four characters: a 24-character tagId gives 6,
                // and an 8-character hexData gives 2. Integer division drops any remainder. A
                // non-Boolean return counts as failure.
                val success = writeMethod.invoke(
                    reader,
                    "00000000",
                    1,
                    2,
                    tagId.length / 4,
                    tagId,
                    membankInt,
                    // EPC data starts at word 2 of its bank, after the CRC and PC words.
                    if (membankInt == 1) 2 else 0,
                    hexData.length / 4,
                    hexData
                ) as? Boolean ?: false

                if (success) {
                    Log.d(TAG, "Tag write successful: $tagId")
                    result.success(mapOf(
                        "success" to true,
                        "tagId" to tagId,
                        "data" to data
                    ))
                } else {
                    Log.e(TAG, "Tag write failed")
                    result.error("WRITE_FAILED", "Write operation failed", null)
                }
            } catch (e: NoSuchMethodException) {
                // Only a missing writeData is reported as unsupported. Other reflective failures
                // reach the outer catch as WRITE_ERROR.
                Log.w(TAG, "writeData method not found, trying alternative")
                result.error("WRITE_ERROR", "Write not supported on this device", null)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error writing tag", e)
            result.error("WRITE_ERROR", e.message, null)
        }
    }

    /**
     * Stops continuous inventory, then asks the SDK for one tag. A found tag is reported with a
     * fixed RSSI of -50 and count 1, and the result is true whether or not a tag was found.
     */
    override fun readSingleTag(result: MethodChannel.Result) {
        if (!isConnected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }

        try {
            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader == null || clazz == null) {
                result.error("NO_READER", "Reader not available", null)
                return
            }

            // Stop continuous inventory if running
            if (isScanning.get()) {
                stopInventoryInternal()
            }

            // Read single tag
            try {
                val singleTagMethod = clazz.getMethod("inventorySingleTag")
                // A non-String return is treated like no tag: no event and no beep.
                val tagId = singleTagMethod.invoke(reader) as? String

                if (!tagId.isNullOrEmpty()) {
                    playStartBeep()
                    sendTagReadEvent(
                        tagId = tagId,
                        rssi = -50,
                        count = 1,
                        antenna = 1
                    )
                    Log.d(TAG, "Single tag read: $tagId")
                }

                result.success(true)
            } catch (e: NoSuchMethodException) {
                // Fall back to starting inventory briefly
                Log.w(TAG, "inventorySingleTag not found, using startInventoryTag")
                // Fallback: a 500 ms inventory run timed by sleeping the calling thread. Tags read
                // in that window reach sendTagReadEvent through the inventory thread.
                startInventoryInternal()
                Thread.sleep(500)
                stopInventoryInternal()
                result.success(true)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error reading single tag", e)
            result.error("READ_ERROR", e.message, null)
        }
    }

    /**
     * Only confirms the connection. The trigger listeners were already registered by
     * connectReader.
     */
    override fun configureHandheldTrigger(result: MethodChannel.Result) {
        // Chainway trigger is already configured via key callback in setupKeyCallback()
        if (!isConnected.get()) {
            result.error("NO_READER", "Reader not connected", null)
            return
        }
        Log.d(TAG, "Handheld trigger already configured via key callback")
        result.success(true)
    }

    /**
     * Same teardown as disconnectReader, plus dropping the singleton and its class, so
     * initializeReader must run again before connecting. Errors are only logged, since there is no
     * result to report to.
     */
    override fun onDestroy() {
        try {
            if (isScanning.get()) {
                stopInventoryInternal()
            }

            // Unregister broadcast receiver
            if (triggerReceiver != null) {
                try {
                    context.unregisterReceiver(triggerReceiver)
                    Log.d(TAG, "Trigger receiver unregistered in onDestroy")
                } catch (e: Exception) {
                    Log.w(TAG, "Error unregistering receiver in onDestroy: ${e.message}")
                }
                triggerReceiver = null
            }

            // Release ToneGenerator
            try {
                toneGenerator?.release()
                toneGenerator = null
                Log.d(TAG, "ToneGenerator released")
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing ToneGenerator: ${e.message}")
            }

            val reader = rfidReader
            val clazz = rfidReaderClass
            if (reader != null && clazz != null) {
                try {
                    val freeMethod = clazz.getMethod("free")
                    freeMethod.invoke(reader)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not free reader: ${e.message}")
                }
            }
            rfidReader = null
            rfidReaderClass = null
            // Cleared unconditionally here, unlike in disconnectReader, which clears it only when
            // a reader exists.
            isConnected.set(false)
            Log.d(TAG, "ChainwayRfidHandler destroyed")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy", e)
        }
    }
}

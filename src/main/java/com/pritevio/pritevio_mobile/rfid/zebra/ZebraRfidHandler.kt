/*
 * Drives a Zebra handheld RFID reader over Bluetooth on behalf of Flutter method calls, answering
 * each call through its MethodChannel.Result. initializeReader must run first to create the
 * Readers object. connectReader then takes the first listed reader, applies configureReader and
 * registers one listener in setupEventHandlers; most later calls act on the stored reader and
 * reply NO_READER while it is null. Tag reads, inventory start and stop, trigger presses and
 * battery data arrive later in that listener and are passed on through the base class's send
 * methods. The isToggleModeScanning flag and the reader's start and stop trigger settings are
 * shared by the Flutter calls and the listener, so a single read, the hardware trigger and
 * startInventory or stopInventory all act on the same state.
 */
package com.pritevio.pritevio_mobile.rfid.zebra

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

import com.pritevio.pritevio_mobile.rfid.BaseRfidHandler
import com.pritevio.pritevio_mobile.rfid.RfidDeviceType
import com.zebra.rfid.api3.BEEPER_VOLUME
import com.zebra.rfid.api3.ENUM_TRANSPORT
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE
import com.zebra.rfid.api3.InvalidUsageException
import com.zebra.rfid.api3.MEMORY_BANK
import com.zebra.rfid.api3.OperationFailureException
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.RfidEventsListener
import com.zebra.rfid.api3.RfidReadEvents
import com.zebra.rfid.api3.RfidStatusEvents
import com.zebra.rfid.api3.SESSION
import com.zebra.rfid.api3.START_TRIGGER_TYPE
import com.zebra.rfid.api3.STATUS_EVENT_TYPE
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE
import com.zebra.rfid.api3.TagAccess
import com.zebra.rfid.api3.TriggerInfo

import io.flutter.plugin.common.MethodChannel

/**
 * Zebra RFD8500 RFID Handler Implementation
 * 
 * Handles all Zebra RFID operations including:
 * - Bluetooth connection
 * - Tag scanning
 * - Toggle mode trigger control
 * - Single tag reads
 * - Tag writes
 */
class ZebraRfidHandler(context: Context) : BaseRfidHandler(context) {
    
    /**
     * Log tag used by every Log call in this class; it overrides a member declared in
     * BaseRfidHandler.
     */
    override val TAG = "ZebraRfidHandler"
    
    // Zebra-specific SDK objects
    private var reader: RFIDReader? = null
    /**
     * Created by initializeReader and disposed by onDestroy. While it is null, getAvailableReaders
     * replies with an empty list and connectReader replies NO_READER.
     */
    private var readers: Readers? = null
    /**
     * Created anew on each connect in configureReader and released on disconnect and destroy; both
     * beep helpers do nothing while it is null.
     */
    private var toneGenerator: ToneGenerator? = null  // For beep sounds
    
    // Track if currently scanning for toggle mode
    private var isToggleModeScanning = false
    
    override fun getDeviceType(): RfidDeviceType = RfidDeviceType.ZEBRA_RFD8500
    
    /**
     * Only creates the Bluetooth Readers object; finding and connecting a device is left to
     * getAvailableReaders and connectReader.
     */
    override fun initializeReader(result: MethodChannel.Result) {
        try {
            // Initialize Zebra Readers instance for Bluetooth
            readers = Readers(context, ENUM_TRANSPORT.BLUETOOTH)
            Log.d(TAG, "Readers initialized")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing readers", e)
            result.error("INIT_ERROR", e.message, null)
        }
    }
    
    /**
     * Maps every listed device to a name/address pair, with "Unknown" for a null field. If readers
     * is null or the SDK returns null, the reply is an empty list rather than an error.
     */
    override fun getAvailableReaders(result: MethodChannel.Result) {
        try {
            val readerList = readers?.GetAvailableRFIDReaderList()
            val resultList = mutableListOf<Map<String, String>>()
            
            readerList?.forEach { device ->
                resultList.add(mapOf(
                    "name" to (device.name ?: "Unknown"),
                    "address" to (device.address ?: "Unknown")
                ))
            }
            
            Log.d(TAG, "Available readers: ${resultList.size}")
            result.success(resultList)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting available readers", e)
            result.error("GET_READERS_ERROR", e.message, null)
        }
    }
    
    override fun connectReader(result: MethodChannel.Result) {
        try {
            val readerList = readers?.GetAvailableRFIDReaderList()
            // Connects to the first entry only, so with several readers listed the rest are
            // ignored; a null or empty list gives NO_READER.
            if (!readerList.isNullOrEmpty()) {
                reader = readerList[0].rfidReader
                // Configuration and listener setup run only after connect returns; an exception
                // from connect skips both and replies CONNECT_ERROR.
                reader?.connect()
                
                // Configure reader and register event listeners
                configureReader()
                // Event setup comes after configuration, so triggers, beeper and tone generator
                // are already set when the listener is registered.
                setupEventHandlers()
                
                Log.d(TAG, "Reader connected: ${readerList[0].name}")
                // Replies with the same name/address map shape that getAvailableReaders uses for
                // each device.
                result.success(mapOf(
                    "name" to (readerList[0].name ?: "Unknown"),
                    "address" to (readerList[0].address ?: "Unknown")
                ))
            } else {
                result.error("NO_READER", "No RFID readers available", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to reader", e)
            result.error("CONNECT_ERROR", e.message, null)
        }
    }
    
    /**
     * Each setting sits in its own try block, so a failure in one of antenna power, triggers,
     * beeper or tone generator is logged and the rest still run. Nothing here reports back to
     * Flutter.
     */
    private fun configureReader() {
        try {
            reader?.let { rfidReader ->
                // Configure antenna power
                try {
                    // Get existing antenna config to keep other settings
                    val antennaConfig = rfidReader.Config?.Antennas?.getAntennaRfConfig(1)
                    
                    // Set transmit power index only
                    antennaConfig?.setTransmitPowerIndex(240)
                    
                    // Apply the updated config
                    rfidReader.Config?.Antennas?.setAntennaRfConfig(1, antennaConfig)
                    Log.d(TAG, "Antenna power configured")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not configure antenna power (using defaults): ${e.message}")
                    // Continue without power config - reader will use defaults
                }
                
                // Configure trigger for toggle mode (immediate start - we control via code)
                try {
                    val triggerInfo = TriggerInfo()
                    // Set to immediate mode - no hardware trigger needed
                    triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                    triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
                    
                    // With immediate start and stop triggers, Inventory.perform starts reading at
                    // once and runs until Inventory.stop. readSingleTag replaces them for one
                    // read, and the stop event puts them back.
                    rfidReader.Config?.startTrigger = triggerInfo.StartTrigger
                    rfidReader.Config?.stopTrigger = triggerInfo.StopTrigger
                    Log.d(TAG, "Toggle mode trigger configured: controlled by code")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set triggers: ${e.message}")
                    // Continue without trigger config
                }
                
                // Quiet the reader's buzzer - we'll use our own ToneGenerator
                try {
                    rfidReader.Config?.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP)
                    Log.d(TAG, "Reader beeper disabled (manual control)")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not configure beeper: ${e.message}")
                }
                
                // Initialize ToneGenerator for beep sounds
                try {
                    // If this fails, toneGenerator keeps its earlier value: null on a first
                    // connect, and every beep call is then a no-op.
                    // A generator from an earlier connect is released once its replacement exists.
                    toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { toneGenerator?.release() }
                    Log.d(TAG, "ToneGenerator initialized")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not initialize ToneGenerator: ${e.message}")
                }
                
                Log.d(TAG, "Reader configured successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring reader", e)
            // Don't throw - allow reader to work with default settings
        }
    }
    
    /**
     * Play a beep sound using ToneGenerator
     */
    private fun playStartBeep() {
        // startTone returns at once and the 100 ms tone plays on its own, so the listener that
        // calls this is not held up.
        try {
            // Single beep for start
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        } catch (e: Exception) {
            Log.w(TAG, "Could not play start beep: ${e.message}")
        }
    }
    
    /**
     * Play a beep sound for stop
     */
    private fun playStopBeep() {
        try {
            // Double beep for stop to differentiate from start
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100)
            // The second tone runs on a new thread that first waits 150 ms. The first tone covers
            // 0 to 100 ms and the second 150 to 250 ms, so the two are heard apart and the
            // listener is not blocked by the sleep.
            Thread {
                Thread.sleep(150)
                // toneGenerator is read again after the wait, so if a disconnect has set it to
                // null in those 150 ms the second tone is skipped.
                toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100)
            }.start()
        } catch (e: Exception) {
            Log.w(TAG, "Could not play stop beep: ${e.message}")
        }
    }
    
    /**
     * Installs a single listener that handles both tag reads and status events, then turns on the
     * event kinds that listener handles.
     */
    private fun setupEventHandlers() {
        try {
            reader?.Events?.addEventsListener(object : RfidEventsListener {
                // The event argument is not used. Tags are pulled from the reader with getReadTags
                // because read events are set below to carry no tag data.
                override fun eventReadNotify(e: RfidReadEvents?) {
                    try {
                        // Asks for a batch of up to 100 tags per notification; a null result, as
                        // when reader has been cleared, skips the loop.
                        val tags = reader?.Actions?.getReadTags(100)
                        tags?.forEach { tag ->
                            try {
                                val epc = tag.tagID
                                val rssi = tag.peakRSSI.toInt()
                                val tagSeenCount = tag.tagSeenCount
                                val antennaId = tag.antennaID
                                
                                // Each tag is reported separately, and a failing tag is caught
                                // inside the loop so the remaining tags in the batch are still
                                // sent.
                                sendTagReadEvent(epc, rssi, tagSeenCount, antennaId)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error processing tag data: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in eventReadNotify: ${e.message}")
                    }
                }
                
                override fun eventStatusNotify(rfidStatusEvents: RfidStatusEvents?) {
                    // A null event or missing status data gives a null type, which falls through
                    // to the else branch and is sent as "Unknown".
                    val statusEventData = rfidStatusEvents?.StatusEventData
                    val statusEventType = statusEventData?.statusEventType
                    
                    Log.d(TAG, "Status event: $statusEventType")
                    
                    when (statusEventType) {
                        STATUS_EVENT_TYPE.BATTERY_EVENT -> {
                            val batteryData = statusEventData?.BatteryData
                            // Missing battery data is still reported, as level 0 and not charging,
                            // rather than skipped.
                            sendBatteryEvent(
                                batteryData?.level ?: 0,
                                batteryData?.charging ?: false
                            )
                            Log.d(TAG, "Battery event: level=${batteryData?.level}")
                        }
                        STATUS_EVENT_TYPE.INVENTORY_START_EVENT -> {
                            Log.d(TAG, "Inventory started")
                            // Set here as well as in the toggle branch and startInventory, so an
                            // inventory started by readSingleTag also counts as scanning for the
                            // next trigger press.
                            isToggleModeScanning = true
                            
                            // Play start beep
                            playStartBeep()
                            
                            sendInventoryStartedEvent()
                        }
                        STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT -> {
                            Log.d(TAG, "Inventory stopped")
                            // Cleared on every stop, including the automatic stop after a single
                            // read finds its one tag or times out, so the next trigger press
                            // starts a new inventory.
                            isToggleModeScanning = false
                            
                            // A single read's one-tag stop trigger gives way to immediate ones
                            // here, so the next perform() runs until stop() again.
                            try {
                                val triggerInfo = TriggerInfo()
                                triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                                triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
                                reader?.Config?.startTrigger = triggerInfo.StartTrigger
                                reader?.Config?.stopTrigger = triggerInfo.StopTrigger
                            } catch (e: Exception) {
                                Log.w(TAG, "Could not restore immediate triggers: ${e.message}")
                            }
                            
                            // Play double beep to indicate stop
                            playStopBeep()
                            
                            // Send inventory stopped event to Flutter
                            sendInventoryStoppedEvent()
                        }
                        STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT -> {
                            // Only a press changes state. A release is only logged, but both, and
                            // a null event, are passed on through sendTriggerEvent, the null as a
                            // null string.
                            val handheldEvent = statusEventData?.HandheldTriggerEventData?.handheldEvent
                            Log.d(TAG, "Handheld trigger event: $handheldEvent - TOGGLE MODE")
                            
                            // Toggle mode: Press once to start, press again to stop
                            if (handheldEvent == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                                try {
                                    // The flag is flipped right after the call instead of waiting
                                    // for the start or stop event. A second press arriving before
                                    // that event therefore still does the opposite action.
                                    if (isToggleModeScanning) {
                                        // Currently scanning - STOP it
                                        Log.d(TAG, "Toggle: Currently scanning - stopping")
                                        reader?.Actions?.Inventory?.stop()
                                        isToggleModeScanning = false
                                        
                                        // Beep will be played in INVENTORY_STOP_EVENT
                                    } else {
                                        // Not scanning - START it
                                        Log.d(TAG, "Toggle: Not scanning - starting")
                                        reader?.Actions?.Inventory?.perform()
                                        isToggleModeScanning = true
                                        
                                        // Beep will be played in INVENTORY_START_EVENT
                                    }
                                } catch (e: Exception) {
                                    // After a failed start or stop the flag is cleared, so the
                                    // next press tries to start an inventory.
                                    Log.e(TAG, "Error in toggle mode: ${e.message}")
                                    isToggleModeScanning = false
                                }
                            } else if (handheldEvent == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                                Log.d(TAG, "Trigger released - ignored in toggle mode")
                            }
                            
                            sendTriggerEvent(handheldEvent?.toString())
                        }
                        else -> {
                            sendStatusEvent(statusEventType?.toString() ?: "Unknown")
                        }
                    }
                }
            })
            
            // Enable necessary events
            reader?.Events?.setTagReadEvent(true)
            reader?.Events?.setAttachTagDataWithReadEvent(false)
            reader?.Events?.setInventoryStartEvent(true)
            reader?.Events?.setInventoryStopEvent(true)
            // Trigger button events feed the HANDHELD_TRIGGER_EVENT branch above, which is what
            // gives the press-to-start, press-to-stop behaviour.
            reader?.Events?.setHandheldEvent(true)  // Enable trigger button events
            
            // Battery events (if supported)
            try {
                // Kept in its own try block so that a reader rejecting battery events still ends
                // with the other events enabled above.
                reader?.Events?.setBatteryEvent(true)
            } catch (e: Exception) {
                Log.w(TAG, "Battery events not supported: ${e.message}")
            }
            
            Log.d(TAG, "Event handlers set up")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up event handlers", e)
        }
    }
    
    /**
     * Uses whatever triggers are set. After configureReader, configureHandheldTrigger or a stop
     * event they are immediate, so the inventory runs until stopInventory or a trigger press. The
     * reply does not wait for the start event.
     */
    override fun startInventory(result: MethodChannel.Result) {
        try {
            reader?.let {
                // Start inventory in toggle mode
                it.Actions?.Inventory?.perform()
                isToggleModeScanning = true
                
                Log.d(TAG, "Inventory started (toggle mode)")
                result.success(true)
            } ?: result.error("NO_READER", "Reader not connected", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting inventory", e)
            result.error("START_INVENTORY_ERROR", e.message, null)
        }
    }
    
    override fun stopInventory(result: MethodChannel.Result) {
        try {
            // With no reader the stop is skipped and the call still succeeds; the flag is cleared
            // on the success path and on the error path.
            reader?.Actions?.Inventory?.stop()
            isToggleModeScanning = false  // Reset toggle state
            
            Log.d(TAG, "Inventory stopped (toggle mode reset)")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping inventory", e)
            isToggleModeScanning = false  // Reset anyway
            result.error("STOP_INVENTORY_ERROR", e.message, null)
        }
    }
    
    /**
     * The number is passed through as an antenna transmit power index with no range check here. A
     * value the SDK rejects ends as SET_POWER_ERROR.
     */
    override fun setPowerLevel(power: Int?, result: MethodChannel.Result) {
        try {
            if (power == null) {
                result.error("INVALID_POWER", "Power level is required", null)
                return
            }
            
            reader?.let {
                // Reads antenna 1's current config and rewrites only its power index, as
                // configureReader does, so the other RF settings stay as they were.
                val antennaConfig = it.Config?.Antennas?.getAntennaRfConfig(1)
                antennaConfig?.setTransmitPowerIndex(power)
                it.Config?.Antennas?.setAntennaRfConfig(1, antennaConfig)
                
                Log.d(TAG, "Power level set to: $power")
                result.success(true)
            } ?: result.error("NO_READER", "Reader not connected", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting power level", e)
            result.error("SET_POWER_ERROR", e.message, null)
        }
    }
    
    override fun setSession(session: Int?, result: MethodChannel.Result) {
        try {
            // The range check means the when below always matches a branch: 0 maps to SESSION_S0
            // through 3 to SESSION_S3, so 2 selects SESSION_S2 and 4 is rejected here.
            if (session == null || session !in 0..3) {
                result.error("INVALID_SESSION", "Session must be 0-3", null)
                return
            }
            
            reader?.let {
                try {
                    val singulationControl = it.Config?.Antennas?.getSingulationControl(1)
                    when (session) {
                        0 -> singulationControl?.setSession(SESSION.SESSION_S0)
                        1 -> singulationControl?.setSession(SESSION.SESSION_S1)
                        2 -> singulationControl?.setSession(SESSION.SESSION_S2)
                        3 -> singulationControl?.setSession(SESSION.SESSION_S3)
                    }
                    it.Config?.Antennas?.setSingulationControl(1, singulationControl)
                    
                    Log.d(TAG, "Session set to: $session")
                    result.success(true)
                } catch (e: Exception) {
                    Log.w(TAG, "Session control not available: ${e.message}")
                    // A failure while reading or writing singulation control is logged but still
                    // answered with success, so Flutter cannot tell from the reply whether the
                    // session changed.
                    result.success(true)  // Still return success
                }
            } ?: result.error("NO_READER", "Reader not connected", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error setting session", e)
            result.error("SET_SESSION_ERROR", e.message, null)
        }
    }
    
    /**
     * Only asks the reader for its status, and the reply is true rather than a level. Battery data
     * reaches Flutter through the BATTERY_EVENT branch of the listener.
     */
    override fun getBatteryStatus(result: MethodChannel.Result) {
        try {
            if (reader == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            
            try {
                // Request device status from the reader
                reader?.Config?.getDeviceStatus(true, false, false)
                result.success(true)
            } catch (e: Exception) {
                Log.w(TAG, "Could not request battery status: ${e.message}")
                result.error("BATTERY_REQUEST_ERROR", e.message, null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting battery status", e)
            result.error("BATTERY_ERROR", e.message, null)
        }
    }
    
    override fun writeTag(tagId: String, data: String, memoryBank: String, result: MethodChannel.Result) {
        if (tagId == null || data == null) {
            result.error("INVALID_ARGS", "tagId and data are required", null)
            return
        }
        
        try {
            reader?.let {
                // Stop any ongoing inventory first
                try {
                    // A failed stop is only logged, and the write is still attempted.
                    it.Actions?.Inventory?.stop()
                } catch (e: Exception) {
                    Log.w(TAG, "Could not stop inventory before write: ${e.message}")
                }
                
                // Convert ASCII string to hex
                val hexData = stringToHex(data)
                
                val tagAccess = TagAccess()
                // Any memoryBank other than USER or EPC, compared case-insensitively, falls back
                // to the USER bank: "epc" selects EPC, and "TID" selects USER.
                val writeAccessParams = tagAccess.WriteAccessParams()
                
                // Set memory bank
                when (memoryBank.uppercase()) {
                    "USER" -> writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER)
                    "EPC" -> writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC)
                    else -> writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER)
                }
                
                // Writing starts at word 0 of the chosen bank, or at word 2 of the EPC bank, after
                // its CRC and PC words.
                writeAccessParams.setOffset(if (writeAccessParams.memoryBank == MEMORY_BANK.MEMORY_BANK_EPC) 2 else 0)
                writeAccessParams.setWriteData(hexData)
                // Rounds up to whole 16-bit words: 10 hex chars give (10 + 3) / 4 = 3 words, and 8
                // give exactly 2.
                writeAccessParams.setWriteDataLength((hexData.length + 3) / 4)  // Words (4 hex chars = 1 word)
                writeAccessParams.setAccessPassword(0)  // No password
                
                // Perform blocking write to the tag
                it.Actions?.TagAccess?.writeWait(tagId, writeAccessParams, null, null)
                
                // Reached only when writeWait returned without throwing; SDK failures go to the
                // typed catch blocks below, each with its own error code.
                Log.d(TAG, "Tag write successful: $tagId with data: $data")
                
                // Return success
                mainHandler.post {
                    // The success reply and every error reply below are posted through
                    // mainHandler. The early INVALID_ARGS and NO_READER replies are sent directly
                    // on the calling thread.
                    result.success(mapOf(
                        "success" to true,
                        "tagId" to tagId,
                        "data" to data
                    ))
                }
            } ?: result.error("NO_READER", "Reader not connected", null)
        } catch (e: InvalidUsageException) {
            Log.e(TAG, "Invalid usage during write: ${e.message}")
            mainHandler.post {
                // Uses the exception's info text in the message rather than its message.
                result.error("WRITE_ERROR", "Invalid usage: ${e.info}", null)
            }
        } catch (e: OperationFailureException) {
            Log.e(TAG, "Write operation failed: ${e.message}")
            mainHandler.post {
                // The vendor text goes into the message and also, with the status description,
                // into the details map that Flutter receives.
                result.error("WRITE_FAILED", "Write failed: ${e.vendorMessage}", mapOf(
                    "statusCode" to e.statusDescription,
                    "vendorCode" to e.vendorMessage
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing tag", e)
            mainHandler.post {
                result.error("WRITE_ERROR", e.message, null)
            }
        }
    }
    
    /**
     * Replies true as soon as the inventory starts. The tag itself arrives later through
     * eventReadNotify, and the inventory ends after one tag or the timeout.
     */
    override fun readSingleTag(result: MethodChannel.Result) {
        // Read single tag - perform inventory once
        try {
            if (reader == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            
            // Stop any running inventory
            try {
                reader?.Actions?.Inventory?.stop()
            } catch (e: Exception) {
                Log.w(TAG, "Could not stop previous inventory: ${e.message}")
            }
            
            // Set trigger to read once and stop (not continuous)
            try {
                val triggerInfo = TriggerInfo()
                triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT
                triggerInfo.StopTrigger.TagObservation.n = 1  // Stop after 1 tag
                triggerInfo.StopTrigger.TagObservation.timeout = 10000  // 10 second timeout
                
                // These triggers stay in the reader config until the inventory stop event sets
                // immediate start and stop again.
                reader?.Config?.startTrigger = triggerInfo.StartTrigger
                reader?.Config?.stopTrigger = triggerInfo.StopTrigger
            } catch (e: Exception) {
                // If this fails the earlier triggers stay in place, so the perform below may keep
                // reading until stopped instead of ending after one tag.
                Log.w(TAG, "Could not set single tag triggers: ${e.message}")
            }
            
            reader?.Actions?.Inventory?.perform()
            
            Log.d(TAG, "Single tag read started")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error in single tag read", e)
            result.error("READ_ERROR", e.message, null)
        }
    }
    
    /**
     * Differs from configureReader's trigger step in two ways: it stops any inventory and clears
     * the flag first, and a failure setting triggers is reported as CONFIG_ERROR instead of only
     * logged.
     */
    override fun configureHandheldTrigger(result: MethodChannel.Result) {
        // Reconfigure trigger for toggle mode (controlled by code)
        // Press once to start, press again to stop
        try {
            if (reader == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            
            // Stop any ongoing inventory first and reset state
            try {
                reader?.Actions?.Inventory?.stop()
                // Inside the try, so if stop throws the flag keeps its previous value.
                isToggleModeScanning = false
            } catch (e: Exception) {
                Log.w(TAG, "Could not stop inventory: ${e.message}")
            }
            
            // Set to immediate start/stop - we control via code
            val triggerInfo = TriggerInfo()
            triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
            triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
            
            reader?.Config?.startTrigger = triggerInfo.StartTrigger
            reader?.Config?.stopTrigger = triggerInfo.StopTrigger
            
            Log.d(TAG, "Handheld TOGGLE mode configured - press once to start, press again to stop")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring handheld trigger", e)
            result.error("CONFIG_ERROR", e.message, null)
        }
    }
    
    /**
     * Keeps the Readers object, so connectReader can be called again without initializeReader;
     * onDestroy is where it is disposed.
     */
    override fun disconnectReader(result: MethodChannel.Result) {
        try {
            reader?.disconnect()
            reader = null
            isToggleModeScanning = false  // Reset toggle state
            
            // Release ToneGenerator
            try {
                toneGenerator?.release()
                toneGenerator = null
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing ToneGenerator: ${e.message}")
            }
            
            Log.d(TAG, "Reader disconnected (toggle state reset)")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting reader", e)
            isToggleModeScanning = false  // Reset anyway
            result.error("DISCONNECT_ERROR", e.message, null)
        }
    }
    
    /**
     * Also disposes readers, so initializeReader must run again before listing or connecting
     * readers works.
     */
    override fun onDestroy() {
        try {
            reader?.disconnect()
            readers?.Dispose()
            isToggleModeScanning = false  // Reset toggle state
            reader = null
            
            // Release ToneGenerator
            try {
                toneGenerator?.release()
                toneGenerator = null
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing ToneGenerator: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy", e)
            isToggleModeScanning = false  // Reset anyway
        }
    }
}

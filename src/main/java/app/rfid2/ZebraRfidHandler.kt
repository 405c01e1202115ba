/*
 * Connects Flutter method-channel calls to a Zebra RFIDReader from the api3 SDK and to a paired
 * barcode scanner driven through the scannercontrol SDKHandler. Many handlers wrap the
 * MethodChannel.Result in ReplyOnce and pass the work to the inherited executor as numbered task
 * objects. Others, such as inventory start and stop, session, power level, single read, battery
 * and write, act on the reader directly on the calling thread. The tasks and handlers share
 * reader, scannerSdk, scannerSessionId, toggleMode and inventoryPending, so handlers that switch
 * modes or tear down first clear inventoryPending and remove toggleResetTask from mainHandler
 * before queueing work. The scanner path needs a connected reader and a successful initScannerSdk
 * before openScannerSession, because scanners are matched by the reader's host name.
 */
package app.rfid2

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import app.callbacks.ScannerEventDelegate
import app.rfid.BaseRfidHandler
import app.rfid.ReaderType
import app.rfid.ReplyOnce
import app.tasks.DeviceTask
import app.tasks.LeaveBarcodeScanTask
import app.tasks.StopBarcodeScanTask
import com.zebra.rfid.api3.BEEPER_VOLUME
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE
import com.zebra.rfid.api3.InvalidUsageException
import com.zebra.rfid.api3.MEMORY_BANK
import com.zebra.rfid.api3.OperationFailureException
import com.zebra.rfid.api3.RFIDReader
import com.zebra.rfid.api3.Readers
import com.zebra.rfid.api3.SESSION
import com.zebra.rfid.api3.START_TRIGGER_TYPE
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE
import com.zebra.rfid.api3.TagAccess
import com.zebra.rfid.api3.TriggerInfo
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.SDKHandler
import io.flutter.plugin.common.MethodChannel

/**
 * Holds one reader at a time; release and disconnectReader null the reader field before queueing
 * teardown, so calls made after them see no reader while the executor finishes the work.
 */
class ZebraRfidHandler(context: Context) : BaseRfidHandler(context) {

    val LOG_TAG = "ZebraRfidHandler"

    /**
     * Kept only so that release can hand it, together with the reader, to the teardown task.
     */
    var readers: Readers? = null
    @JvmField
    var reader: RFIDReader? = null
    /**
     * Set true only by startInventory after perform() returns; cleared by stopInventory on both
     * paths, configureHandheldTrigger, disconnectReader and release.
     */
    var toggleMode: Boolean = false
    /**
     * Created in configureReader on each successful connect configuration; stays null if
     * construction failed.
     */
    @JvmField
    var toneGenerator: ToneGenerator? = null
    /**
     * Null until initScannerSdk succeeds; once set it is reused and never rebuilt.
     */
    var scannerSdk: SDKHandler? = null

    /**
     * Volatile so that writes on the calling thread are visible to other threads; handlers copy it
     * into pendingStart before clearing it, and the copy goes to StopBarcodeScanTask or
     * LeaveBarcodeScanTask.
     */
    @Volatile
    @JvmField
    var inventoryPending: Boolean = false

    // ID session máy scan barcode đang mở, -1 khi chưa có
    @Volatile
    var scannerSessionId: Int = -1

    /**
     * Kept as one instance because mainHandler.removeCallbacks matches by identity; a fresh
     * instance would not cancel an already pending posting.
     */
    @JvmField
    val toggleResetTask = ScannerTask(this, 1)
    /**
     * Registered with the scanner SDK in initScannerSdk, so it receives the events subscribed
     * there.
     */
    val sdkDelegate = ScannerEventDelegate(this, 12)

    // Tên máy scan khớp với host của reader (chứa nhau theo một trong hai chiều)
    fun matchesScanner(readerHost: String, info: DCSScannerInfo): Boolean {
        // A null scanner name becomes empty after trim, and the emptiness checks are needed
        // because any string contains "", so an empty name or host would otherwise match every
        // scanner. Example: name "AB12" and host "AB12-X" match because the host contains the
        // name.
        val name = info.scannerName?.trim().orEmpty()
        return name.isNotEmpty() && readerHost.isNotEmpty() &&
                (name.contains(readerHost) || readerHost.contains(name))
    }

    /** Đóng session máy scan nếu đang mở. */
    fun closeScannerSession() {
        val sdk = scannerSdk ?: return
        val id = scannerSessionId
        // The stored id is reset before the terminate call, so state shows no session even if
        // termination throws.
        scannerSessionId = -1
        // A negative id means no session is open, and the SDK is not called.
        if (id >= 0) {
            runCatching { sdk.dcssdkTerminateCommunicationSession(id) }
                .onFailure { Log.w(LOG_TAG, "Error closing scanner session: ${it.message}") }
        }
    }

    /** Cấu hình reader sau khi kết nối: trigger, công suất ăng-ten, DPO, beeper, ToneGenerator. */
    fun configureReader() {
        // Each configuration step has its own try, so one step that fails is logged and the later
        // steps still run; the outer catch covers only unexpected errors.
        try {
            val r = reader
            if (r != null) {
                // Trigger mode is switched first, before antenna, DPO, trigger and beeper
                // settings.
                forceRfidTriggerMode()
                try {
                    // Only antenna 1 is configured; if the SDK returns no config, power stays at
                    // the reader's current value.
                    val rfConfig = r.Config?.Antennas?.getAntennaRfConfig(1)
                    if (rfConfig != null) {
                        val power = ReaderDiagnostics.getMaxPower(r)
                        // The transmit power index is set to whatever
                        // ReaderDiagnostics.getMaxPower returns; the read-back on the next lines
                        // only feeds the log.
                        rfConfig.transmitPowerIndex = power
                        r.Config?.Antennas?.setAntennaRfConfig(1, rfConfig)
                        val readBack = r.Config?.Antennas?.getAntennaRfConfig(1)
                        Log.d(LOG_TAG, "Antenna power set to $power, read back ${readBack?.transmitPowerIndex}")
                    }
                } catch (e: Throwable) {
                    Log.w(LOG_TAG, "Could not configure antenna power (using defaults): ${e.message}")
                }
                try {
                    // Dynamic power optimization is switched off; the state is read back only for
                    // logging.
                    r.Config?.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE)
                    Log.d(LOG_TAG, "DPO disabled (state=${r.Config?.getDPOState()})")
                } catch (e: Throwable) {
                    Log.w(LOG_TAG, "Could not disable DPO: ${e.message}")
                }
                try {
                    val triggerInfo = TriggerInfo()
                    // Immediate start and stop triggers, per the log message, leave inventory to
                    // be started and stopped by perform() and stop() calls in code.
                    triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                    triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
                    r.Config?.startTrigger = triggerInfo.StartTrigger
                    r.Config?.stopTrigger = triggerInfo.StopTrigger
                    Log.d(LOG_TAG, "Toggle mode trigger configured: controlled by code")
                } catch (e: Throwable) {
                    Log.w(LOG_TAG, "Could not set triggers: ${e.message}")
                }
                try {
                    // Sets the reader's beeper to QUIET_BEEP; audible feedback instead goes
                    // through toneGenerator on the notification stream.
                    r.Config?.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP)
                    Log.d(LOG_TAG, "Reader beeper disabled (manual control)")
                } catch (e: Throwable) {
                    Log.w(LOG_TAG, "Could not configure beeper: ${e.message}")
                }
                try {
                    // A generator from an earlier connect is released once its replacement exists.
                    toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { toneGenerator?.release() }
                    Log.d(LOG_TAG, "ToneGenerator initialized")
                } catch (e: Throwable) {
                    Log.w(LOG_TAG, "Could not initialize ToneGenerator: ${e.message}")
                }
                Log.d(LOG_TAG, "Reader configured successfully")
            }
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "Error configuring reader", e)
        }
    }

    /** Khởi tạo SDK máy scan barcode (một lần), trả về null nếu không dùng được. */
    fun initScannerSdk(): SDKHandler? {
        // Returns the cached SDK; after a failed attempt the field is still null, so the next call
        // tries again.
        scannerSdk?.let { return it }
        return try {
            val sdk = SDKHandler(context)
            // Bluetooth normal operational mode is set before the delegate and event subscription.
            sdk.dcssdkSetOperationalMode(DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL)
            sdk.dcssdkSetDelegate(sdkDelegate)
            // The event mask is the bitwise OR of appearance, disappearance, session
            // establishment, session termination and barcode event values.
            sdk.dcssdkSubsribeForEvents(
                DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value or
                    DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value or
                    DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value or
                    DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value or
                    DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value
            )
            sdk.dcssdkEnableAvailableScannersDetection(true)
            // The SDK is stored only after every setup call succeeded; if any call throws, the
            // partly set up handler is dropped and null is returned.
            scannerSdk = sdk
            Log.d(LOG_TAG, "Scanner SDK ready (${sdk.dcssdkGetVersion()})")
            sdk
        } catch (e: Throwable) {
            Log.w(LOG_TAG, "Scanner SDK not available: ${e.message}")
            null
        }
    }

    /**
     * Mở session SDK tới máy scan barcode khớp với reader đang kết nối.
     * Ưu tiên session đang active, nếu không có thì tìm trong danh sách available rồi Establish.
     */
    fun openScannerSession(): Boolean {
        val sdk = scannerSdk ?: return false
        val r = reader ?: return false
        // If reading the host name throws, the host becomes empty, which matchesScanner never
        // matches, so only an active scanner whose id equals the stored session id can be reused.
        val hostName = try { r.hostName } catch (e: Throwable) { null }
        return try {
            val readerHost = hostName?.trim().orEmpty()
            val active = sdk.dcssdkGetActiveScannersList().orEmpty()
            // An already active scanner is preferred, either the one with the stored session id or
            // one whose name matches the reader host.
            val existing = active.firstOrNull {
                it.scannerID == scannerSessionId || matchesScanner(readerHost, it)
            }
            if (existing != null) {
                // An active session is reused without calling Establish again.
                scannerSessionId = existing.scannerID
                return true
            }

            val available = sdk.dcssdkGetAvailableScannersList().orEmpty()
            // The first available scanner whose name matches is taken; order follows the SDK's
            // list.
            val target = available.firstOrNull { matchesScanner(readerHost, it) }
            if (target == null) {
                Log.w(LOG_TAG, "No barcode scanner matches reader '$readerHost' " +
                    "(${available.size} available)")
                scannerSessionId = -1
                return false
            }
            val result = sdk.dcssdkEstablishCommunicationSession(target.scannerID)
            // SCANNER_ALREADY_ACTIVE is treated as success, like SUCCESS.
            val ok = result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS ||
                result == DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE
            Log.d(LOG_TAG, "Scanner session on '${target.scannerName}': $result")
            // On any other result the id is reset to -1, so executeScannerCommand will refuse to
            // send commands.
            scannerSessionId = if (ok) target.scannerID else -1
            ok
        } catch (e: Throwable) {
            Log.w(LOG_TAG, "Could not open scanner session: ${e.message}")
            scannerSessionId = -1
            false
        }
    }

    /** Chuyển trigger của reader sang RFID_MODE. */
    fun forceRfidTriggerMode(): Boolean {
        val r = reader ?: return false
        return runCatching {
            // A null Config yields false without calling the SDK; an exception is logged and also
            // yields false.
            val ok = r.Config?.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true) ?: false
            Log.d(LOG_TAG, "Trigger mode -> RFID (ok=$ok)")
            ok
        }.getOrElse {
            Log.w(LOG_TAG, "Could not force RFID trigger mode: ${it.message}"); false
        }
    }

    // Gửi lệnh tới máy scan đang có session, true nếu SDK trả về SUCCESS.
    fun executeScannerCommand(opCode: DCSSDK_COMMAND_OPCODE): Boolean {
        val sdk = scannerSdk ?: return false
        val id = scannerSessionId
        // With no open session the command is rejected without calling the SDK.
        if (id < 0) return false
        // The scanner id goes both into the XML arguments and into the call's id parameter; outXml
        // is collected but not read.
        val inXml = "<inArgs><scannerID>$id</scannerID></inArgs>"
        val outXml = StringBuilder()
        return runCatching {
            sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXml, outXml, id) ==
                DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS
        }.onFailure { Log.w(LOG_TAG, "Scanner command $opCode failed: ${it.message}") }
            .getOrDefault(false)
    }

    fun setupEventHandlers() {
        try {
            // RfidEventHandler receives this handler, and the event types it gets are switched on
            // after it is added.
            reader?.Events?.addEventsListener(RfidEventHandler(this))
            reader?.Events?.setTagReadEvent(true)
            // Tag data is not attached to read events; only the read event is raised.
            reader?.Events?.setAttachTagDataWithReadEvent(false)
            reader?.Events?.setInventoryStartEvent(true)
            reader?.Events?.setInventoryStopEvent(true)
            reader?.Events?.setHandheldEvent(true)
            try {
                // Battery events are enabled in their own try so a reader without them does not
                // skip the earlier setup or the success log.
                reader?.Events?.setBatteryEvent(true)
            } catch (e: Throwable) {
                Log.w(LOG_TAG, "Battery events not supported: ${e.message}")
            }
            Log.d(LOG_TAG, "Event handlers set up")
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "Error setting up event handlers", e)
        }
    }

    override fun setPowerDbm(intensity: Double?, result: MethodChannel.Result) {
        // A missing value is rejected on the calling thread, before any task is queued.
        if (intensity == null) {
            result.error("INVALID_POWER", "Thiếu giá trị công suất", null)
            return
        }
        val once = ReplyOnce(this, result)
        executor.execute(DeviceTask(this, once, intensity, 16))
    }

    override fun stopBarcodeScan(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        // The pending flag is copied before clearing so the stop task still knows whether an
        // inventory start was pending.
        val pendingStart = inventoryPending
        inventoryPending = false
        mainHandler.removeCallbacks(toggleResetTask)
        // With no reader there is nothing to stop, so the call answers true at once.
        if (reader == null) {
            once.success(true)
            return
        }
        executor.execute(StopBarcodeScanTask(2, this, once, pendingStart))
    }

    override fun ensureRfidTriggerMode(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        // The pending flag and reset task are cleared before queueing, so a pending toggle reset
        // cannot run after the mode switch.
        inventoryPending = false
        mainHandler.removeCallbacks(toggleResetTask)
        executor.execute(ReaderTask(this, once, 6))
    }

    override fun release() {
        // All flags are cleared and the reader fields nulled before teardown is queued, so later
        // handler calls see no reader.
        toggleMode = false
        inventoryPending = false
        mainHandler.removeCallbacks(toggleResetTask)
        val r = reader
        val rs = readers
        reader = null
        readers = null
        executor.execute(DeviceTask(this, r, rs, 20))
        // The teardown task is queued before shutdown, since a shut-down executor accepts no new
        // work.
        executor.shutdown()
    }

    override fun setRegion(result: MethodChannel.Result, region: String?) {
        // A null or blank region is answered with INVALID_REGION and never queued.
        if (region != null && !region.isBlank()) {
            val once = ReplyOnce(this, result)
            executor.execute(DeviceTask(this, once, region, 18))
            return
        }
        result.error("INVALID_REGION", "Thiếu mã vùng tần số", null)
    }

    override fun getAvailableReaders(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, once, 1))
    }

    override fun prepareBarcodeScanner(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        // Both a connected reader and a usable scanner SDK are needed; otherwise the answer is
        // success(false), not an error.
        if (reader != null && initScannerSdk() != null) {
            executor.execute(ReaderTask(once, this, 7))
            return
        }
        once.success(false)
    }

    /**
     * The type is fixed and does not depend on the reader actually connected.
     */
    override fun getDeviceType(): ReaderType = ReaderType.ZEBRA_RFD8500

    override fun initializeReader(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, once, 2))
    }

    override fun startBarcodeScan(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        // Same precondition as prepareBarcodeScanner: without a reader or SDK the answer is
        // success(false).
        if (reader != null && initScannerSdk() != null) {
            executor.execute(ReaderTask(this, once, 0))
            return
        }
        once.success(false)
    }

    override fun stopInventory(result: MethodChannel.Result) {
        runCatching {
            reader?.Actions?.Inventory?.stop()
            // toggleMode is reset on both the success and the failure path, so a failed stop does
            // not leave toggle state set.
            toggleMode = false
            Log.d(LOG_TAG, "Inventory stopped (toggle mode reset)")
            result.success(true)
        }.onFailure {
            Log.e(LOG_TAG, "Error stopping inventory", it)
            toggleMode = false
            result.error("STOP_INVENTORY_ERROR", it.message, null)
        }
    }

    override fun setSession(session: Int?, result: MethodChannel.Result) {
        runCatching {
            // Accepted sessions are 0 to 3; because runCatching is inline, this return exits
            // setSession itself.
            if (session == null || session < 0 || session > 3) {
                result.error("INVALID_SESSION", "Session must be 0-3", null); return
            }
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null); return
            }
            try {
                // Singulation control is read and written for antenna 1 only.
                val singulation = r.Config?.Antennas?.getSingulationControl(1)
                when (session) {
                    0 -> singulation?.session = SESSION.SESSION_S0
                    1 -> singulation?.session = SESSION.SESSION_S1
                    2 -> singulation?.session = SESSION.SESSION_S2
                    3 -> singulation?.session = SESSION.SESSION_S3
                }
                r.Config?.Antennas?.setSingulationControl(1, singulation)
                Log.d(LOG_TAG, "Session set to: $session")
                result.success(true)
            } catch (e: Throwable) {
                Log.w(LOG_TAG, "Session control not available: ${e.message}")
                result.success(true)
            }
        }.onFailure {
            Log.e(LOG_TAG, "Error setting session", it)
            result.error("SET_SESSION_ERROR", it.message, null)
        }
    }

    override fun startInventory(result: MethodChannel.Result) {
        runCatching {
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            r.Actions?.Inventory?.perform()
            // toggleMode becomes true only if perform() returned without throwing.
            toggleMode = true
            Log.d(LOG_TAG, "Inventory started (toggle mode)")
            result.success(true)
        }.onFailure {
            Log.e(LOG_TAG, "Error starting inventory", it)
            result.error("START_INVENTORY_ERROR", it.message, null)
        }
    }

    override fun configureHandheldTrigger(result: MethodChannel.Result) {
        runCatching {
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            // A running inventory is stopped first; a failed stop is logged and setup continues.
            try { r.Actions?.Inventory?.stop(); toggleMode = false } catch(e: Throwable) { Log.w(LOG_TAG, "Could not stop inventory: ${e.message}") }
            val triggerInfo = TriggerInfo()
            triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
            triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
            r.Config?.startTrigger = triggerInfo.StartTrigger
            r.Config?.stopTrigger = triggerInfo.StopTrigger

            // As in stopBarcodeScan, the pending flag is handed to the task before being cleared.
            val pendingStart = inventoryPending
            inventoryPending = false
            mainHandler.removeCallbacks(toggleResetTask)
            // The reader field is read again here, and the task is queued only if it is still set.
            if (reader != null) {
                executor.execute(LeaveBarcodeScanTask(pendingStart, this))
            }
            Log.d(LOG_TAG, "Handheld TOGGLE mode configured - press once to start, press again to stop")
            result.success(true)
        }.onFailure {
            Log.e(LOG_TAG, "Error configuring handheld trigger", it)
            result.error("CONFIG_ERROR", it.message, null)
        }
    }

    override fun readSingleTag(result: MethodChannel.Result) {
        runCatching {
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            // A previous inventory is stopped so the single-read triggers apply to a fresh run.
            try { r.Actions?.Inventory?.stop() } catch(e: Throwable) { Log.w(LOG_TAG, "Could not stop previous inventory: ${e.message}") }
            try {
                val ti = TriggerInfo()
                ti.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                // The stop trigger fires after one tag is seen or after the 10000 timeout. The
                // inventory stop event (RfidEventHandler) then restores immediate triggers.
                ti.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT
                ti.StopTrigger.TagObservation.setN(1)
                ti.StopTrigger.TagObservation.setTimeout(10000)
                r.Config?.startTrigger = ti.StartTrigger
                r.Config?.stopTrigger = ti.StopTrigger
            } catch(e: Throwable) { Log.w(LOG_TAG, "Could not set single tag triggers: ${e.message}") }
            // The inventory starts even if the trigger setup failed, then using the triggers
            // already set; success means the read started, not that a tag was found.
            r.Actions?.Inventory?.perform()
            Log.d(LOG_TAG, "Single tag read started")
            result.success(true)
        }.onFailure {
            Log.e(LOG_TAG, "Error in single tag read", it)
            result.error("READ_ERROR", it.message, null)
        }
    }

    override fun writeTag(epc: String?, data: String?, memoryBank: String, result: MethodChannel.Result) {
        // Missing EPC or data is rejected before the reader is touched.
        if (epc == null || data == null) {
            result.error("INVALID_ARGS", "tagId and data are required", null); return
        }
        runCatching {
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            try { r.Actions?.Inventory?.stop() } catch(e: Throwable) { Log.w(LOG_TAG, "Could not stop inventory before write: ${e.message}") }
            val dataHex = toHex(data)
            val accessParams = TagAccess().WriteAccessParams()
            // The bank name is matched without regard to case; any value other than EPC, including
            // unknown ones, writes to the USER bank.
            when (memoryBank.uppercase()) {
                "USER"     -> accessParams.memoryBank = MEMORY_BANK.MEMORY_BANK_USER
                "EPC"      -> accessParams.memoryBank = MEMORY_BANK.MEMORY_BANK_EPC
                else       -> accessParams.memoryBank = MEMORY_BANK.MEMORY_BANK_USER
            }
            // Writes start at word 0, or in the EPC bank at word 2, after its CRC and PC words;
            // access password 0.
            accessParams.offset = if (accessParams.memoryBank == MEMORY_BANK.MEMORY_BANK_EPC) 2 else 0
            accessParams.writeData = dataHex
            // Rounds the hex length up to whole 16-bit words: 10 hex chars give (10 + 3) / 4 = 3
            // words.
            accessParams.writeDataLength = (dataHex.length + 3) / 4  // số word (4 ký tự hex / word)
            accessParams.accessPassword = 0L
            // writeWait blocks the calling thread until the write finishes or throws; this handler
            // does not wrap result in ReplyOnce.
            r.Actions?.TagAccess?.writeWait(epc, accessParams, null, null)
            Log.d(LOG_TAG, "Tag write successful: $epc with data: $data")
            // On success the reply is posted to mainHandler rather than sent directly, like the
            // error replies below.
            mainHandler.post(DeviceTask(result, epc, data, 17))
        }.onFailure { throwable ->
            when (throwable) {
                is InvalidUsageException -> {
                    Log.e(LOG_TAG, "Invalid usage during write: ${throwable.message}")
                    // Each exception type is posted with its own ErrorReply code: 0 for invalid
                    // usage, 1 for operation failure, 2 for anything else.
                    mainHandler.post(ErrorReply(0, result, throwable))
                }
                is OperationFailureException -> {
                    Log.e(LOG_TAG, "Write operation failed: ${throwable.message}")
                    mainHandler.post(ErrorReply(1, result, throwable))
                }
                else -> {
                    Log.e(LOG_TAG, "Error writing tag", throwable)
                    mainHandler.post(ErrorReply(2, result, throwable))
                }
            }
        }
    }

    override fun disconnectReader(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        val r = reader
        // The reader is detached before the task is queued, so other handlers see no reader while
        // disconnect runs.
        reader = null
        toggleMode = false
        inventoryPending = false
        mainHandler.removeCallbacks(toggleResetTask)
        executor.execute(DeviceTask(this, r, once, 19))
    }

    override fun getReaderCapabilities(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, once, 5))
    }

    override fun getBatteryStatus(result: MethodChannel.Result) {
        runCatching {
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            try {
                // True only means the status request was issued; the status itself is not returned
                // through this result.
                r.Config?.getDeviceStatus(true, false, false)
                result.success(true)
            } catch (e: Throwable) {
                Log.w(LOG_TAG, "Could not request battery status: ${e.message}")
                result.error("BATTERY_REQUEST_ERROR", e.message, null)
            }
        }.onFailure {
            Log.e(LOG_TAG, "Error getting battery status", it)
            result.error("BATTERY_ERROR", it.message, null)
        }
    }

    override fun connectReader(result: MethodChannel.Result) {
        val once = ReplyOnce(this, result)
        // Hết hạn sau 20 giây nếu chưa trả lời
        mainHandler.postDelayed(ReaderTask(once, this, 3), 20000L)
        // The connect task and the delayed timeout task share the same ReplyOnce.
        executor.execute(ReaderTask(this, once, 4))
    }

    override fun setPowerLevel(level: Int?, result: MethodChannel.Result) {
        runCatching {
            if (level == null) {
                result.error("INVALID_POWER", "Power level is required", null)
                return
            }
            val r = reader
            if (r == null) {
                result.error("NO_READER", "Reader not connected", null)
                return
            }
            val cfg = r.Config?.Antennas?.getAntennaRfConfig(1)
            // The level is applied unchanged as the transmit power index of antenna 1.
            cfg?.transmitPowerIndex = level
            r.Config?.Antennas?.setAntennaRfConfig(1, cfg)
            Log.d(LOG_TAG, "Power level set to: $level")
            result.success(true)
        }.onFailure {
            Log.e(LOG_TAG, "Error setting power level", it)
            result.error("SET_POWER_ERROR", it.message, null)
        }
    }
}

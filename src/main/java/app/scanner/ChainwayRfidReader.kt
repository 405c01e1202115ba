/*
 * Drives a USB UHF RFID reader through the RFIDWithUHFUSB SDK on behalf of Flutter method-channel
 * calls. Most calls are wrapped in ReplyOnce and handed to the inherited executor as a ReaderTask
 * or TaskRunnable; calls the reader does not support answer at once. doConnect opens the device,
 * applies fixed settings and reports "connected". handleTag filters repeated EPCs before passing
 * reads to sendTagRead. release stops any inventory, frees the SDK handle, drops the USB
 * permission receiver and resets the shared connection fields.
 */
package app.scanner

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import app.rfid.BaseRfidHandler
import app.rfid.ReaderType
import app.rfid.ReplyOnce
import app.usb.UsbPermissionCallback
import app.callbacks.TaskRunnable
import app.usb.UsbPermissionReceiver
import com.rscja.deviceapi.RFIDWithUHFUSB
import com.rscja.deviceapi.entity.UHFTAGInfo
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Đầu đọc RFID USB Chainway R3 (SDK rscja UHF, package com.rscja.deviceapi).
 */
class ChainwayRfidReader(context: Context) : BaseRfidHandler(context) {

    val TAG = "ChainwayUsbRfid"

    /**
     * Created by doConnect on first use (via getInstance) and reused after that; release sets it
     * back to null.
     */
    var reader: RFIDWithUHFUSB? = null
    var isConnected = false
    /**
     * Atomic flag. release calls stopInventory only when it is true.
     */
    val isScanning = AtomicBoolean(false)
    /**
     * Maps each trimmed EPC to the time in milliseconds when it was last reported.
     */
    val lastRead: HashMap<String, Long> = HashMap()
    val appContext: Context by lazy { context }

    var usbPermissionReceiver: UsbPermissionReceiver? = null

    override fun getDeviceType(): ReaderType = ReaderType.CHAINWAY_R3_USB

    /**
     * Each SDK call is wrapped in its own try block, so a failing stop or free still lets the
     * later steps run and leaves the handler disconnected.
     */
    override fun release() {
        try {
            if (isScanning.get()) {
                reader?.stopInventory()
            }
        } catch (e: Throwable) {}
        isScanning.set(false)
        try {
            reader?.free()
        } catch (e: Throwable) {}
        unregisterUsbReceiver()
        reader = null
        isConnected = false
    }

    /**
     * The receiver is registered before requestPermission runs, so it is already listening when
     * the permission result is broadcast for this action.
     */
    fun requestUsbPermission(usb: UsbManager, device: UsbDevice, callback: UsbPermissionCallback) {
        val receiver = UsbPermissionReceiver(this, callback)
        usbPermissionReceiver = receiver
        val filter = IntentFilter("com.pritevio.pritevio_mobile.USB_PERMISSION")
        // From API 33, the flagged overload registers the receiver as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

        // The intent is limited to this package. On API 31 and later it is mutable, so the system
        // can add the device and grant extras to it.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent("com.pritevio.pritevio_mobile.USB_PERMISSION").setPackage(context.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        usb.requestPermission(device, pi)
    }

    /**
     * Can be called when no receiver is set. Unregister errors are ignored, so repeated calls are
     * harmless.
     */
    fun unregisterUsbReceiver() {
        usbPermissionReceiver?.let { receiver ->
            try { context.unregisterReceiver(receiver) } catch (e: Throwable) {}
        }
        usbPermissionReceiver = null
    }

    /**
     * Always replies with REGION_UNSUPPORTED, whatever region is passed.
     */
    override fun setRegion(result: MethodChannel.Result, region: String?) {
        ReplyOnce(this, result).error("REGION_UNSUPPORTED", "Đầu đọc USB này không cho đổi vùng tần số")
    }

    fun doConnect(device: UsbDevice, reply: ReplyOnce) {
        try {
            val r = reader ?: RFIDWithUHFUSB.getInstance().also { reader = it }
            // thử init(device, context) trước, lỗi thì dùng init(context)
            val ok = try { r.init(device, appContext) } catch (e: Throwable) {
                Log.w(TAG, "init(device, context) hỏng, thử init(context): ${e.message}")
                try { r.init(appContext) } catch (e2: Throwable) { false }
            }
            if (!ok) {
                // If reading errCode throws, -1 is reported instead.
                val code = try { r.errCode } catch (e: Throwable) { -1 }
                reply.error("CONNECT_ERROR", "Mở đầu đọc USB thất bại (mã lỗi $code)")
                return
            }
            // Connection is marked before the settings below. Each setting ignores its own
            // failure, so a rejected EPC mode, power or beep setting does not stop the connect.
            isConnected = true
            try { r.setEPCMode() } catch (e: Throwable) {}
            try { r.setPower(12) } catch (e: Throwable) {}
            try { r.setBeep(false) } catch (e: Throwable) {}

            // Used only for the log line. If the read throws, 12 is logged.
            val power = try { r.power } catch (e: Throwable) { 12 }
            Log.d(TAG, "Đã kết nối đầu đọc USB, công suất = $power dBm")
            // The status event is sent before the connect call gets its success reply. The reply
            // map holds the trimmed product name, or a fixed default when that name is null.
            sendStatus("connected")
            reply.success(mapOf(
                "name" to (device.productName?.trim() ?: "Đầu đọc USB"),
                "address" to device.deviceName,
            ))
        } catch (e: Throwable) {
            Log.e(TAG, "doConnect hỏng", e)
            reply.error("CONNECT_ERROR", e.message)
        }
    }

    /**
     * The work runs on the executor with a numeric ReaderTask code. The result is answered later,
     * through the ReplyOnce wrapper.
     */
    override fun getAvailableReaders(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 0))
    }

    override fun stopInventory(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 1))
    }

    /**
     * Window for handleTag: a repeat of the same EPC within this many milliseconds of its last
     * report is dropped.
     */
    private val DUPLICATE_INTERVAL_MS = 400L

    // bỏ qua EPC đã báo trong vòng DUPLICATE_INTERVAL_MS
    fun handleTag(info: UHFTAGInfo) {
        val epc = info.epc?.trim().orEmpty()
        if (epc.isEmpty()) return
        val now = System.currentTimeMillis()
        val last = lastRead[epc]
        // Example: an EPC reported at 1000 and seen again at 1300 gives a gap of 300, below 400,
        // so it is dropped and the timestamp is not updated. Seen at 1450, the gap is 450, so it
        // is reported and 1450 is stored.
        if (last != null && now - last < DUPLICATE_INTERVAL_MS) return
        lastRead[epc] = now

        // RSSI is parsed as a float and truncated: "-55.7" becomes -55. A null or unparsable value
        // gives 0, and a missing antenna gives 1.
        val rssi = info.rssi?.toFloatOrNull()?.toInt() ?: 0
        val ant = info.ant?.toIntOrNull() ?: 1
        val count = try { info.count } catch (e: Throwable) { 1 }
        sendTagRead(epc, rssi, count, ant)
    }

    /**
     * Level is clamped to 0..270 and scaled into 5..30 dBm. For example, 135 gives 0.5 × 25 =
     * 12.5, which becomes 12, plus 5 = 17. Null gives 5, and 400 is clamped to 270, giving 30.
     */
    override fun setPowerLevel(level: Int?, result: MethodChannel.Result) {
        // UHF R3: công suất 5..30 dBm. Map 0..270 -> 5..30
        val dbm = ((level ?: 0).coerceIn(0, 270) / 270.0f * 25).toInt() + 5
        val op = PowerReply(8)
        val reply = ReplyOnce(this, result)
        executor.execute(TaskRunnable(dbm, this, reply, op))
    }

    override fun disconnectReader(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 2))
    }

    override fun setSession(session: Int?, result: MethodChannel.Result) {
        ReplyOnce(this, result).success(true)
    }

    /**
     * Fractions are cut off, so 12.9 becomes 12, and null becomes 12. No clamping is done here,
     * unlike setPowerLevel.
     */
    override fun setPowerDbm(power: Double?, result: MethodChannel.Result) {
        val dbm = (power ?: 12.0).toInt()
        val op = PowerReply(7)
        val reply = ReplyOnce(this, result)
        executor.execute(TaskRunnable(dbm, this, reply, op))
    }

    override fun startInventory(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 3))
    }

    override fun readSingleTag(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 4))
    }

    /**
     * Replies with success rather than error. The map carries success=false and NOT_SUPPORTED, and
     * echoes the tag id and data.
     */
    override fun writeTag(
        tagId: String?, data: String?, memoryBank: String, result: MethodChannel.Result
    ) {
        ReplyOnce(this, result).success(mapOf(
            "success" to false,
            "tagId" to tagId,
            "data" to data,
            "error" to "Đầu đọc để bàn chưa hỗ trợ ghi thẻ trong app này",
            "errorCode" to "NOT_SUPPORTED",
        ))
    }

    override fun configureHandheldTrigger(result: MethodChannel.Result) {
        ReplyOnce(this, result).success(true)
    }

    override fun connectReader(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 5))
    }

    override fun initializeReader(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 7))
    }

    override fun getReaderCapabilities(result: MethodChannel.Result) {
        val reply = ReplyOnce(this, result)
        executor.execute(ReaderTask(this, reply, 8))
    }

    /**
     * Always returns level 100 and charging true. The reader is not queried.
     */
    override fun getBatteryStatus(result: MethodChannel.Result) {
        ReplyOnce(this, result).success(mapOf("level" to 100, "charging" to true))
    }

}

/*
 * Routes three kinds of callbacks to one target object, cast to whatever type each callback
 * expects. Chainway inventory tags go to a ChainwayRfidReader, and barcode decode results go to a
 * ChainwayRfidHandler. Flutter method-channel calls are handled only when kind is 18, with the
 * target being the MainActivity. "initializeReader" may replace the activity's rfidHandler with
 * one matching the detected device type, and every later call is forwarded to whichever handler is
 * then stored there. Most branches hand the MethodChannel.Result to the handler, which then
 * answers it itself.
 */
package app.callbacks

import android.os.Build
import android.util.Log

import com.pritevio.pritevio_mobile.MainActivity
import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.entity.BarcodeEntity
import com.rscja.deviceapi.entity.UHFTAGInfo
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback

import app.rfid2.ZebraRfidHandler
import app.scanner.ChainwayRfidHandler
import app.scanner.ReaderTask
import app.scanner.ChainwayRfidReader

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import app.rfid.BaseRfidHandler
import app.rfid.ReplyOnce
import app.rfid.RfidHandlerFactory
import app.logging.ErrorLogger
import usb.UsbDeviceLocator

/**
 * Callback shared by many call sites; [kind] selects which behaviour applies to [target].
 */
class MultiplexedCallback(val target: Any?, val kind: Int) :
    MethodChannel.MethodCallHandler,
    BarcodeDecoder.DecodeCallback,
    IUHFInventoryCallback {

    /**
     * A null tagInfo is dropped without any log or event; each non-null tag is handed straight to
     * the reader's handleTag.
     */
    override fun callback(tagInfo: UHFTAGInfo?) {
        val reader = target as ChainwayRfidReader
        if (tagInfo != null) {
            reader.handleTag(tagInfo)
        }
    }

    override fun onDecodeComplete(barcodeEntity: BarcodeEntity?) {
        val reader = target as ChainwayRfidHandler
        val tag = reader.logTag
        var clean = ""
        // Data is read only when the entity is present and its resultCode equals 1. Any other
        // code, or a null entity, leaves clean empty, so only the log line below runs.
        if (barcodeEntity != null && barcodeEntity.resultCode == 1) {
            val data = barcodeEntity.barcodeData
            // Surrounding whitespace is trimmed, and null barcode data becomes an empty string, so
            // a code of "  " also counts as no result.
            clean = data?.trim()?.toString() ?: ""
        }
        Log.d(tag, "Barcode decode: result=${barcodeEntity?.resultCode} code='$clean'")
        // A non-empty code ends the scan. It clears the scanning flag and removes the pending
        // scanStopTask from mainHandler so that task cannot fire afterwards. It then emits a map
        // with type "barcode" and the code as data.
        if (clean.isNotEmpty()) {
            reader.scanning = false
            reader.mainHandler.removeCallbacks(reader.scanStopTask)
            reader.sendEvent(
                mapOf(
                    Pair("type", "barcode"),
                    Pair("data", clean)
                )
            )
        }
    }

    /**
     * Only kind 18 has a branch; for any other kind the call falls through the when without
     * touching result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kind 18 serves the reader channel on MainActivity.
        when (kind) {
            18 -> {
                val activity = target as MainActivity
                when (call.method) {
                    "getDeviceType" -> {
                        val deviceType = activity.rfidHandler.getDeviceType()
                        result.success(deviceType.name)
                    }
                    "getAvailableReaders" -> {
                        activity.rfidHandler.getAvailableReaders(result)
                    }
                    "getReaderCapabilities" -> {
                        activity.rfidHandler.getReaderCapabilities(result)
                    }
                    "getBatteryStatus" -> {
                        activity.rfidHandler.getBatteryStatus(result)
                    }
                    "initializeReader" -> {
                        val tag = activity.logTag
                        // A detection failure is logged and yields null. The swap block is then
                        // skipped and initializeReader runs on whatever handler is already set.
                        val handlerType = try {
                            val applicationContext = activity.applicationContext
                            RfidHandlerFactory.detectDeviceType(applicationContext)
                        } catch (th: Throwable) {
                            ErrorLogger.logMessage(
                                "Kh\u00f4ng d\u00f2 \u0111\u01b0\u1ee3c lo\u1ea1i \u0111\u1ea7u \u0111\u1ecdc: ",
                                th.message,
                                tag
                            )
                            null
                        }
                        if (handlerType != null) {
                            // rfidHandler is lateinit; an unset handler counts as absent here
                            val current: BaseRfidHandler? = try {
                                activity.rfidHandler
                            } catch (e: UninitializedPropertyAccessException) {
                                null
                            }
                            // The handler is replaced only when none is set or its device type
                            // differs from the detected one. A handler of the same type is kept as
                            // the same instance.
                            if (current == null || current.getDeviceType() != handlerType) {
                                Log.d(tag, "Đổi handler RFID: ${current?.getDeviceType() ?: "chưa có"} -> $handlerType")
                                // The old handler's eventSink is cleared before release. Both
                                // steps swallow any Throwable so that a failing old handler cannot
                                // block the switch.
                                if (current != null) {
                                    try {
                                        current.eventSink = null
                                    } catch (th: Throwable) {
                                    }
                                    try {
                                        // At this point activity.rfidHandler is still the same
                                        // object as current, because the new handler is assigned
                                        // only further down.
                                        activity.rfidHandler.release()
                                    } catch (th: Throwable) {
                                    }
                                }
                                val ctx = activity.applicationContext
                                // Ordinals 0 and 3 both map to ZebraRfidHandler.
                                val created: BaseRfidHandler = when (handlerType.ordinal) {
                                    0 -> ZebraRfidHandler(ctx)
                                    1 -> ChainwayRfidHandler(ctx)
                                    2 -> ChainwayRfidReader(ctx)
                                    3 -> ZebraRfidHandler(ctx)
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                // The new handler is stored first and then given the activity's
                                // rfidEventSink, so events from it reach the same Flutter sink the
                                // old one used.
                                activity.rfidHandler = created
                                created.eventSink = activity.rfidEventSink
                            }
                        }
                        // This runs on every path, whether the handler was swapped, kept, or
                        // detection failed, and the handler replies through result.
                        activity.rfidHandler.initializeReader(result)
                    }
                    "startInventory" -> {
                        activity.rfidHandler.startInventory(result)
                    }
                    "stopInventory" -> {
                        activity.rfidHandler.stopInventory(result)
                    }
                    "readSingleTag" -> {
                        activity.rfidHandler.readSingleTag(result)
                    }
                    "disconnectReader" -> {
                        activity.rfidHandler.disconnectReader(result)
                    }
                    "setPowerDbm" -> {
                        // A missing "dbm" argument arrives as null and is passed on unchanged. The
                        // handler decides what null means, and the same holds for power, region
                        // and session below.
                        val dbm = call.argument<Double>("dbm")
                        activity.rfidHandler.setPowerDbm(dbm, result)
                    }
                    "setPowerLevel" -> {
                        val power = call.argument<Int>("power")
                        activity.rfidHandler.setPowerLevel(power, result)
                    }
                    "setRegion" -> {
                        val region = call.argument<String>("region")
                        // Unlike the other setters, setRegion takes result as its first argument.
                        activity.rfidHandler.setRegion(result, region)
                    }
                    "setSession" -> {
                        val session = call.argument<Int>("session")
                        activity.rfidHandler.setSession(session, result)
                    }
                    "writeTag" -> {
                        val tagId = call.argument<String>("tagId")
                        val data = call.argument<String>("data")
                        var memoryBank = call.argument<String>("memoryBank")
                        // A missing memoryBank defaults to "USER", while tagId and data are
                        // forwarded even when null.
                        if (memoryBank == null) {
                            memoryBank = "USER"
                        }
                        activity.rfidHandler.writeTag(tagId, data, memoryBank, result)
                    }
                    "configureHandheldTrigger" -> {
                        activity.rfidHandler.configureHandheldTrigger(result)
                    }
                    "ensureRfidTriggerMode" -> {
                        activity.rfidHandler.ensureRfidTriggerMode(result)
                    }
                    "prepareBarcodeScanner" -> {
                        activity.rfidHandler.prepareBarcodeScanner(result)
                    }
                    "startBarcodeScan" -> {
                        activity.rfidHandler.startBarcodeScan(result)
                    }
                    "stopBarcodeScan" -> {
                        activity.rfidHandler.stopBarcodeScan(result)
                    }
                    "connectReader" -> {
                        activity.rfidHandler.connectReader(result)
                    }
                    "getReaderEnvironment" -> {
                        val ctx = activity.applicationContext
                        // Missing Build fields become empty strings. usbReaderAttached is true
                        // whenever UsbDeviceLocator.findReader returns a non-null device for the
                        // application context.
                        result.success(
                            mapOf(
                                Pair("manufacturer", Build.MANUFACTURER ?: ""),
                                Pair("model", Build.MODEL ?: ""),
                                Pair("usbReaderAttached", UsbDeviceLocator.findReader(ctx) != null)
                            )
                        )
                    }
                    "isUsbReaderAttached" -> {
                        val ctx = activity.applicationContext
                        // This uses the same USB check as getReaderEnvironment but returns only
                        // the boolean.
                        result.success(UsbDeviceLocator.findReader(ctx) != null)
                    }
                    "beepConnected" -> {
                        val handler = activity.rfidHandler
                        // Only ChainwayRfidReader supports the beep. Other handlers answer false
                        // instead of an error. The work runs on the handler's executor, and
                        // ReplyOnce delivers the reply.
                        if (handler is ChainwayRfidReader) {
                            // ReplyOnce wraps the result together with the handler before the task
                            // is queued on the handler's own executor, so this method returns
                            // without waiting for the reply.
                            val callback = ReplyOnce(handler, result)
                            val executor = handler.executor
                            executor.execute(ReaderTask(handler, callback, 6))
                        } else {
                            result.success(false)
                        }
                    }
                    else -> {
                        // Any method name not listed above is reported to Flutter as not
                        // implemented.
                        result.notImplemented()
                    }
                }
            }
        }
    }
}

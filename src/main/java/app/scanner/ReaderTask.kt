/*
 * Runs one reader operation, chosen by opCode, and answers the caller through the ReplyOnce
 * callback with success or an error code. It works on state held by the ChainwayRfidReader: the
 * reader instance, the isScanning flag, the isConnected flag and the lastRead collection. Several
 * branches depend on each other. Op 7 creates the reader instance. Op 5 connects it, directly or
 * after a USB permission request. Ops 3 and 6 refuse to act unless a reader exists and isConnected
 * is true. Ops 1 and 2 clear isScanning so that a later start can run again.
 */
package app.scanner

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log
import app.callbacks.MultiplexedCallback
import app.rfid.ReplyOnce
import channel.callbacks.CallbackDispatcher
import com.rscja.deviceapi.RFIDWithUHFUSB
import usb.UsbDeviceLocator

class ReaderTask(
    private val handler: ChainwayRfidReader,
    private val callback: ReplyOnce,
    private val opCode: Int,
) : Runnable {
    override fun run() {
        // Op 0 lists readers, 1 stops inventory, 2 disconnects, 3 starts inventory, 4 reads one
        // tag, 5 connects, 6 beeps, 7 initialises, and any other value returns capabilities.
        when (opCode) {
            0 -> {
                try {
                    val manager = handler.context.getSystemService(Context.USB_SERVICE) as? UsbManager
                    // A device is kept if its vendorId and productId are 8263 and 769, or if its
                    // productName contains "Reader". A null productName fails the `== true` test.
                    // A null UsbManager gives an empty list, not an error.
                    val devices = manager?.deviceList?.values
                        ?.filter { device ->
                            (
                                device.vendorId == 8263 &&
                                    device.productId == 769
                                ) ||
                                (
                                    device.productName?.contains("Reader") == true
                                )
                        }
                        ?.map { device ->
                            val label = device.productName?.trim() ?: "Đầu đọc USB"
                            // Each entry is a map with a display name and the device path. The
                            // name is the trimmed productName, or the fallback label when
                            // productName is null.
                            mapOf(
                                "name" to label,
                                "address" to device.deviceName,
                            )
                        }
                        ?: emptyList()
                    callback.success(devices)
                } catch (throwable: Throwable) {
                    callback.error("GET_READERS_ERROR", throwable.message)
                }
            }
            1 -> {
                try {
                    // The flag is cleared and the event is sent even when no inventory was
                    // running. A failure inside stopInventory is swallowed by runCatching, so the
                    // caller still gets true.
                    handler.isScanning.set(false)
                    runCatching { handler.reader?.stopInventory() }
                    handler.sendEvent(mapOf("type" to "inventoryStopped"))
                    callback.success(true)
                } catch (throwable: Throwable) {
                    callback.error("STOP_INVENTORY_ERROR", throwable.message)
                }
            }
            2 -> {
                try {
                    // Inventory is stopped only if it was running, but free() is always attempted.
                    // Failures in either are swallowed so that the disconnected state is still
                    // published.
                    if (handler.isScanning.get()) {
                        runCatching { handler.reader?.stopInventory() }
                    }
                    handler.isScanning.set(false)
                    runCatching { handler.reader?.free() }
                    handler.isConnected = false
                    handler.lastRead.clear()
                    handler.sendStatus("disconnected")
                    callback.success(true)
                } catch (throwable: Throwable) {
                    callback.error("DISCONNECT_ERROR", throwable.message)
                }
            }
            3 -> {
                try {
                    val reader = handler.reader
                    if (reader == null || !handler.isConnected) {
                        callback.error("NOT_CONNECTED", "Chưa kết nối đầu đọc")
                        return
                    }
                    // getAndSet claims the scanning flag in one atomic step. If a scan is already
                    // running, the call reports success without restarting, so repeated start
                    // requests are harmless.
                    if (handler.isScanning.getAndSet(true)) {
                        callback.success(true)
                        return
                    }

                    handler.lastRead.clear()
                    // The callback is installed before starting so tags can be delivered from the
                    // first read. A failure to install it is ignored.
                    runCatching { reader.setInventoryCallback(MultiplexedCallback(handler, 25)) }
                    // A thrown exception counts as false. The flag is then reset so that a later
                    // start request is not taken for a duplicate.
                    val started = runCatching { reader.startInventoryTag() }.getOrDefault(false)
                    if (!started) {
                        handler.isScanning.set(false)
                        val code = runCatching { reader.getErrCode() }.getOrDefault(-1)
                        callback.error("START_INVENTORY_ERROR", "Không bắt đầu quét được (mã lỗi $code)")
                        return
                    }

                    handler.sendEvent(mapOf("type" to "inventoryStarted"))
                    callback.success(true)
                } catch (throwable: Throwable) {
                    // Resets the flag claimed at the getAndSet step, because the exception may
                    // come after it was set.
                    handler.isScanning.set(false)
                    Log.e(handler.TAG, "startInventory hỏng", throwable)
                    callback.error("START_INVENTORY_ERROR", throwable.message)
                }
            }
            4 -> {
                try {
                    // A null tag, whether returned or caused by an exception, gives success(false)
                    // and not an error. A tag that is found is passed to handleTag first.
                    val tag = runCatching { handler.reader?.inventorySingleTag() }.getOrNull()
                    if (tag != null) {
                        handler.handleTag(tag)
                    }
                    callback.success(tag != null)
                } catch (throwable: Throwable) {
                    callback.error("READ_SINGLE_ERROR", throwable.message)
                }
            }
            5 -> {
                val context = handler.context
                try {
                    val device = UsbDeviceLocator.findReader(context)
                    if (device == null) {
                        callback.error("NO_READER", "Không tìm thấy đầu đọc USB nào đang cắm")
                        return
                    }
                    val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    // Without permission, the callback is handed to CallbackDispatcher with code 1
                    // and this task returns. The reply then comes from that dispatcher, not from
                    // this branch.
                    if (!manager.hasPermission(device)) {
                        handler.requestUsbPermission(
                            manager,
                            device,
                            CallbackDispatcher(handler, callback, device, 1),
                        )
                        return
                    }
                    handler.doConnect(device, callback)
                } catch (throwable: Throwable) {
                    Log.e(handler.TAG, "connectReader hỏng", throwable)
                    callback.error("CONNECT_ERROR", throwable.message)
                }
            }
            6 -> {
                val reader = handler.reader
                if (reader == null || !handler.isConnected) {
                    callback.success(false)
                    return
                }

                // All three pulses are attempted even after one fails, and the result is true only
                // if every pulse succeeded. The two 180 ms sleeps block the running thread for at
                // least 360 ms.
                var allSuccess = true
                repeat(3) { round ->
                    val pulse = runCatching { reader.triggerBeep(90) }.getOrDefault(false)
                    allSuccess = pulse && allSuccess
                    if (round < 2) {
                        Thread.sleep(180)
                    }
                }
                callback.success(allSuccess)
            }
            7 -> {
                try {
                    // Reuses an existing reader instance. Success here only means a matching USB
                    // device is plugged in; no connection is opened.
                    if (handler.reader == null) {
                        handler.reader = RFIDWithUHFUSB.getInstance()
                    }
                    val device = UsbDeviceLocator.findReader(handler.context)
                    if (device == null) {
                        callback.error("NO_READER", "Không tìm thấy đầu đọc USB nào đang cắm")
                    } else {
                        Log.d(
                            handler.TAG,
                            "Thấy đầu đọc USB: ${device.manufacturerName} ${device.productName} VID=0x${device.vendorId.toString(16)} PID=0x${device.productId.toString(16)}",
                        )
                        callback.success(true)
                    }
                } catch (throwable: Throwable) {
                    Log.e(handler.TAG, "initializeReader hỏng", throwable)
                    callback.error("INIT_ERROR", throwable.message)
                }
            }
            else -> {
                try {
                    // Reports 12 as the current power when there is no reader or reading power
                    // throws. The power range 5–30 is fixed and does not come from the device.
                    val power = runCatching { handler.reader?.power }.getOrNull() ?: 12
                    callback.success(
                        mapOf(
                            "deviceType" to "CHAINWAY_R3_USB",
                            "model" to "Reader-3 (USB)",
                            "minPowerDbm" to 5.0,
                            "maxPowerDbm" to 30.0,
                            "currentPowerDbm" to power.toDouble(),
                            "region" to null,
                            "supportedRegions" to emptyList<String>(),
                            "supportsRegion" to false,
                        ),
                    )
                } catch (throwable: Throwable) {
                    callback.error("CAPS_ERROR", throwable.message)
                }
            }
        }
    }
}

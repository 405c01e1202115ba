/*
 * One receiver type serves three roles chosen by kind. Kind 0 forwards RFID USB attach and detach
 * events to MainActivity. Kind 1 turns hardware trigger broadcasts into scan toggles on a
 * ChainwayRfidHandler. Any other kind, such as the 2 set by the ConnectionSupplier constructor,
 * accepts a keyed diagnostic intent, gathers its string extras and runs the command on a new
 * thread. Each branch casts payload to the type that branch expects, so the payload and kind must
 * be paired correctly or the cast throws.
 */
package app.rfid.channels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.callbacks.ConnectionSupplier
import app.tasks.DeviceTask
import app.scanner.ChainwayRfidHandler
import app.scanner.ScanRunnable
import com.pritevio.pritevio_mobile.MainActivity
import usb.UsbDeviceLocator

class ReaderBroadcastReceiver : BroadcastReceiver {
    @JvmField val kind: Int
    @JvmField val payload: Any?

    constructor(payload: Any?, kind: Int) : super() {
        this.kind    = kind
        this.payload = payload
    }

    /**
     * For kind 2, onReceive never reads payload; DeviceTask receives this receiver instead.
     */
    constructor(readerSupplier: ConnectionSupplier) : super() {
        this.kind    = 2
        this.payload = readerSupplier
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                val activity = payload as MainActivity
                if (intent == null) {
                    return
                }
                val device = MainActivity.getUsbDeviceExtra(intent)
                // USB devices that are not RFID readers are ignored.
                if (device == null || !UsbDeviceLocator.isRfidReader(device)) {
                    return
                }
                // A null action ends handling; any action other than attach or detach is dropped
                // silently.
                when (intent.action ?: return) {
                    "android.hardware.usb.action.USB_DEVICE_ATTACHED" -> {
                        activity.onUsbDeviceChanged(device, true)
                    }
                    "android.hardware.usb.action.USB_DEVICE_DETACHED" -> {
                        activity.onUsbDeviceChanged(device, false)
                    }
                }
            }
            1 -> {
                val handler = payload as ChainwayRfidHandler
                val tag     = handler.logTag
                if (intent == null) {
                    return
                }
                val action = intent.action
                Log.d(tag, "=== Received broadcast action: $action ===")
                // Every extra is logged for debugging, whatever its type.
                intent.extras?.let { bundle ->
                    Log.d(tag, "Broadcast extras:")
                    for (key in bundle.keySet()) {
                        Log.d(tag, "  $key = ${bundle.get(key)}")
                    }
                }
                when (action) {
                    "com.rscja.android.intent.KEY_DOWN",
                    "android.rfid.FUN_KEY",
                    "com.android.server.scannerservice.broadcast",
                    "android.intent.action.FUN_KEY" -> {
                        Log.d(tag, "Physical trigger pressed - TOGGLE MODE")
                        // Triggers are ignored until the reader reports a connection.
                        if (!handler.connected.get()) {
                            Log.w(tag, "Reader not connected")
                            return
                        }
                        // When handleScanKey returns false, a ScanRunnable with code 4 is posted
                        // to mainHandler so that it runs on that handler's thread.
                        if (!handler.handleScanKey()) {
                            handler.mainHandler.post(ScanRunnable(handler, 4))
                        }
                    }
                    "com.rscja.android.intent.KEY_UP" -> {
                        // The reader toggles on key down, so key up needs no action.
                        Log.d(tag, "Physical trigger released - ignored in toggle mode")
                    }
                    else -> {
                        Log.d(tag, "Unknown action received: $action")
                    }
                }
            }
            else -> {
                if (intent == null) {
                    return
                }
                if (intent.action != "com.pritevio.pritevio_mobile.RFID_DIAG") {
                    return
                }
                // An intent runs only if its key extra equals the expected string; otherwise it is
                // ignored.
                if (intent.getStringExtra("key") != "<rfid-diag-key>") {
                    return
                }
                // With no cmd extra, the command defaults to "dump".
                val cmd  = intent.getStringExtra("cmd") ?: "dump"
                val data = HashMap<String, String>()
                try {
                    // Only extras readable as strings are kept, so "key" itself ends up in data
                    // while "cmd" is skipped. Failures for a single key or for the whole bundle
                    // are swallowed, and the task then runs with whatever was collected.
                    intent.extras?.let { bundle ->
                        for (key in bundle.keySet()) {
                            if (key == "cmd") {
                                continue
                            }
                            try {
                                val value = bundle.getString(key)
                                if (value != null) {
                                    data[key] = value
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }
                } catch (_: Throwable) {
                }
                // A separate thread keeps the work out of onReceive, which runs on the main
                // thread.
                Thread(DeviceTask(this, cmd, data, 15)).start()
            }
        }
    }
}

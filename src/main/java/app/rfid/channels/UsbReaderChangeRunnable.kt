package app.rfid.channels

import android.hardware.usb.UsbDevice
import com.pritevio.pritevio_mobile.MainActivity

/**
 * Runs on the UI thread after a USB reader was plugged or pulled, and tells Flutter through the
 * events channel, so that it re-runs initializeReader.
 */
class UsbReaderChangeRunnable(
    @JvmField val activity: MainActivity,
    @JvmField val attached: Boolean,
    @JvmField val device: UsbDevice
) : Runnable {
    override fun run() {
        activity.rfidEventSink?.success(
            mapOf(
                "type" to "status",
                "status" to if (attached) "usbReaderAttached" else "usbReaderDetached",
                "device" to device.productName
            )
        )
    }
}

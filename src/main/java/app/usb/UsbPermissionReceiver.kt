package app.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import app.scanner.ChainwayRfidReader

/**
 * Receives the answer to ChainwayRfidReader.requestUsbPermission, removes itself and hands the
 * answer to the callback.
 */
class UsbPermissionReceiver(private val reader: ChainwayRfidReader, private val callback: UsbPermissionCallback) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.pritevio.pritevio_mobile.USB_PERMISSION") return
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        reader.unregisterUsbReceiver()
        callback(granted)
    }
}

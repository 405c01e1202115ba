package usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Finds the attached USB RFID reader: vendorId 8263 with productId 769, or a product name that
 * contains "Reader" (case-sensitive), as scanner.ReaderTask lists them.
 */
object UsbDeviceLocator {
    fun isRfidReader(device: UsbDevice): Boolean =
        (device.vendorId == 8263 && device.productId == 769) ||
            device.productName?.contains("Reader") == true

    // null when there is no UsbManager or no matching device.
    fun findReader(context: Context): UsbDevice? {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        return manager?.deviceList?.values?.firstOrNull { isRfidReader(it) }
    }
}

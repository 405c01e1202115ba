package app.rfid

import android.content.Context
import android.os.Build
import android.util.Log
import usb.UsbDeviceLocator

/**
 * Detects which kind of RFID reader the device uses
 */
object RfidHandlerFactory {
    private val CHAINWAY_MANUFACTURERS = listOf("chainway", "CHAINWAY", "Chainway")
    private val CHAINWAY_MODELS = listOf("C72", "C71", "C66", "C61", "C5", "C4050")

    fun detectDeviceType(context: Context): ReaderType {
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        val model = Build.MODEL?.uppercase() ?: ""

        Log.d("RfidHandlerFactory", "Device detection - Manufacturer: '$manufacturer', Model: '$model'")

        // Check USB RFID device
        val locator = UsbDeviceLocator.findReader(context)
        // A USB reader wins over any built-in Chainway detection checked below.
        if(locator != null){
            Log.d("RfidHandlerFactory", "Thấy đầu đọc UHF cắm USB: ${locator.manufacturerName} ${locator.productName}")
            return ReaderType.CHAINWAY_R3_USB
        }
        //check Chainway C72 Embedded
        if (CHAINWAY_MANUFACTURERS.any { manufacturer.contains(it.lowercase()) }) {
            Log.d("RfidHandlerFactory", "Detected Chainway manufacturer")
            return ReaderType.CHAINWAY_C72
        }

        // The model is uppercased and matched by prefix, so "C72E" matches "C72".
        if (CHAINWAY_MODELS.any { model.startsWith(it) }) {
            Log.d("RfidHandlerFactory", "Detected Chainway model: $model")
            return ReaderType.CHAINWAY_C72
        }

        // If the brand cannot be read, detection falls through to the Zebra default.
        try {
            val brand = Build.BRAND?.lowercase()
            if (brand?.contains("chainway") == true) {
                Log.d("RfidHandlerFactory", "Chainway system properties detected")
                return ReaderType.CHAINWAY_C72
            }
        } catch (e: Exception) {
            // Property not readable; fall through to the default reader
        }

        // For Zebra/Bluetooth, always use Zebra RFD8500
        Log.d("RfidHandlerFactory", "Not a Chainway device - defaulting to Zebra RFD8500 (Bluetooth)")
        // Any device not matched above is treated as a Bluetooth Zebra RFD8500.
        return ReaderType.ZEBRA_RFD8500
    }

}

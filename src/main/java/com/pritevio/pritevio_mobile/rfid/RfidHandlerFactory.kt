package com.pritevio.pritevio_mobile.rfid

import android.content.Context
import android.os.Build
import android.util.Log
import com.pritevio.pritevio_mobile.rfid.chainway.ChainwayRfidHandler
import com.pritevio.pritevio_mobile.rfid.zebra.ZebraRfidHandler

/**
 * Factory for creating appropriate RFID handler based on device type.
 * Detects device manufacturer/model and returns the appropriate handler.
 */
object RfidHandlerFactory {
    private const val TAG = "RfidHandlerFactory"

    // Chainway device manufacturers
    private val CHAINWAY_MANUFACTURERS = listOf(
        "chainway",
        "CHAINWAY",
        "Chainway"
    )

    // Chainway device models (for fingerprinting)
    private val CHAINWAY_MODELS = listOf(
        "C72",
        "C71",
        "C66",
        "C61",
        "C5",
        "C4050"
    )

    /**
     * Creates an RFID handler based on device detection.
     * Checks manufacturer, model, and system properties to determine device type.
     */
    fun createHandler(context: Context): IRfidHandler {
        val deviceType = detectDeviceType(context)
        Log.d(TAG, "Detected device type: $deviceType")
        Log.d(TAG, "Manufacturer: ${Build.MANUFACTURER}, Model: ${Build.MODEL}")

        return when (deviceType) {
            RfidDeviceType.CHAINWAY_C72 -> {
                Log.d(TAG, "Creating ChainwayRfidHandler")
                ChainwayRfidHandler(context)
            }
            RfidDeviceType.ZEBRA_RFD8500 -> {
                Log.d(TAG, "Creating ZebraRfidHandler")
                ZebraRfidHandler(context)
            }
            // detectDeviceType never returns UNKNOWN. This branch only keeps the when exhaustive.
            RfidDeviceType.UNKNOWN -> {
                Log.w(TAG, "Unknown device, defaulting to ZebraRfidHandler")
                ZebraRfidHandler(context)
            }
        }
    }

    /**
     * Detects the RFID device type based on manufacturer and model.
     */
    fun detectDeviceType(context: Context): RfidDeviceType {
        // A null manufacturer or model becomes "", which matches no list entry.
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        val model = Build.MODEL?.uppercase() ?: ""

        Log.d(TAG, "Device detection - Manufacturer: '$manufacturer', Model: '$model'")

        // Check if it's a Chainway device
        val isChainwayManufacturer = CHAINWAY_MANUFACTURERS.any {
            // Both sides are lowercased, so the three spellings in the list behave alike. This is
            // a substring match, so any manufacturer containing "chainway" qualifies.
            manufacturer.contains(it.lowercase())
        }

        val isChainwayModel = CHAINWAY_MODELS.any {
            // The model is uppercased and matched as a prefix. For example, "C5" also matches
            // any model starting with "C50" or "C55".
            model.startsWith(it)
        }

        // Manufacturer, model and system-property checks all lead to the same type. Their order
        // only changes which reason gets logged.
        if (isChainwayManufacturer) {
            Log.d(TAG, "Detected Chainway manufacturer")
            return RfidDeviceType.CHAINWAY_C72
        }

        if (isChainwayModel) {
            Log.d(TAG, "Detected Chainway model: $model")
            return RfidDeviceType.CHAINWAY_C72
        }

        if (hasChainwaySystemProperties()) {
            Log.d(TAG, "Chainway system properties detected")
            return RfidDeviceType.CHAINWAY_C72
        }

        // Default to Zebra for non-Chainway devices (Bluetooth RFID)
        Log.d(TAG, "Not a Chainway device - defaulting to Zebra RFD8500 (Bluetooth)")
        // Every device not matched above gets the Zebra handler, even without Zebra hardware
        // present.
        return RfidDeviceType.ZEBRA_RFD8500
    }

    /**
     * Checks if Chainway SDK classes are available on the device.
     */
    private fun isChainwaySdkAvailable(): Boolean {
        return try {
            // Try to load Chainway SDK classes
            Class.forName("com.rscja.deviceapi.RFIDWithUHFUART")
            true
        } catch (e: ClassNotFoundException) {
            try {
                Class.forName("com.rscja.deviceapi.RFIDWithUHF")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }

    /**
     * Checks if the device has Chainway-specific system properties.
     */
    private fun hasChainwaySystemProperties(): Boolean {
        // A missing brand reads as "". Any exception counts as not Chainway instead of failing
        // detection.
        return try {
            val brand = (Build.BRAND ?: "").lowercase()
            brand.contains("chainway")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Creates a handler for a specific device type.
     */
    fun createHandler(context: Context, forceType: RfidDeviceType): IRfidHandler {
        // Detection is skipped entirely, and UNKNOWN maps to Zebra as in the detecting overload.
        return when (forceType) {
            RfidDeviceType.CHAINWAY_C72 -> ChainwayRfidHandler(context)
            RfidDeviceType.ZEBRA_RFD8500 -> ZebraRfidHandler(context)
            RfidDeviceType.UNKNOWN -> ZebraRfidHandler(context)
        }
    }
}

package com.pritevio.pritevio_mobile.rfid

/**
 * Enum representing supported RFID device types.
 */
enum class RfidDeviceType {
    ZEBRA_RFD8500,
    CHAINWAY_C72,
    /**
     * The factory builds the Zebra handler for this value too.
     */
    UNKNOWN
}

package com.pritevio.pritevio_mobile.rfid

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Interface for RFID reader handlers.
 * Implementations handle specific RFID hardware (Zebra, Chainway, etc.)
 */
interface IRfidHandler {

    /**
     * Gets the device type this handler supports.
     */
    fun getDeviceType(): RfidDeviceType

    /**
     * Sets the event sink for RFID events.
     */
    fun setEventSink(eventSink: EventChannel.EventSink?)

    /**
     * Initializes the RFID reader.
     */
    fun initializeReader(result: MethodChannel.Result)

    /**
     * Gets available readers.
     */
    fun getAvailableReaders(result: MethodChannel.Result)

    /**
     * Connects the reader.
     */
    fun connectReader(result: MethodChannel.Result)

    /**
     * Disconnects the reader.
     */
    fun disconnectReader(result: MethodChannel.Result)

    /**
     * Starts inventory (continuous tag reading).
     */
    fun startInventory(result: MethodChannel.Result)

    /**
     * Stops inventory.
     */
    fun stopInventory(result: MethodChannel.Result)

    /**
     * Reads a single tag.
     */
    fun readSingleTag(result: MethodChannel.Result)

    /**
     * Writes data to a tag.
     */
    fun writeTag(tagId: String, data: String, memoryBank: String, result: MethodChannel.Result)

    /**
     * Gets battery status.
     */
    fun getBatteryStatus(result: MethodChannel.Result)

    /**
     * Sets power level.
     */
    fun setPowerLevel(power: Int?, result: MethodChannel.Result)

    /**
     * Sets the RFID session.
     */
    fun setSession(session: Int?, result: MethodChannel.Result)

    /**
     * Configures the handheld device trigger (physical scan button).
     */
    fun configureHandheldTrigger(result: MethodChannel.Result)

    /**
     * Cleanup resources.
     */
    fun onDestroy()
}

package app.rfid

import io.flutter.plugin.common.MethodChannel

interface RfidHandler {
    fun getDeviceType(): ReaderType

    /**
     * Set the reader's frequency region
     * @param result MethodChannel.Result callback
     * @param region Region name
     */
    fun setRegion(
        result: MethodChannel.Result,
        region: String?
    )
    /**
     * Release the reader and everything the handler holds
     */
    fun release()
    /**
     * These defaults report that no barcode scan took the trigger and that there is no barcode
     * scanner to prepare or start, until an implementation overrides them.
     */
    fun handleScanKey(): Boolean { return false }
    fun prepareBarcodeScanner(result: MethodChannel.Result) { result.success(false) }
    fun startBarcodeScan(result: MethodChannel.Result) { result.success(false) }
    fun getAvailableReaders(result: MethodChannel.Result)
    fun getReaderCapabilities(result: MethodChannel.Result)
    fun getBatteryStatus(result: MethodChannel.Result)

    fun startInventory(result: MethodChannel.Result)
    fun stopInventory(result: MethodChannel.Result)

    /**
     * These defaults report success without contacting any reader: nothing to stop or switch.
     */
    fun stopBarcodeScan(result: MethodChannel.Result) { result.success(true) }
    fun ensureRfidTriggerMode(result: MethodChannel.Result) { result.success(true) }

    fun readSingleTag(result: MethodChannel.Result)

    fun writeTag(
        tagId: String?,
        data: String?,
        memoryBank: String,
        result: MethodChannel.Result
    )

    fun disconnectReader(result: MethodChannel.Result)
    fun connectReader(result: MethodChannel.Result)

    fun setPowerDbm(
        power: Double?,
        result: MethodChannel.Result
    )
    fun setPowerLevel(
        sensitivity: Int?,
        result: MethodChannel.Result
    )

    fun setSession(
        session: Int?,
        result: MethodChannel.Result
    )
    fun initializeReader(
        result: MethodChannel.Result
    )
    fun configureHandheldTrigger(result: MethodChannel.Result)
}

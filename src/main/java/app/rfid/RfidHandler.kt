package app.rfid

import io.flutter.plugin.common.MethodChannel

interface RfidHandler {
    fun getReaderType(): ReaderType

    /**
     * Handle connection to the device
     * @param result MethodChannel.Result callback
     * @param address Device address
     */
    fun connect(
        result: MethodChannel.Result,
        address: String?
    )
    /**
     * Handle disconnection from the device
     */
    fun disconnect()
    /**
     * These defaults report unsupported, not connected and not ready until an implementation
     * overrides them.
     */
    fun isSupported(): Boolean { return false }
    fun checkConnected(result: MethodChannel.Result) { result.success(false) }
    fun checkReady(result: MethodChannel.Result) { result.success(false) }
    fun getInfo(result: MethodChannel.Result)
    fun getVersion(result: MethodChannel.Result)
    fun getStatus(result: MethodChannel.Result)

    fun startScan(result: MethodChannel.Result)
    fun stopScan(result: MethodChannel.Result)

    /**
     * Inventory defaults report success without contacting any reader.
     */
    fun startInventory(result: MethodChannel.Result) { result.success(true) }
    fun stopInventory(result: MethodChannel.Result) { result.success(true) }

    fun readTag(result: MethodChannel.Result)

    fun writeTag(
        epc: String,
        data: String,
        password: String,
        result: MethodChannel.Result
    )

    fun clearTags(result: MethodChannel.Result)
    fun getBattery(result: MethodChannel.Result)

    fun setPower(
        power: Double?,
        result: MethodChannel.Result
    )
    fun setSensitivity(
        sensitivity: Int?,
        result: MethodChannel.Result
    )

    fun setRegion(
        region: Int?,
        result: MethodChannel.Result
    )
    fun setBeep(
        result: MethodChannel.Result
    )
    fun setMode(result: MethodChannel.Result)
}

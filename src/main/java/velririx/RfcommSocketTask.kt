package velririx

import android.bluetooth.BluetoothDevice

/**
 * Creates an RFCOMM socket to the device using the handler's sppUuid. Kind 0 gives a secure
 * socket, and any other kind gives an insecure one.
 */
class RfcommSocketTask(
    val device: BluetoothDevice,
    val handler: BluetoothPrinterHandler,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? = when (this.kind) {
        0 -> {
            device.createRfcommSocketToServiceRecord(handler.sppUuid)
        }
        else -> {
            device.createInsecureRfcommSocketToServiceRecord(handler.sppUuid)
        }
    }
}

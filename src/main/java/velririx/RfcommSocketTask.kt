package velririx

import android.bluetooth.BluetoothDevice

class RfcommSocketTask(
    val device: BluetoothDevice,
    val plugin: BluetoothPrinterHandler,
    val kind: Int
) : () -> Any? {

    /**
     * Kind 0 makes a secure socket, any other kind an insecure one; neither connects, the caller
     * calls connect().
     */
    override fun invoke(): Any? = when (this.kind) {
        0 -> {
            device.createRfcommSocketToServiceRecord(plugin.sppUuid)
        }
        else -> {
            device.createInsecureRfcommSocketToServiceRecord(plugin.sppUuid)
        }
    }
}

package velririx

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID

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
            val uuid: UUID = plugin.sppUuid
            val socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
            socket
        }
        else -> {
            val uuid: UUID = plugin.sppUuid
            val socket: BluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid)
            socket
        }
    }
}

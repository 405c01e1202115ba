package app.callbacks

import android.bluetooth.BluetoothDevice
import app.rfid2.ZebraRfidHandler

/**
 * A supplier chosen by [kind]: 1 gives the Zebra handler's current reader (the diagnostics
 * receiver asks on every command); 2 is the Bluetooth printer's third socket factory, an RFCOMM
 * socket on channel 1 through the device's hidden createRfcommSocket, not yet connected.
 */
class ConnectionSupplier(@JvmField val payload: Any?, @JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> (payload as ZebraRfidHandler).reader
        else -> {
            val device = payload as BluetoothDevice
            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1)
        }
    }
}

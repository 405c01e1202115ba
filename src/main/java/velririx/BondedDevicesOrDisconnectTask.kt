/*
 * Runs one of two Bluetooth printer jobs chosen by kind and returns the answer as a plain value.
 * Kind 0 reads the adapter from the handler and turns each bonded device into a map of name,
 * address, major class and whether that class is imaging. A missing or disabled adapter ends kind
 * 0 with an IOException, which the caller of invoke gets instead of a value. Any other kind closes
 * the handler's connection.
 */
package velririx

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import java.io.IOException

class BondedDevicesOrDisconnectTask(
    val handler: BluetoothPrinterHandler,
    val kind: Int
) : () -> Any? {

    /**
     * Kind 0 lists bonded devices; any other kind closes the connection and returns true.
     */
    override fun invoke(): Any? = when (this.kind) {
        0 -> {
            val adapter: BluetoothAdapter? = handler.getBluetoothAdapter()
            if (adapter == null) {
                throw IOException("Máy không có Bluetooth")
            } else if (!adapter.isEnabled) {
                throw IOException("Bluetooth đang tắt")
            } else {
                val bondedDevices: Set<BluetoothDevice> = adapter.bondedDevices
                bondedDevices.map { device ->
                    val bluetoothClass: BluetoothClass? = device.bluetoothClass
                    // -1 when the device reports no class, so "printer" is false for it.
                    val majorDeviceClass: Int = bluetoothClass?.majorDeviceClass ?: -1
                    // A null name becomes an empty string, so no map holds null; an empty bonded
                    // set gives an empty list.
                    mapOf(
                        "name" to (device.name ?: ""),
                        "address" to device.address,
                        "printer" to (majorDeviceClass == BluetoothClass.Device.Major.IMAGING),
                        "major" to majorDeviceClass
                    )
                }
            }
        }
        else -> {
            handler.closeConnection()
            true
        }
    }
}

package velririx

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * Stores the bound printer service on the owner and releases bindLatch for any waiting thread. On
 * disconnect, it clears the service and the bound flag.
 */
class PrinterServiceConnection(
    val owner: VelriRixPlugin
) : InnerPrinterCallback() {

    override fun onConnected(service: SunmiPrinterService) {
        owner.printerService = service
        owner.bindLatch.countDown()
    }

    override fun onDisconnected() {
        owner.printerService = null
        owner.bound = false
    }
}

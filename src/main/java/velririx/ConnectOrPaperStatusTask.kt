package velririx

import java.io.IOException

class ConnectOrPaperStatusTask(
    val handler: BluetoothPrinterHandler,
    val address: String?,
    val kind: Int
) : () -> Any? {

    /**
     * Kind 0 connects to the printer at address and answers true. Any other kind asks the printer
     * for its roll paper sensor status (ESC/POS DLE EOT 4) and answers the byte it sends back with
     * its paper bits: near end (bits 2-3) and paper out (bits 5-6).
     */
    override fun invoke(): Any? = when (this.kind) {
        0 -> {
            handler.connect(address!!)
            true
        }
        else -> {
            handler.ensureConnected(address)
            val input = handler.inputStream!!
            handler.outputStream!!.apply {
                write(byteArrayOf(0x10, 0x04, 0x04))
                flush()
            }
            // The printer answers one byte; it is waited for at most 2 seconds.
            val deadline = System.currentTimeMillis() + 2000
            while (input.available() == 0) {
                if (System.currentTimeMillis() > deadline) throw IOException("Máy in không trả lời trạng thái giấy")
                Thread.sleep(20)
            }
            val status = input.read()
            mapOf(
                "status" to status,
                "nearEnd" to (status and 0x0C != 0),
                "paperOut" to (status and 0x60 != 0)
            )
        }
    }
}

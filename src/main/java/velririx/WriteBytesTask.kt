package velririx

class WriteBytesTask(
    val handler: BluetoothPrinterHandler,
    val address: String?,
    val bytes: ByteArray
) : () -> Any? {

    /**
     * Sends the bytes to the printer at address, or to the one connected last, and answers true.
     */
    override fun invoke(): Any? {
        handler.ensureConnected(address)
        handler.outputStream!!.apply {
            write(bytes)
            flush()
        }
        return true
    }
}

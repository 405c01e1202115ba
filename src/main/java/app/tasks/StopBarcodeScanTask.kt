package app.tasks

import app.rfid.ReplyOnce
import app.rfid2.ZebraRfidHandler

/**
 * Kind 2 (the only one the app builds): stops the Zebra barcode scan as LeaveBarcodeScanTask does, then answers
 * true through [once].
 */
class StopBarcodeScanTask(
    @JvmField val kind: Int,
    @JvmField val handler: ZebraRfidHandler,
    @JvmField val once: ReplyOnce,
    @JvmField val pendingStart: Boolean,
) : Runnable {
    override fun run() {
        LeaveBarcodeScanTask(pendingStart, handler).run()
        once.success(true)
    }
}

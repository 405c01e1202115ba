package app.tasks

import androidx.media3.exoplayer.audio.f_2
import app.rfid.ReplyOnce
import app.rfid2.ZebraRfidHandler

/**
 * Kind 2 (the only one the app builds): stops the Zebra barcode scan as f_2 does, then answers
 * true through [once].
 */
class HandlerJob(
    @JvmField val kind: Int,
    @JvmField val handler: ZebraRfidHandler,
    @JvmField val once: ReplyOnce,
    @JvmField val pendingStart: Boolean,
) : Runnable {
    override fun run() {
        f_2(pendingStart, handler).run()
        once.success(true)
    }
}

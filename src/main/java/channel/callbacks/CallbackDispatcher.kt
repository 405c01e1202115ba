package channel.callbacks

import android.hardware.usb.UsbDevice
import app.tasks.DeviceTask
import app.rfid.ReplyOnce
import app.scanner.ChainwayRfidReader

/**
 * ownerType picks the casts: ChainwayRfidReader with ReplyOnce and UsbDevice. Wrong types throw
 * ClassCastException.
 */
class CallbackDispatcher(
    val owner: Any,
    val args: Any,
    val nextArgs: Any,
    val ownerType: Int
) : (Any?) -> Unit {
    override fun invoke(p1: Any?): Unit {
        when (ownerType) {
            else -> (owner as ChainwayRfidReader).run {
                val args = args as ReplyOnce
                val nextArgs = nextArgs as UsbDevice
                val granted = p1 as Boolean
                // When granted, the work is queued on the reader's executor. When denied, the
                // ReplyOnce is answered with USB_PERMISSION_DENIED.
                if (granted) executor.execute(
                    DeviceTask(
                        this,
                        nextArgs,
                        args,
                        14
                    )
                ) else args.error(
                    "USB_PERMISSION_DENIED",
                    "Người dùng từ chối quyền dùng đầu đọc USB"
                )
            }
        }
    }
}

/*
 * Hands the result of a USB permission request to the reader. When it is true, a DeviceTask built
 * from the reader, device and reply goes on the reader's executor; otherwise the reply gets a
 * USB_PERMISSION_DENIED error. The when has only an else branch, so every kind value takes this
 * same path.
 */
package channel.callbacks

import android.hardware.usb.UsbDevice
import app.tasks.DeviceTask
import app.rfid.ReplyOnce
import app.scanner.ChainwayRfidReader

/**
 * kind picks the casts: ChainwayRfidReader with ReplyOnce and UsbDevice. Wrong types throw
 * ClassCastException.
 */
class CallbackDispatcher(
    val owner: Any,
    val reply: Any,
    val device: Any,
    val kind: Int
) : (Any?) -> Unit {
    override fun invoke(granted: Any?): Unit {
        when (kind) {
            else -> (owner as ChainwayRfidReader).run {
                val reply = reply as ReplyOnce
                val device = device as UsbDevice
                // A null or non-Boolean argument throws here, and the reply is then never
                // answered.
                if (granted as Boolean) executor.execute(
                    DeviceTask(
                        this,
                        device,
                        reply,
                        14
                    )
                ) else reply.error(
                    "USB_PERMISSION_DENIED",
                    "Người dùng từ chối quyền dùng đầu đọc USB"
                )
            }
        }
    }
}

package channel.callbacks

import android.hardware.usb.UsbDevice
import androidx.media3.common.util.e
import app.rfid.ReplyOnce
import app.scanner.ChainwayRfidReader
import io.flutter.plugin.common.MethodChannel
import models.PosDisplayState

/**
 * ownerType picks the casts: 0 means ToggleResetTask with PosDisplayState and Result, and any
 * other value means ChainwayRfidReader with ReplyOnce and UsbDevice. Wrong types throw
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
            0 -> (owner as ToggleResetTask).run {
                val args = args as PosDisplayState
                val nextArgs = nextArgs as MethodChannel.Result
                val streamController = p1 as String
                // A null controller throws here, before the Result is answered.
                controller!!.update(args)
                nextArgs.success(null)
            }
            else -> (owner as ChainwayRfidReader).run {
                val args = args as ReplyOnce
                val nextArgs = nextArgs as UsbDevice
                val granted = p1 as Boolean
                // When granted, the work is queued on the reader's executor. When denied, the
                // ReplyOnce is answered with USB_PERMISSION_DENIED.
                if (granted) executor.execute(
                    e(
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

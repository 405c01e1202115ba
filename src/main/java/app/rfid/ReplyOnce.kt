/*
 * Wraps a Result so only the first success or error is delivered. The compareAndSet turns later or
 * concurrent calls into no-ops. Each reply is posted to the handler's main looper.
 */
package app.rfid

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class ReplyOnce(private val handler: BaseRfidHandler, @JvmField val result: MethodChannel.Result) {
        val replied = AtomicBoolean(false)

        fun success(value: Any?) {
            if (replied.compareAndSet(false, true)) handler.mainHandler.post { result.success(value) }
        }

        fun error(code: String, message: String?) {
            if (replied.compareAndSet(false, true)) handler.mainHandler.post { result.error(code, message, null) }
        }
    }

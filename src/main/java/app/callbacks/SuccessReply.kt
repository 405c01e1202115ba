package app.callbacks

import io.flutter.plugin.common.MethodChannel

/**
 * Kind 2 answers the Sunmi printer's status call with the state read, posted to the main thread.
 */
class SuccessReply(
    @JvmField val result: MethodChannel.Result,
    @JvmField val value: Any?,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        result.success(value)
    }
}

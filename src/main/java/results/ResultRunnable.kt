package results

import io.flutter.plugin.common.MethodChannel

/**
 * Kind 1 answers the Bluetooth printer's call with a missing Bluetooth permission error.
 */
class ResultRunnable(
    val result: MethodChannel.Result,
    val kind: Int
) : Runnable {
    override fun run() {
        result.error("PERMISSION", "Chưa được cấp quyền Bluetooth", null)
    }
}

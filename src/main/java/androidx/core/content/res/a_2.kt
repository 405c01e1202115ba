package androidx.core.content.res

import io.flutter.plugin.common.MethodChannel

/**
 * Kind 2 answers the Sunmi printer's status call with the state read, posted to the main thread.
 */
class a_2(
    @JvmField val c: Any?,
    @JvmField val b: Any?,
    @JvmField val a: Int
) : Runnable {
    override fun run() {
        (c as MethodChannel.Result).success(b)
    }
}

/*
 * Logs the result of the trigger toggle method call. The success text depends on triggerToggled as
 * it stands when the reply arrives, and a notImplemented reply is ignored.
 */
package app.rfid.channels

import android.util.Log
import com.pritevio.pritevio_mobile.MainActivity
import io.flutter.plugin.common.MethodChannel

class ToggleResultCallback(@JvmField val activity: MainActivity) : MethodChannel.Result {
    override fun success(result: Any?) {
        Log.d(activity.logTag, if (activity.triggerToggled) "Stopped" else "Started via trigger button")
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Log.e(activity.logTag, "Failed toggle: $errorMessage")
    }

    override fun notImplemented() {}
}

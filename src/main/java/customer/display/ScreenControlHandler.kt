/*
 * Handles Flutter calls that change the activity window. setBrightness sets the window's screen
 * brightness, and keepOn turns FLAG_KEEP_SCREEN_ON on or off. Each change is applied on the UI
 * thread, which then answers the result.
 */
package customer.display

import android.view.WindowManager
import com.pritevio.pritevio_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ScreenControlHandler(val activity: MainActivity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setBrightness" -> {
                // A missing level becomes 0.5; any other value is passed on as given.
                val value = call.argument<Double>("level")
                activity.runOnUiThread {
                    activity.window?.attributes?.let { attrs ->
                        attrs.screenBrightness = (value ?: 0.5).toFloat()
                        // Assigning the attributes back is what makes the window apply the new
                        // brightness.
                        activity.window.attributes = attrs
                    }
                    // With no window, the call still reports success and changes nothing.
                    result.success(null)
                }
            }
            "keepOn" -> {
                // Only a Boolean true turns the flag on; a missing value, false or any other type
                // clears it.
                val isOn = call.argument<Any>("on") == true
                activity.runOnUiThread {
                    if (isOn) activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
}

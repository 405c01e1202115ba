package app.scanner

import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Trình xử lý phím cứng: trong chế độ bật-tắt, chỉ phím KEYDOWN mới đảo trạng
 * thái quét, phím KEYUP chỉ được ghi log và bị bỏ qua.
 */
class KeyToggleHandler(private val controller: ChainwayRfidHandler) : InvocationHandler {
    /**
     * Every method called through the proxy, including hashCode, equals and toString, returns null
     * here, so a method with a primitive return type would throw.
     */
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "onKeyDown" -> {
                // A missing or non-Int first argument is logged as 0. The code only appears in the
                // log and never changes the action taken.
                val code = args?.get(0) as? Int ?: 0
                Log.d(controller.logTag, "Key callback down: $code - TOGGLE MODE")
                // Toggle mode: only handle key down
                if (controller.connected.get() && !controller.handleScanKey()) {
                    controller.mainHandler.post(ScanRunnable(controller, 1))
                }
            }
            "onKeyUp" -> {
                val code = args?.get(0) as? Int ?: 0
                Log.d(controller.logTag, "Key callback up: $code - ignored in toggle mode")
                // Toggle mode: ignore key up events
            }
        }
        return null
    }
}

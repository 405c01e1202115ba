/*
 * Shows a second Flutter screen on an external presentation display, driven by method calls.
 * setState stores the JSON state and starts listening for displays being added or removed.
 * showOnDisplay then creates one FlutterEngine when first needed and shows a
 * CustomerDisplayPresentation on the first usable display. Only when that succeeds is the state
 * passed to the second engine over its own channel. The display listener reopens the screen when a
 * display is plugged in and drops the presentation when its display is removed. release clears the
 * state, presentation, listener, channel and engine, so the next setState starts from scratch.
 */
package customer.display

import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import com.pritevio.pritevio_mobile.MainActivity
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Màn hình hướng khách — xuất màn Flutter thứ hai ra màn ngoài.
 * Flutter gọi setState/release/available.
 * Màn ngoài là Presentation trên display category PRESENTATION + display listener → cắm/rút tự xử.
 */
class CustomerDisplayPlugin(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    /**
     * Null when the cast fails; every use goes through ?., so the plugin then behaves as if no
     * display exists.
     */
    private val displayManager = activity.getSystemService(android.content.Context.DISPLAY_SERVICE) as? DisplayManager
    private val handler = Handler(Looper.getMainLooper())
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    private var presentation: CustomerDisplayPresentation? = null
    /** Trạng thái cuối Flutter gửi. */
    private var state: String? = null
    /**
     * Keeps the listener from being registered twice; it becomes true only when a DisplayManager
     * exists.
     */
    private var displayListening = false

    private val displayListener = object : DisplayManager.DisplayListener {
        // A newly added display reopens the screen, with the last state, only after Flutter has
        // sent a state. Before the first setState, or after release clears the state, plugging in
        // a display does nothing.
        override fun onDisplayAdded(displayId: Int) { if (state != null && showOnDisplay()) channel?.invokeMethod("state", state) }
        override fun onDisplayChanged(displayId: Int) { /* kích thước/orientation đổi — bỏ qua */ }
        override fun onDisplayRemoved(displayId: Int) {
            // Only the removal of the display currently in use dismisses anything. Engine and
            // state are kept so that onDisplayAdded can reopen the screen later.
            val shown = presentation?.display ?: return
            if (shown.displayId != displayId) return
            try { presentation?.dismiss() } catch (_: Throwable) {}
            presentation = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "setState" -> {
                    val json = call.arguments as? String
                    // Empty or non-String arguments return false and leave the stored state
                    // unchanged.
                    if (json.isNullOrEmpty()) { result.success(false); return }
                    state = json
                    if (!displayListening) {
                        try {
                            displayManager?.registerDisplayListener(displayListener, handler)
                            displayListening = displayManager != null
                        } catch (t: Throwable) {
                            Log.w("CustomerDisplay", "Không nghe được cắm/rút màn phụ: ${t.message}")
                        }
                    }
                    val shown = showOnDisplay()
                    // If no display can be shown, the JSON stays stored, and onDisplayAdded
                    // resends it once a display appears.
                    if (shown) channel?.invokeMethod("state", json)
                    result.success(shown)
                }
                "release" -> {
                    release()
                    result.success(true)
                }
                "available" -> result.success(findPresentationDisplay() != null)
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Failures reach Flutter as false, not as an error; the inner try also absorbs a
            // result call that throws.
            Log.w("CustomerDisplay", "Lỗi màn phía khách (${call.method}): ${t.message}", t)
            try { result.success(false) } catch (_: Throwable) {}
        }
    }

    /**
     * Example: with displays 0 (the default) and 2 in the PRESENTATION category, display 2 is
     * returned; invalid displays are skipped, and lookup errors give null.
     */
    private fun findPresentationDisplay(): Display? = try {
        displayManager
            ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            ?.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
    } catch (t: Throwable) {
        Log.w("CustomerDisplay", "Không đọc được danh sách màn hình: ${t.message}")
        null
    }

    /** Dựng engine 2 + mở màn trên display phụ. False nếu hiện tại chưa mở được. */
    private fun showOnDisplay(): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        val display = findPresentationDisplay() ?: return false
        // Repeated setState calls on the same display reuse the open presentation and only resend
        // the state.
        if (presentation?.isShowing == true && presentation?.display?.displayId == display.displayId) return true

        // A presentation on another display, or one no longer showing, is dropped before a new one
        // is opened.
        presentation?.let {
            presentation = null
            try { it.dismiss() } catch (_: Throwable) {}
        }

        // The engine is built once and reused across shows; it survives display removal and is
        // destroyed only in release.
        val eng = engine ?: try {
            val appCtx = activity.applicationContext
            val loader = FlutterInjector.instance().flutterLoader()
            if (!loader.initialized()) {
                loader.startInitialization(appCtx)
                loader.ensureInitializationComplete(appCtx, null)
            }
            // Plugins are not registered on this engine. Its channel sends calls from the
            // customer-screen Dart code back into this same onMethodCall, so that screen can also
            // call setState, release or available.
            FlutterEngine(appCtx, null, /*automaticallyRegisterPlugins=*/false).also { fe ->
                // Channel riêng cho màn 2.
                val ch = MethodChannel(
                    fe.dartExecutor.binaryMessenger,
                    "com.pritevio.pritevio_mobile/customer_display/screen",
                ).apply { setMethodCallHandler { c, r -> this@CustomerDisplayPlugin.onMethodCall(c, r) } }
                // Runs the named function from the given Dart library as the entrypoint, instead
                // of main.
                fe.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "package:pritevio_mobile/features/pos/display/pos_display_main.dart", "posCustomerDisplayMain"),
                )
                engine = fe
                channel = ch
            }
        } catch (t: Throwable) {
            Log.w("CustomerDisplay", "Không dựng được FlutterEngine cho màn phụ: ${t.message}", t)
            null
        } ?: return false

        return try {
            val pres = CustomerDisplayPresentation(activity, display, eng)
            pres.show()
            presentation = pres
            // If show throws, presentation stays null and the catch blocks below return false.
            eng.lifecycleChannel.appIsResumed()
            Log.d("CustomerDisplay", "Màn phía khách hiện trên display ${display.displayId} (${display.name})")
            true
        } catch (e: WindowManager.InvalidDisplayException) {
            Log.w("CustomerDisplay", "Màn phụ không còn: ${e.message}"); false
        } catch (t: Throwable) {
            Log.w("CustomerDisplay", "Không mở được màn phụ: ${t.message}", t); false
        }
    }

    /** Dọn toàn bộ — huỷ engine, bỏ presentation, gỡ listener. */
    fun release() {
        // Clearing the state first stops onDisplayAdded from reopening the screen.
        state = null
        presentation?.let { p -> presentation = null; try { p.dismiss() } catch (_: Throwable) {} }
        if (displayListening) {
            displayListening = false
            try { displayManager?.unregisterDisplayListener(displayListener) } catch (_: Throwable) {}
        }
        try { channel?.setMethodCallHandler(null) } catch (_: Throwable) {}
        channel = null
        engine?.let { eng ->
            try {
                // The engine is marked detached before it is destroyed; errors are logged, and the
                // engine reference is cleared either way.
                eng.lifecycleChannel.appIsDetached()
                eng.destroy()
            } catch (t: Throwable) {
                Log.w("CustomerDisplay", "Huỷ engine màn phụ lỗi: ${t.message}")
            }
        }
        engine = null
    }
}

/*
 * Dialog that fills the given display with a FlutterView attached to an engine created and
 * destroyed elsewhere. The view attaches when the dialog is created and detaches when it stops, so
 * the engine keeps running and can be reused.
 */
package customer.display

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.ViewGroup
import com.pritevio.pritevio_mobile.MainActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/**
 * Presentation cho màn FlutterView riêng.
 */
class CustomerDisplayPresentation(
    outerContext: MainActivity,
    display: Display,
    private val engine: FlutterEngine,
) : Presentation(outerContext, display) {

    private var view: FlutterView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fv = FlutterView(context)
        setContentView(fv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fv.attachToFlutterEngine(engine)
        view = fv
    }

    override fun onStop() {
        /* Tách FlutterView khỏi engine trước khi dừng. */
        try { view?.detachFromFlutterEngine() } catch (_: Throwable) {}
        // Cleared so a later stop does not detach an old view again.
        view = null
        super.onStop()
    }
}

/*
 * Tests the customer display and screen channels on a started MainActivity. The first test follows
 * a presentation display from absent to added and removed, checking that state set before the
 * display exists is kept and forwarded, and that release destroys the plugin's engine. The second
 * test checks brightness and keep-screen-on on the activity's window.
 */
package customer.display

import android.view.WindowManager
import com.pritevio.pritevio_mobile.Dart
import com.pritevio.pritevio_mobile.Devices
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CustomerDisplayTest {
    @Test fun customerDisplay() {
        val dart = Dart.start()
        val plugin = dart.activity.customerDisplayHandler!!
        // With no presentation display, available and setState answer false, yet the last state is
        // still kept, as the forward after the display appears shows.
        assertEquals(false, dart.call("customer_display", "available").value)
        assertEquals(false, dart.call("customer_display", "setState", "").value)
        assertEquals(false, dart.call("customer_display", "setState", """{"total":1}""").value)

        val id = Devices.addPresentationDisplay()
        // Gives the main looper time to deliver the display-added event before the next call.
        dart.waitFor(100) { false }
        assertEquals(true, dart.call("customer_display", "available").value)
        // The latest dialog is the presentation shown on the display just added.
        val presentation = ShadowDialog.getLatestDialog() as CustomerDisplayPresentation
        assertTrue(presentation.isShowing)
        assertEquals(id, presentation.display.displayId)
        // the state sent before the display came is forwarded to it
        assertEquals(Triple("com.pritevio.pritevio_mobile/customer_display/screen", "state", """{"total":1}"""), dart.invoked.last())
        // The plugin's private engine field is read by reflection to check its Dart entry point,
        // and later that release destroys it.
        val engine = ReflectionHelpers.getField<FlutterEngine>(plugin, "engine")
        assertEquals("posCustomerDisplayMain", engine.dartExecutor.entrypoint.dartEntrypointFunctionName)

        assertEquals(true, dart.call("customer_display", "setState", """{"total":2}""").value)
        assertEquals(Triple("com.pritevio.pritevio_mobile/customer_display/screen", "state", """{"total":2}"""), dart.invoked.last())

        ShadowDisplayManager.removeDisplay(id)
        // Once the display is removed, the presentation is dismissed, and release still answers
        // true.
        dart.waitFor(100) { false }
        assertFalse(presentation.isShowing)
        assertEquals(true, dart.call("customer_display", "release").value)
        assertTrue(engine.destroyed)
    }

    @Test fun screenControls() {
        val dart = Dart.start()
        val window = dart.activity.window
        dart.call("screen", "setBrightness", mapOf("level" to 0.3))
        assertEquals(0.3f, window.attributes.screenBrightness)
        dart.call("screen", "setBrightness", emptyMap<String, Any>())
        // A call without a level sets the brightness to 0.5.
        assertEquals(0.5f, window.attributes.screenBrightness)
        dart.call("screen", "keepOn", mapOf("on" to true))
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        dart.call("screen", "keepOn", mapOf("on" to false))
        assertFalse(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A method the screen channel does not handle answers notImplemented.
        assertEquals("notImplemented", dart.call("screen", "dim").kind)
    }
}

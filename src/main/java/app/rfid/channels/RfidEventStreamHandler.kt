/*
 * Connects the Flutter event channel to both the activity and its RFID handler. Listening hands
 * the same sink to both, and cancelling clears both, so neither one emits to a stale sink.
 */
package app.rfid.channels

import android.util.Log
import com.pritevio.pritevio_mobile.MainActivity
import io.flutter.plugin.common.EventChannel

class RfidEventStreamHandler(@JvmField val activity: MainActivity) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        activity.rfidEventSink = events
        activity.rfidHandler.eventSink = events
        Log.d(activity.logTag, "Event channel listener attached")
    }

    override fun onCancel(arguments: Any?) {
        // Both references must be cleared; otherwise the handler would keep sending to a cancelled
        // sink.
        activity.rfidEventSink = null
        activity.rfidHandler.eventSink = null
        Log.d(activity.logTag, "Event channel listener cancelled")
    }
}

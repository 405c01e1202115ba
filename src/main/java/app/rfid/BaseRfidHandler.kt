/*
 * Base for reader handlers that holds the Flutter event sink, a main-looper Handler and a cached
 * thread pool. Every event goes through sendEvent, which posts to the main thread, so worker
 * threads can emit safely. Each event is a map tagged by "type".
 */
package app.rfid

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class BaseRfidHandler(val context: Context) : RfidHandler {

    @JvmField var eventSink: EventChannel.EventSink? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newCachedThreadPool()

    companion object {
        // Converts the UTF-8 bytes to two-digit uppercase hex, then pads with "0" to a multiple of
        // four characters. For example, "A" becomes "41" and then "4100".
        fun toHex(input: String): String {
            return buildString {
                input.toByteArray(Charsets.UTF_8).forEach { byte ->
                    append("%02X".format(byte))
                }
                while (length % 4 != 0) {
                    append("0")
                }
            }
        }
    }

    fun sendEvent(event: Map<String, Any?>) {
        // If no sink is attached when the post runs, the event is dropped.
        mainHandler.post { eventSink?.success(event) }
    }

    /**
     * The timestamp is taken at the call, before the event is posted.
     */
    fun sendTagRead(tagId: String, rssi: Int = 0, count: Int = 1, antenna: Int = 0) {
        val tagData = mapOf(
            "tagId" to tagId,
            "rssi" to rssi,
            "count" to count,
            "antenna" to antenna,
            "timestamp" to System.currentTimeMillis()
        )
        sendEvent(mapOf("type" to "tagRead", "data" to tagData))
    }

    fun sendBatteryEvent(level: Int, charging: Boolean) {
        sendEvent(
            mapOf(
                "type" to "battery",
                "data" to mapOf("level" to level, "charging" to charging)
            )
        )
    }

    fun sendStatus(status: String) {
        // Unlike the other events, the status sits at the top level and not under "data".
        sendEvent(mapOf("type" to "status", "status" to status))
    }
}

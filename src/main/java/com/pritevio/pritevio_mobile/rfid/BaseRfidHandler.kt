/*
 * Base class for reader handlers that turns reader activity into Flutter event maps sent through
 * one shared event sink. The send helpers can be called from any thread: each event is posted to
 * the main looper, and only then is the current sink read and given the map. Events sent while no
 * sink is set are dropped. setEventSink can swap or clear the sink at any time, and that affects
 * events already posted but not yet run.
 */
package com.pritevio.pritevio_mobile.rfid

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

abstract class BaseRfidHandler(protected val context: Context) : IRfidHandler {

    /**
     * Private so only setEventSink can replace the sink; subclasses get read access only.
     */
    private var _eventSink: EventChannel.EventSink? = null
    protected val eventSink: EventChannel.EventSink?
        get() = _eventSink

    protected val mainHandler = Handler(Looper.getMainLooper())

    protected abstract val TAG: String

    override fun setEventSink(eventSink: EventChannel.EventSink?) {
        this._eventSink = eventSink
    }

    protected fun sendEvent(event: Map<String, Any?>) {
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    /**
     * The timestamp is taken when this is called, before the post to the main thread.
     */
    protected fun sendTagReadEvent(tagId: String, rssi: Int, count: Int, antenna: Int) {
        sendEvent(mapOf(
            "type" to "tagRead",
            "data" to mapOf(
                "tagId" to tagId,
                "rssi" to rssi,
                "count" to count,
                "antenna" to antenna,
                "timestamp" to System.currentTimeMillis()
            )
        ))
    }

    protected fun sendStatusEvent(status: String) {
        sendEvent(mapOf("type" to "status", "status" to status))
    }

    protected fun sendBatteryEvent(level: Int, charging: Boolean) {
        sendEvent(mapOf(
            "type" to "battery",
            "data" to mapOf(
                "level" to level,
                "charging" to charging
            )
        ))
    }

    protected fun sendInventoryStartedEvent() {
        sendEvent(mapOf("type" to "inventoryStarted"))
    }

    protected fun sendInventoryStoppedEvent() {
        sendEvent(mapOf("type" to "inventoryStopped"))
    }

    protected fun sendTriggerEvent(event: String?) {
        sendEvent(mapOf("type" to "triggerEvent", "event" to event))
    }

    protected fun stringToHex(input: String): String {
        val result = StringBuilder()
        for (b in input.toByteArray(Charsets.UTF_8)) {
            // Each UTF-8 byte becomes two uppercase hex digits, and negative bytes print as their
            // unsigned value.
            result.append("%02X".format(b))
        }
        // Pad with zeros to a multiple of 4 hex digits (whole 16-bit words)
        if (result.length % 4 != 0) {
            // For example, "A" gives "41", and two zeros are appended to make "4100"; "AB" gives
            // "4142" and stays as it is.
            val paddingNeeded = 4 - (result.length % 4)
            repeat(paddingNeeded) { result.append("0") }
        }
        return result.toString()
    }
}

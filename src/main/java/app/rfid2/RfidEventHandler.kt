/*
 * Receives the Zebra reader's callbacks and turns them into handler events, tones and diagnostics.
 * Read notifications drain buffered tags to handler.sendTagRead and ReaderDiagnostics. Status
 * notifications drive the toggleMode flag shared with the handler. Inventory start sets the flag;
 * inventory stop clears it, restores immediate triggers and starts ScannerTask 0; and each trigger
 * press stops or starts inventory according to the flag. While handler.inventoryPending is set,
 * presses go to ScannerTask 3 instead.
 */
package app.rfid2

import android.media.ToneGenerator
import android.util.Log
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE
import com.zebra.rfid.api3.RfidEventsListener
import com.zebra.rfid.api3.RfidReadEvents
import com.zebra.rfid.api3.RfidStatusEvents
import com.zebra.rfid.api3.STATUS_EVENT_TYPE
import com.zebra.rfid.api3.START_TRIGGER_TYPE
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE
import com.zebra.rfid.api3.TriggerInfo

/**
 * RFID event listener for Zebra readers.
 */
class RfidEventHandler(
    val handler: ZebraRfidHandler,
) : RfidEventsListener {
    /**
     * The event argument is not read; tags are pulled from the connected reader itself.
     */
    override fun eventReadNotify(e: RfidReadEvents) {
        val logTag = handler.LOG_TAG
        try {
            // Fetches up to 100 buffered tags per notification; with no reader, no Actions or no
            // tags, nothing is sent.
            handler.reader?.Actions?.getReadTags(100)?.forEach { tagData ->
                try {
                    val epc = tagData.tagID
                    handler.sendTagRead(
                        epc,
                        tagData.peakRSSI,
                        tagData.tagSeenCount,
                        tagData.antennaID,
                    )
                    ReaderDiagnostics.recordTag(tagData.peakRSSI, tagData.tagSeenCount, tagData.tagID)
                } catch (e: Throwable) {
                    Log.e(logTag, "Error processing tag data: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            Log.e(logTag, "Error in eventReadNotify: ${e.message}")
        }
    }

    override fun eventStatusNotify(e: RfidStatusEvents?) {
        // A null event or missing status data gives a null type, which falls to the last branch
        // and is sent as "Unknown".
        val eventData = e?.StatusEventData
        val statusEventType = eventData?.statusEventType
        Log.d(handler.LOG_TAG, "Status event: $statusEventType")

        when {
            statusEventType == STATUS_EVENT_TYPE.BATTERY_EVENT -> {
                val batteryData = eventData?.BatteryData
                // A missing level is sent to the handler as 0 but stored in diagnostics as -1, so
                // only diagnostics can tell a missing reading from an empty battery.
                handler.sendBatteryEvent(
                    level = batteryData?.level ?: 0,
                    charging = batteryData?.charging ?: false,
                )
                ReaderDiagnostics.batteryLevel = batteryData?.level ?: -1
                ReaderDiagnostics.batteryCharging = batteryData?.charging ?: false
                Log.d(handler.LOG_TAG, "Battery event: level=${batteryData?.level}")
            }

            statusEventType == STATUS_EVENT_TYPE.INVENTORY_START_EVENT -> {
                Log.d(handler.LOG_TAG, "Inventory started")
                // Setting the flag on the status event keeps it true even when inventory was
                // started by something other than a trigger press.
                handler.toggleMode = true
                try {
                    handler.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                } catch (e: Throwable) {
                    Log.w(handler.LOG_TAG, "Could not play start beep: ${e.message}")
                }
                handler.sendEvent(mapOf("type" to "inventoryStarted"))
            }

            statusEventType == STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT -> {
                Log.d(handler.LOG_TAG, "Inventory stopped")
                // With the flag cleared, the next trigger press starts inventory instead of
                // stopping it.
                handler.toggleMode = false
                // A single read ends here: its one-tag stop trigger gives way to immediate ones,
                // so the next perform() runs until stop() again.
                try {
                    val triggerInfo = TriggerInfo()
                    triggerInfo.StartTrigger.triggerType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE
                    triggerInfo.StopTrigger.triggerType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE
                    handler.reader?.Config?.startTrigger = triggerInfo.StartTrigger
                    handler.reader?.Config?.stopTrigger = triggerInfo.StopTrigger
                } catch (e: Throwable) {
                    Log.w(handler.LOG_TAG, "Could not restore immediate triggers: ${e.message}")
                }
                try {
                    handler.toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 100)
                    // This shares the try with the beep, so if startTone throws, ScannerTask 0 is
                    // not started.
                    Thread(ScannerTask(handler, 0)).start()
                } catch (e: Throwable) {
                    Log.w(handler.LOG_TAG, "Could not play stop beep: ${e.message}")
                }
                // The stopped event goes out even when restoring the triggers or playing the tone
                // failed.
                handler.sendEvent(mapOf("type" to "inventoryStopped"))
            }

            statusEventType == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT -> {
                val triggerData = eventData?.HandheldTriggerEventData
                val event = triggerData?.handheldEvent
                Log.d(handler.LOG_TAG, "Handheld trigger event: $event - TOGGLE MODE")

                // While a barcode scan is armed (opcode 0 sets inventoryPending), a press goes to
                // ScannerTask 3 instead of toggling inventory. Other trigger events are only
                // forwarded.
                if (handler.inventoryPending) {
                    if (event == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                        // This press runs ScannerTask 3 on the handler's executor and does not
                        // touch inventory; trigger events other than a press are only forwarded.
                        handler.executor.execute(ScannerTask(handler, 3))
                    }
                    handler.sendEvent(
                        mapOf(
                            "type" to "triggerEvent",
                            "event" to event?.toString(),
                        ),
                    )
                    return
                }

                when (event) {
                    HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED -> {
                        try {
                            // The flag is flipped right after the call instead of waiting for the
                            // start or stop status event, so a quick second press already takes
                            // the other branch. Those events later set the same values again.
                            if (handler.toggleMode) {
                                Log.d(handler.LOG_TAG, "Toggle: Currently scanning - stopping")
                                handler.reader?.Actions?.Inventory?.stop()
                                handler.toggleMode = false
                            } else {
                                Log.d(handler.LOG_TAG, "Toggle: Not scanning - starting")
                                handler.reader?.Actions?.Inventory?.perform()
                                handler.toggleMode = true
                            }
                        } catch (e: Throwable) {
                            Log.e(handler.LOG_TAG, "Error in toggle mode: ${e.message}")
                            // After any failure the flag is cleared, so the next press tries to
                            // start inventory.
                            handler.toggleMode = false
                        }
                    }
                    HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED -> {
                        Log.d(handler.LOG_TAG, "Trigger released - ignored in toggle mode")
                    }
                    else -> {}
                }

                // Every trigger event, pressed or not, is forwarded after the toggle handling.
                handler.sendEvent(
                    mapOf(
                        "type" to "triggerEvent",
                        "event" to event?.toString(),
                    ),
                )
            }

            else -> {
                // Any other status type is passed on by its string name.
                handler.sendStatus(statusEventType?.toString() ?: "Unknown")
            }
        }
    }
}

/*
 * Receives Zebra scanner SDK events for the handler and updates its shared state. A barcode event
 * clears the handler's pending inventory flag, cancels its toggleResetTask on the main handler,
 * queues ScannerTask kind 2 on its executor, and forwards the trimmed text as a "barcode" event.
 * Ending the session or losing the scanner resets scannerSessionId to -1. All other events are
 * ignored.
 */
package app.callbacks

import android.util.Log

import app.rfid2.ScannerTask
import app.rfid2.ZebraRfidHandler

import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.FirmwareUpdateEvent
import com.zebra.scannercontrol.IDcsSdkApiDelegate

/**
 * The Zebra handler's receiver of scanner SDK events (the IDcsSdkApiDelegate part of
 * messaging.NotificationParams); type 12 is the only role.
 */
class ScannerEventDelegate(@JvmField val handler: ZebraRfidHandler, @JvmField val type: Int) : IDcsSdkApiDelegate {
    override fun dcssdkEventAuxScannerAppeared(scanner: DCSScannerInfo?, auxScanner: DCSScannerInfo?) {}

    override fun dcssdkEventBarcode(barcodeData: ByteArray?, barcodeType: Int, fromScannerID: Int) {
        // The bytes are decoded with the platform default charset, and null data becomes an empty
        // string.
        val barcodeStr = if (barcodeData != null) String(barcodeData).trim() else ""
        Log.d(handler.LOG_TAG, "Barcode from scanner $fromScannerID: '$barcodeStr'")
        
        // Clear the pending inventory flag and cancel the scheduled reset
        handler.inventoryPending = false
        handler.mainHandler.removeCallbacks(handler.toggleResetTask)
        // This runs even when the barcode is empty, so the follow-up happens on every barcode
        // event.
        handler.executor.execute(ScannerTask(handler, 2))
        
        // An empty or whitespace-only barcode is logged, but no event is sent for it.
        if (barcodeStr.isNotEmpty()) {
            handler.sendEvent(mapOf("type" to "barcode", "data" to barcodeStr))
        }
    }

    override fun dcssdkEventBinaryData(binaryData: ByteArray?, fromScannerID: Int) {}

    override fun dcssdkEventCommunicationSessionEstablished(activeScanner: DCSScannerInfo?) {
        Log.d(handler.LOG_TAG, "Scanner session established: ${activeScanner?.scannerName}")
    }

    override fun dcssdkEventCommunicationSessionTerminated(scannerID: Int) {
        // Events for any other scanner id leave scannerSessionId unchanged.
        if (scannerID == handler.scannerSessionId) handler.scannerSessionId = -1
    }

    override fun dcssdkEventFirmwareUpdate(event: FirmwareUpdateEvent?) {}

    override fun dcssdkEventImage(imageData: ByteArray?, fromScannerID: Int) {}

    override fun dcssdkEventScannerAppeared(availableScanner: DCSScannerInfo?) {}

    override fun dcssdkEventScannerDisappeared(scannerID: Int) {
        if (scannerID == handler.scannerSessionId) handler.scannerSessionId = -1
    }

    override fun dcssdkEventVideo(videoFrame: ByteArray?, fromScannerID: Int) {}
}

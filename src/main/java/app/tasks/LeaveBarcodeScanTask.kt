package app.tasks

import app.rfid2.ZebraRfidHandler
import com.zebra.scannercontrol.DCSSDKDefs

/**
 * Leaves a barcode scan on the Zebra reader: releases the scanner trigger when a scan was armed
 * ([pendingStart]), then returns the handheld trigger to RFID.
 */
class LeaveBarcodeScanTask(@JvmField val pendingStart: Boolean, @JvmField val handler: ZebraRfidHandler) : Runnable {
    override fun run() {
        if (pendingStart) {
            handler.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER)
        }
        handler.forceRfidTriggerMode()
    }
}

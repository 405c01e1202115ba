/*
 * Runs one of four scanner actions on a ZebraRfidHandler, chosen by kind: a delayed acknowledge
 * tone, leaving barcode scan mode, forcing RFID trigger mode, or a pull-trigger command. Checked
 * exceptions, such as an interrupted sleep, are rethrown unchanged.
 */
package app.rfid2;

import android.media.ToneGenerator;

import com.zebra.scannercontrol.DCSSDKDefs;

import app.tasks.LeaveBarcodeScanTask;

/* Runs one of several scanner actions on the handler, selected by kind. */
public final class ScannerTask implements Runnable {
    public final int kind;
    public final ZebraRfidHandler owner;

    public ScannerTask(ZebraRfidHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    // Waits 150 ms on the running thread before the 100 ms acknowledge tone. No
                    // tone plays if the generator is null.
                    Thread.sleep(150L);
                    ToneGenerator toneGenerator = owner.toneGenerator;
                    if (toneGenerator != null) toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 100);
                    break;
                }
                case 1: {
                    // The pending-start flag is read and cleared, and any scheduled toggle reset
                    // is cancelled, before the flag goes to LeaveBarcodeScanTask. Without a reader
                    // nothing runs, but the flag stays cleared.
                    boolean pendingStart = owner.inventoryPending;
                    owner.inventoryPending = false;
                    owner.getMainHandler().removeCallbacks(owner.toggleResetTask);
                    if (owner.reader != null) {
                        owner.getExecutor().execute(new LeaveBarcodeScanTask(pendingStart, owner));
                    }
                    break;
                }
                case 2:
                    this.owner.forceRfidTriggerMode();
                    break;
                // Any kind other than 0 to 2 sends the pull-trigger command.
                default: {
                    owner.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER);
                    break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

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
                    ZebraRfidHandler owner = this.owner;
                    // Sleeps 150 ms on the running thread before the tone. The tone is skipped if
                    // there is no generator.
                    Thread.sleep(150L);
                    ToneGenerator toneGenerator = owner.toneGenerator;
                    if (toneGenerator != null) toneGenerator.startTone(25, 100);
                    break;
                }
                case 1: {
                    ZebraRfidHandler owner1 = this.owner;
                    // Reads and clears the pending flag and cancels any scheduled toggle reset.
                    // The previous flag value goes to the executor task only when a reader exists.
                    boolean stopped = owner1.inventoryPending;
                    owner1.inventoryPending = false;
                    owner1.getMainHandler().removeCallbacks(owner1.toggleResetTask);
                    if (owner1.reader != null) {
                        owner1.getExecutor().execute(new LeaveBarcodeScanTask(stopped, owner1));
                    }
                    break;
                }
                case 2:
                    this.owner.forceRfidTriggerMode();
                    break;
                default: {
                    ZebraRfidHandler owner2 = this.owner;
                    owner2.executeScannerCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER);
                    break;
                }
            }
        } catch (Throwable t) {
            // Rethrows InterruptedException from sleep without wrapping.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

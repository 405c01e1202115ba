/*
 * Performs one action on its ChainwayRfidHandler, chosen by action. Action 0 stops the scan.
 * Action 1 and any unlisted value toggle inventory based on inventoryActive. Action 2 restarts the
 * barcode decoder, and 3 plays a short acknowledgement tone after a pause. The task keeps no state
 * beyond action and owner.
 */
package app.scanner;

import android.media.ToneGenerator;
import android.util.Log;

import com.rscja.barcode.BarcodeDecoder;

import app.logging.ErrorLogger;

/**
 * Runs one of the handler's inventory, barcode or tone actions, selected by [action].
 */
public final class ScanRunnable implements Runnable {
    public final int action;

    public final ChainwayRfidHandler owner;

    public ScanRunnable(final ChainwayRfidHandler owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default:
                // Same toggle as case 1, plus a debug log of which way it went.
                if (this.owner.inventoryActive.get()) {
                    Log.d(this.owner.logTag, "Currently scanning - stopping inventory");
                    this.owner.stopInventory();
                    return;
                }
                else {
                    Log.d(this.owner.logTag, "Not scanning - starting inventory");
                    this.owner.startInventory();
                    return;
                }
            case 3:
                try {
                    // Sleeps 150 ms on the running thread before the tone. An interruption is
                    // rethrown unchecked, so run needs no throws clause.
                    Thread.sleep(150L);
                }
                catch (InterruptedException e) {
                    throw rethrowUnchecked(e);
                }
                final ToneGenerator toneGenerator = this.owner.toneGenerator;
                if (toneGenerator != null) {
                    // Plays TONE_PROP_ACK for 100 ms. Nothing plays when the generator is null.
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 100);
                    return;
                }
                return;
            case 2: {
                try {
                    final BarcodeDecoder barcodeDecoder = this.owner.barcodeDecoder;
                    if (barcodeDecoder != null) {
                        // A null decoder is skipped. A failing startScan is only logged and does
                        // not propagate.
                        barcodeDecoder.startScan();
                    }
                }
                catch (Throwable t) {
                    ErrorLogger.logMessage("Could not restart barcode scan: ", t.getMessage(), this.owner.logTag);
                }
                return;
            }
            case 1: {
                if (this.owner.inventoryActive.get()) {
                    this.owner.stopInventory();
                    return;
                }
                this.owner.startInventory();
                return;
            }
            case 0:
                this.owner.stopScan();
                return;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the original exception is thrown as is.
        // The RuntimeException return type lets callers write throw to satisfy flow analysis, but
        // no value is ever returned.
        throw (T) thrown;
    }
}

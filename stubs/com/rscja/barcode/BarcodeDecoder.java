// Stands in for the Chainway barcode SDK's BarcodeDecoder: a simulated scan engine (see present).
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

public class BarcodeDecoder {
    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    /** The decoder whose scan is running, which the next presented barcode reaches. */
    private static volatile BarcodeDecoder scanningDecoder;

    private volatile boolean open;
    private volatile DecodeCallback callback;

    /**
     * Holds a barcode in front of the scan engine: a running scan decodes it (result code 1) and
     * ends, as a single scan does. Answers false when no scan is running.
     */
    public static boolean present(String data) {
        BarcodeDecoder decoder = scanningDecoder;
        if (decoder == null) return false;
        scanningDecoder = null;
        DecodeCallback cb = decoder.callback;
        if (cb != null) cb.onDecodeComplete(new BarcodeEntity(1, data));
        return true;
    }

    public boolean open(Context context) {
        open = BarcodeFactory.decoderPresent;
        return open;
    }

    public boolean isOpen() { return open; }

    public void setDecodeCallback(DecodeCallback callback) { this.callback = callback; }

    public boolean startScan() {
        if (!open) return false;
        scanningDecoder = this;
        return true;
    }

    public void stopScan() {
        if (scanningDecoder == this) scanningDecoder = null;
    }

    public void close() {
        stopScan();
        open = false;
    }
}

// Stands in for the Chainway barcode SDK's BarcodeFactory: hands out the simulated C72 barcode decoder.
package com.rscja.barcode;

public class BarcodeFactory {
    /** Whether the device has a barcode engine (start option); without one there is no decoder. */
    public static volatile boolean decoderPresent = true;

    private static final BarcodeFactory INSTANCE = new BarcodeFactory();
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() { return INSTANCE; }

    public BarcodeDecoder getBarcodeDecoder() { return decoderPresent ? decoder : null; }
}

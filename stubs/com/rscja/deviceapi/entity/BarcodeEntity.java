// Stands in for the Chainway barcode SDK's BarcodeEntity: one decode result of the simulated decoder.
package com.rscja.deviceapi.entity;

public class BarcodeEntity {
    private final int resultCode;
    private final String barcodeData;

    public BarcodeEntity(int resultCode, String barcodeData) {
        this.resultCode = resultCode;
        this.barcodeData = barcodeData;
    }

    public int getResultCode() { return resultCode; }
    public String getBarcodeData() { return barcodeData; }
}

// Stands in for the Zebra scanner control SDK's DCSScannerInfo: a barcode scanner the SDK sees.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int id;
    private final String name;

    DCSScannerInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getScannerID() {
        return id;
    }

    public String getScannerName() {
        return name;
    }
}

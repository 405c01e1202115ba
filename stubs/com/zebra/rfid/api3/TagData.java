// Stands in for the Zebra RFID API3 TagData: one report of a tag the simulated reader saw.
package com.zebra.rfid.api3;

public class TagData {
    private final String tagId;
    private final int peakRssi;
    private final int seenCount;
    private final int antenna;

    TagData(String tagId, int peakRssi, int seenCount, int antenna) {
        this.tagId = tagId;
        this.peakRssi = peakRssi;
        this.seenCount = seenCount;
        this.antenna = antenna;
    }

    public String getTagID() {
        return tagId;
    }

    public int getPeakRSSI() {
        return peakRssi;
    }

    public int getTagSeenCount() {
        return seenCount;
    }

    public int getAntennaID() {
        return antenna;
    }
}

// Stands in for the Zebra RFID API3 ReaderDevice: one simulated reader in the Readers list.
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final String name;
    private final String address;
    /** False for a reader that does not answer: connect() then hangs until it answers or gives up. */
    public volatile boolean answers = true;
    private RFIDReader reader;

    public ReaderDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public synchronized RFIDReader getRfidReader() {
        if (reader == null) reader = new RFIDReader(this);
        return reader;
    }

    synchronized RFIDReader readerIfMade() {
        return reader;
    }
}

// Stands in for the Zebra RFID API3 ImpinjExtensions: the tag focus setting of the simulated reader.
package com.zebra.rfid.api3;

public class ImpinjExtensions {
    private final RFIDReader reader;

    public ImpinjExtensions(RFIDReader reader) {
        this.reader = reader;
    }

    public void setTagFocus(boolean on, short option) {
        reader.check();
        reader.tagFocus = on;
    }
}

// Stands in for the Zebra RFID API3 Events: which events the simulated reader sends, and to whom.
package com.zebra.rfid.api3;

public class Events {
    private final RFIDReader reader;
    volatile boolean tagRead;
    volatile boolean inventoryStart;
    volatile boolean inventoryStop;
    volatile boolean handheld;
    volatile boolean battery;

    Events(RFIDReader reader) {
        this.reader = reader;
    }

    public void addEventsListener(RfidEventsListener listener) {
        reader.listeners.add(listener);
    }

    public void setTagReadEvent(boolean on) {
        tagRead = on;
    }

    /** Tag data always stays in the reader's buffer here: getReadTags fetches it. */
    public void setAttachTagDataWithReadEvent(boolean on) {
    }

    public void setInventoryStartEvent(boolean on) {
        inventoryStart = on;
    }

    public void setInventoryStopEvent(boolean on) {
        inventoryStop = on;
    }

    public void setHandheldEvent(boolean on) {
        handheld = on;
    }

    public void setBatteryEvent(boolean on) {
        battery = on;
    }
}

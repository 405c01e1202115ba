// Stands in for the Zebra RFID API3 RfidEventsListener: what the app registers for the reader's events.
package com.zebra.rfid.api3;

public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents e);

    void eventStatusNotify(RfidStatusEvents e);
}

// Stands in for the Zebra RFID API3 STATUS_EVENT_TYPE constants (the kinds of status events a reader sends).
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE {
    BATTERY_EVENT,
    INVENTORY_START_EVENT,
    INVENTORY_STOP_EVENT,
    HANDHELD_TRIGGER_EVENT
}

// Stands in for the Zebra RFID API3 HANDHELD_TRIGGER_EVENT_TYPE constants (handheld trigger press and release).
package com.zebra.rfid.api3;

public enum HANDHELD_TRIGGER_EVENT_TYPE {
    HANDHELD_TRIGGER_PRESSED,
    HANDHELD_TRIGGER_RELEASED
}

// Stands in for the Zebra RFID API3 STOP_TRIGGER_TYPE constants (how an inventory stops).
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE {
    STOP_TRIGGER_TYPE_IMMEDIATE,
    STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT
}

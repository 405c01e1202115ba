// Stands in for the Zebra RFID API3 BEEPER_VOLUME constants (reader beeper volume).
package com.zebra.rfid.api3;

public enum BEEPER_VOLUME {
    QUIET_BEEP
}

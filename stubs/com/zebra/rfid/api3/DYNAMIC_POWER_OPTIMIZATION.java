// Stands in for the Zebra RFID API3 DYNAMIC_POWER_OPTIMIZATION constants (dynamic power optimization on or off).
package com.zebra.rfid.api3;

public enum DYNAMIC_POWER_OPTIMIZATION {
    ENABLE,
    DISABLE
}

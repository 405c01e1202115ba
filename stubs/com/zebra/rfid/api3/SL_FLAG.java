// Stands in for the Zebra RFID API3 SL_FLAG constants (the singulation SL flag).
package com.zebra.rfid.api3;

public enum SL_FLAG {
    SL_ALL
}

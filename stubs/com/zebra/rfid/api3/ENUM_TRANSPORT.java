// Stands in for the Zebra RFID API3 ENUM_TRANSPORT constants (how the readers are reached).
package com.zebra.rfid.api3;

public enum ENUM_TRANSPORT {
    BLUETOOTH
}

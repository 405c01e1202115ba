// Stands in for the Zebra RFID API3 START_TRIGGER_TYPE constants (how an inventory starts).
package com.zebra.rfid.api3;

public enum START_TRIGGER_TYPE {
    START_TRIGGER_TYPE_IMMEDIATE
}

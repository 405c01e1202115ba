// Stands in for the Zebra RFID API3 MEMORY_BANK constants (tag memory banks).
package com.zebra.rfid.api3;

public enum MEMORY_BANK {
    MEMORY_BANK_EPC("EPC"),
    MEMORY_BANK_USER("USER");

    /** The bank's key in sim.SimulatedField.Tag.banks. */
    final String bank;

    MEMORY_BANK(String bank) {
        this.bank = bank;
    }
}

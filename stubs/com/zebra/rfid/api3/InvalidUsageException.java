// Stands in for the Zebra RFID API3 InvalidUsageException: a call the simulated reader refuses.
package com.zebra.rfid.api3;

public class InvalidUsageException extends RuntimeException {
    private final String info;

    public InvalidUsageException(String info) {
        super(info);
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}

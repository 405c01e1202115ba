// Stands in for the Zebra RFID API3 OperationFailureException: an operation the simulated reader could not carry out.
package com.zebra.rfid.api3;

public class OperationFailureException extends RuntimeException {
    private final String statusDescription;
    private final String vendorMessage;

    public OperationFailureException(String statusDescription, String vendorMessage) {
        super(statusDescription + ": " + vendorMessage);
        this.statusDescription = statusDescription;
        this.vendorMessage = vendorMessage;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getVendorMessage() {
        return vendorMessage;
    }
}

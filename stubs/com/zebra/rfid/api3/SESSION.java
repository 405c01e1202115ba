// Stands in for the Zebra RFID API3 SESSION constants (the Gen2 session).
package com.zebra.rfid.api3;

public enum SESSION {
    SESSION_S0,
    SESSION_S1,
    SESSION_S2,
    SESSION_S3
}

// Stands in for the Zebra RFID API3 RfidReadEvents: tags were read; the app fetches them with getReadTags.
package com.zebra.rfid.api3;

public class RfidReadEvents {
}

// Stands in for the Zebra scanner control SDK's FirmwareUpdateEvent (named by the delegate; never sent here).
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent {
}

// Stands in for the Zebra scanner control SDK's DCSSDKDefs: the constants the app passes and reads.
package com.zebra.scannercontrol;

public class DCSSDKDefs {
    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_DEVICE_PULL_TRIGGER,
        DCSSDK_DEVICE_RELEASE_TRIGGER
    }

    /** Event kinds, one bit each, OR-ed into the subscription mask. */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_SCANNER_APPEARANCE(1),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(2),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(4),
        DCSSDK_EVENT_SESSION_TERMINATION(8),
        DCSSDK_EVENT_BARCODE(16);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_BT_NORMAL
    }

    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS,
        DCSSDK_RESULT_FAILURE,
        DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE
    }
}

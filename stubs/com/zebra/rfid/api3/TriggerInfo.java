// Stands in for the Zebra RFID API3 TriggerInfo: the start and stop triggers of an inventory.
package com.zebra.rfid.api3;

public class TriggerInfo {
    public final StartTrigger StartTrigger = new StartTrigger();
    public final StopTrigger StopTrigger = new StopTrigger();

    public static class StartTrigger {
        private START_TRIGGER_TYPE type = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;

        public START_TRIGGER_TYPE getTriggerType() {
            return type;
        }

        public void setTriggerType(START_TRIGGER_TYPE type) {
            this.type = type;
        }
    }

    public static class StopTrigger {
        private STOP_TRIGGER_TYPE type = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE;
        public final TagObservation TagObservation = new TagObservation();

        public STOP_TRIGGER_TYPE getTriggerType() {
            return type;
        }

        public void setTriggerType(STOP_TRIGGER_TYPE type) {
            this.type = type;
        }
    }

    /** Stop after n tags are observed or after timeout ms, whichever comes first. */
    public static class TagObservation {
        private int n;
        private int timeout;

        public int getN() {
            return n;
        }

        public void setN(int n) {
            this.n = n;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }
}

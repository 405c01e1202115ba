// Stands in for the Zebra RFID API3 RfidStatusEvents: one status event of the simulated reader.
package com.zebra.rfid.api3;

/**
 * Wraps one status event; only the battery or trigger data that matches its type is set, and the
 * other stays null.
 */
public class RfidStatusEvents {
    public final StatusEventData StatusEventData;

    RfidStatusEvents(StatusEventData data) {
        this.StatusEventData = data;
    }

    public static class StatusEventData {
        private final STATUS_EVENT_TYPE type;
        public final BatteryData BatteryData;
        public final HandheldTriggerEventData HandheldTriggerEventData;

        StatusEventData(STATUS_EVENT_TYPE type, BatteryData battery, HandheldTriggerEventData trigger) {
            this.type = type;
            this.BatteryData = battery;
            this.HandheldTriggerEventData = trigger;
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    public static class BatteryData {
        private final int level;
        private final boolean charging;

        BatteryData(int level, boolean charging) {
            this.level = level;
            this.charging = charging;
        }

        public int getLevel() {
            return level;
        }

        public boolean getCharging() {
            return charging;
        }
    }

    public static class HandheldTriggerEventData {
        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }
}

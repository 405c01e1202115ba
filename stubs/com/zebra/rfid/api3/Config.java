// Stands in for the Zebra RFID API3 Config: reads and sets the simulated reader's settings.
package com.zebra.rfid.api3;

import java.util.Arrays;

import sim.SimulatedField;

/**
 * Reads and writes settings kept on the RFIDReader; the setters and most getters first refuse a
 * disconnected reader, while the two trigger getters skip that check.
 */
public class Config {
    private final RFIDReader reader;
    public final Antennas Antennas;

    Config(RFIDReader reader) {
        this.reader = reader;
        this.Antennas = new Antennas(reader);
    }

    public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) {
        reader.check();
        reader.dpo = state;
    }

    public DYNAMIC_POWER_OPTIMIZATION getDPOState() {
        reader.check();
        return reader.dpo;
    }

    public TriggerInfo.StartTrigger getStartTrigger() {
        return reader.startTrigger;
    }

    public void setStartTrigger(TriggerInfo.StartTrigger trigger) {
        reader.check();
        reader.startTrigger = trigger;
    }

    public TriggerInfo.StopTrigger getStopTrigger() {
        return reader.stopTrigger;
    }

    public void setStopTrigger(TriggerInfo.StopTrigger trigger) {
        reader.check();
        reader.stopTrigger = trigger;
    }

    public void setBeeperVolume(BEEPER_VOLUME volume) {
        reader.check();
        reader.beeper = volume;
    }

    /**
     * The persist flag is ignored in this stub, and the call always returns true.
     */
    public boolean setTriggerMode(ENUM_TRIGGER_MODE mode, boolean persist) {
        reader.check();
        reader.triggerMode = mode;
        return true;
    }

    /** Asks for the device status: the battery comes back as a battery event. */
    public void getDeviceStatus(boolean battery, boolean power, boolean temperature) {
        // Only the battery is answered here, and only while battery events are on; power and
        // temperature requests get no event.
        reader.check();
        if (battery && reader.Events.battery) {
            reader.status(new RfidStatusEvents.StatusEventData(STATUS_EVENT_TYPE.BATTERY_EVENT,
                    new RfidStatusEvents.BatteryData(SimulatedField.battery, SimulatedField.charging), null));
        }
    }

    public RegulatoryConfig getRegulatoryConfig() {
        reader.check();
        RegulatoryConfig c = new RegulatoryConfig();
        c.region = reader.region;
        c.hopping = reader.hopping;
        c.channels = reader.channels;
        return c;
    }

    /** Takes a supported region (its code in any case) and channels of that region only. */
    public void setRegulatoryConfig(RegulatoryConfig config) {
        reader.check();
        ReaderCapabilities.RegionInfo ri = reader.regionInfo(config.region);
        if (ri == null) throw new OperationFailureException("REGION_NOT_SUPPORTED", "Region " + config.region);
        String[] chans = config.channels != null ? config.channels : ri.getSupportedChannels();
        if (!Arrays.asList(ri.getSupportedChannels()).containsAll(Arrays.asList(chans))) {
            throw new InvalidUsageException("Channel not in region " + ri.getRegionCode());
        }
        reader.region = ri.getRegionCode();
        reader.hopping = config.hopping;
        reader.channels = chans;
    }

    public void setUniqueTagReport(boolean on) {
        reader.check();
        reader.uniqueTagReport = on;
    }

    public boolean getUniqueTagReport() {
        reader.check();
        return reader.uniqueTagReport;
    }
}

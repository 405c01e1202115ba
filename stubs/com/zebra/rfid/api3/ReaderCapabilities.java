// Stands in for the Zebra RFID API3 ReaderCapabilities: the simulated model's tables (static options).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the model, power, sensitivity, region and RF mode tables from static fields, so every
 * simulated reader shares one set of capabilities; only the serial number, country code and
 * standard come from the reader itself.
 */
public class ReaderCapabilities {
    public static volatile String modelName;
    public static volatile String firmwareVersion;
    /** The power table: transmit power in tenths of dBm, indexed by the antenna's power index. */
    public static volatile int[] powerLevels = new int[0];
    public static volatile int[] sensitivityLevels = new int[0];
    /** The regions the reader supports; the first is its region until another is set. */
    public static final List<RegionInfo> regions = new CopyOnWriteArrayList<>();
    /** The RF mode tables; indexes of the first one are the antenna's rfModeTableIndex. */
    public static final List<RFModeTable> rfModes = new CopyOnWriteArrayList<>();

    private final RFIDReader reader;
    public final SupportedRegions SupportedRegions = new SupportedRegions();
    public final RFModes RFModes = new RFModes();

    ReaderCapabilities(RFIDReader reader) {
        this.reader = reader;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFirwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return reader.device.getAddress();
    }

    public String getCountryCode() {
        return reader.region;
    }

    public String getCommunicationStandard() {
        RegionInfo ri = reader.regionInfo(reader.region);
        return ri != null ? ri.getName() : null;
    }

    public boolean isHoppingEnabled() {
        // Hopping is reported when any listed region has more than one channel, not from a reader
        // setting.
        for (RegionInfo ri : regions) if (ri.getSupportedChannels().length > 1) return true;
        return false;
    }

    public int[] getTransmitPowerLevelValues() {
        return powerLevels.clone();
    }

    public int[] getReceiveSensitivityValues() {
        return sensitivityLevels.clone();
    }

    /** The channels of the current region, as numbers. */
    public int[] getFixedFreqValues() {
        RegionInfo ri = reader.regionInfo(reader.region);
        if (ri == null) return new int[0];
        // Channel names that are not plain digits are dropped here rather than reported.
        return Arrays.stream(ri.getSupportedChannels()).filter(c -> c.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
    }

    public static class RegionInfo {
        private final String code;
        private final String name;
        private final String[] channels;

        public RegionInfo(String code, String name, String... channels) {
            this.code = code;
            this.name = name;
            this.channels = channels;
        }

        public String getRegionCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String[] getSupportedChannels() {
            return channels.clone();
        }
    }

    public static class SupportedRegions {
        public int length() {
            return regions.size();
        }

        public RegionInfo getRegionInfo(int index) {
            return regions.get(index);
        }
    }

    public static class RFModes {
        public int Length() {
            return rfModes.size();
        }

        public RFModeTable getRFModeTableInfo(int index) {
            return rfModes.get(index);
        }
    }

    public static class RFModeTable {
        private final String protocol;
        private final List<RFModeTableEntry> entries;

        public RFModeTable(String protocol, RFModeTableEntry... entries) {
            this.protocol = protocol;
            this.entries = new ArrayList<>(Arrays.asList(entries));
        }

        public String getProtocolID() {
            return protocol;
        }

        public int length() {
            return entries.size();
        }

        public RFModeTableEntry getRFModeTableEntryInfo(int index) {
            return entries.get(index);
        }
    }

    public static class RFModeTableEntry {
        private final long modeId;
        private final long bdr;
        private final String modulation;
        private final String divideRatio;
        private final String forwardLinkModulation;
        private final long minTari;
        private final long maxTari;
        private final long stepTari;

        public RFModeTableEntry(long modeId, long bdr, String modulation, String divideRatio,
                String forwardLinkModulation, long minTari, long maxTari, long stepTari) {
            this.modeId = modeId;
            this.bdr = bdr;
            this.modulation = modulation;
            this.divideRatio = divideRatio;
            this.forwardLinkModulation = forwardLinkModulation;
            this.minTari = minTari;
            this.maxTari = maxTari;
            this.stepTari = stepTari;
        }

        public long getModeIdentifer() {
            return modeId;
        }

        public long getBdrValue() {
            return bdr;
        }

        public String getModulation() {
            return modulation;
        }

        public String getDivideRatio() {
            return divideRatio;
        }

        public String getForwardLinkModulationType() {
            return forwardLinkModulation;
        }

        public long getMinTariValue() {
            return minTari;
        }

        public long getMaxTariValue() {
            return maxTari;
        }

        public long getStepTariValue() {
            return stepTari;
        }
    }
}

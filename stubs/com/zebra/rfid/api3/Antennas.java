// Stands in for the Zebra RFID API3 Antennas: RF and singulation settings of the simulated antenna 1.
package com.zebra.rfid.api3;

import java.util.Arrays;

/**
 * Antenna 1's RF and singulation settings live in the shared RFIDReader fields. Each getter builds
 * a new config object from those fields, and each setter copies the values back into them. Every
 * call first requires a connected reader and antenna 1; otherwise it throws InvalidUsageException.
 */
public class Antennas {
    private final RFIDReader reader;

    Antennas(RFIDReader reader) {
        this.reader = reader;
    }

    private void checkAntenna(int antenna) {
        reader.check();
        if (antenna != 1) throw new InvalidUsageException("No antenna " + antenna);
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) {
        checkAntenna(antenna);
        AntennaRfConfig c = new AntennaRfConfig();
        c.powerIndex = reader.powerIndex;
        c.rfModeIndex = reader.rfModeIndex;
        c.tari = reader.tari;
        c.sensIndex = reader.sensIndex;
        // A fixed channel is numbered from 1 in its region's list; 0 while hopping.
        ReaderCapabilities.RegionInfo ri = reader.regionInfo(reader.region);
        c.frequencyIndex = reader.hopping || ri == null || reader.channels == null || reader.channels.length != 1
                ? 0 : Arrays.asList(ri.getSupportedChannels()).indexOf(reader.channels[0]) + 1;
        return c;
    }

    /** Indexes point into the reader's tables (ReaderCapabilities); one past a table is refused. */
    public void setAntennaRfConfig(int antenna, AntennaRfConfig c) {
        checkAntenna(antenna);
        if (c.powerIndex < 0 || c.powerIndex >= ReaderCapabilities.powerLevels.length) {
            throw new InvalidUsageException("Power index " + c.powerIndex + " outside the power table");
        }
        int sensTable = ReaderCapabilities.sensitivityLevels.length;
        if (c.sensIndex < 0 || (sensTable > 0 && c.sensIndex >= sensTable)) {
            throw new InvalidUsageException("Sensitivity index " + c.sensIndex + " outside the table");
        }
        int modes = ReaderCapabilities.rfModes.isEmpty() ? 1 : ReaderCapabilities.rfModes.get(0).length();
        if (c.rfModeIndex < 0 || c.rfModeIndex >= modes) {
            throw new InvalidUsageException("RF mode index " + c.rfModeIndex + " outside the table");
        }
        // Only power, RF mode, tari and sensitivity are written back. The config's frequency index
        // is ignored: a fixed channel is read from the reader's hopping and channels fields, and
        // AntennaRfConfig here has no setter for it.
        reader.powerIndex = c.powerIndex;
        reader.rfModeIndex = c.rfModeIndex;
        reader.tari = c.tari;
        reader.sensIndex = c.sensIndex;
    }

    public SingulationControl getSingulationControl(int antenna) {
        checkAntenna(antenna);
        SingulationControl s = new SingulationControl();
        s.session = reader.session;
        s.tagPopulation = reader.tagPopulation;
        s.tagTransitTime = reader.tagTransitTime;
        s.Action.inventoryState = reader.inventoryState;
        s.Action.slFlag = reader.slFlag;
        s.Action.stateAware = reader.stateAware;
        return s;
    }

    public void setSingulationControl(int antenna, SingulationControl s) {
        checkAntenna(antenna);
        reader.session = s.session;
        reader.tagPopulation = s.tagPopulation;
        reader.tagTransitTime = s.tagTransitTime;
        reader.inventoryState = s.Action.inventoryState;
        reader.slFlag = s.Action.slFlag;
        reader.stateAware = s.Action.stateAware;
    }

    public static class AntennaRfConfig {
        private int powerIndex;
        private long rfModeIndex;
        private long tari;
        private int sensIndex;
        private int frequencyIndex;

        public int getTransmitPowerIndex() {
            return powerIndex;
        }

        public void setTransmitPowerIndex(int index) {
            powerIndex = index;
        }

        public long getrfModeTableIndex() {
            return rfModeIndex;
        }

        public void setrfModeTableIndex(long index) {
            rfModeIndex = index;
        }

        public long getTari() {
            return tari;
        }

        public void setTari(long tari) {
            this.tari = tari;
        }

        public int getReceiveSensitivityIndex() {
            return sensIndex;
        }

        public void setReceiveSensitivityIndex(int index) {
            sensIndex = index;
        }

        public int getTransmitFrequencyIndex() {
            return frequencyIndex;
        }

        /** The simulated reader has no environment mode. */
        public String getEnvironment_mode() {
            return null;
        }
    }

    public static class SingulationControl {
        private SESSION session;
        private short tagPopulation;
        private short tagTransitTime;
        public final Action Action = new Action();

        public SESSION getSession() {
            return session;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }

        public short getTagPopulation() {
            return tagPopulation;
        }

        public void setTagPopulation(short tagPopulation) {
            this.tagPopulation = tagPopulation;
        }

        public short getTagTransitTime() {
            return tagTransitTime;
        }

        public static class Action {
            private INVENTORY_STATE inventoryState;
            private SL_FLAG slFlag;
            private boolean stateAware;

            public INVENTORY_STATE getInventoryState() {
                return inventoryState;
            }

            public void setInventoryState(INVENTORY_STATE state) {
                inventoryState = state;
            }

            public SL_FLAG getSLFlag() {
                return slFlag;
            }

            public void setSLFlag(SL_FLAG flag) {
                slFlag = flag;
            }

            public boolean isPerformStateAwareSingulationActionSet() {
                return stateAware;
            }

            public void setPerformStateAwareSingulationAction(boolean on) {
                stateAware = on;
            }
        }
    }
}

// Stands in for the Zebra RFID API3 RegulatoryConfig: region, hopping and channels of the reader.
package com.zebra.rfid.api3;

/**
 * Carries region, hopping and channels between Config's getter and setter; setting a region clears
 * the channels.
 */
public class RegulatoryConfig {
    String region;
    boolean hopping;
    String[] channels;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
        this.channels = null;
    }

    public void setIsHoppingOn(boolean on) {
        hopping = on;
    }

    public boolean isHoppingon() {
        return hopping;
    }

    public String[] getEnabledchannels() {
        return channels;
    }

    public void setEnabledChannels(String[] channels) {
        this.channels = channels;
    }

    public String getStandardName() {
        for (ReaderCapabilities.RegionInfo ri : ReaderCapabilities.regions) {
            if (ri.getRegionCode().equals(region)) return ri.getName();
        }
        return null;
    }
}

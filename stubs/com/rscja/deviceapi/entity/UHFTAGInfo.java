// Stands in for the Chainway UHF SDK's UHFTAGInfo: one tag as a simulated reader reports it.
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;
    private final String rssi;
    private final String ant;
    private final int count;

    public UHFTAGInfo(String epc, String rssi, String ant, int count) {
        this.epc = epc;
        this.rssi = rssi;
        this.ant = ant;
        this.count = count;
    }

    public String getEpc() { return epc; }
    public String getRssi() { return rssi; }
    public String getAnt() { return ant; }
    public int getCount() { return count; }
}

package app.rfid2;

/**
 * Five public mutable counters, all starting at zero, with no synchronization: one tag's reports
 * in ReaderDiagnostics (report count, summed tagSeen, summed, lowest and highest RSSI).
 */
public final class TagStat {
    public int reports = 0;

    public int seen = 0;

    public int rssiSum = 0;

    public int rssiMin = 0;

    public int rssiMax = 0;
}

// Stand-in state shared by the simulated RFID readers in stubs/ (Zebra, Chainway UART and USB):
// the tags in the reader's field and the reader's battery. The start command's options and the
// tests set it; nothing here is a fixed answer.
package sim;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedField {
    /** A tag in the field: its EPC, the RSSI it is read at, and its memory banks as hex. */
    public static final class Tag {
        public final String epc;
        public final int rssi;
        public final Map<String, String> banks = new ConcurrentHashMap<>();

        public Tag(String epc, int rssi) {
            this.epc = epc;
            this.rssi = rssi;
            // The EPC bank: the CRC word (kept 0 here), the PC word (the EPC's length in words
            // in its top five bits), then the EPC from word 2.
            banks.put("EPC", String.format("0000%04X", epc.length() / 4 << 11) + epc);
        }
    }

    public static final List<Tag> tags = new CopyOnWriteArrayList<>();
    public static volatile int battery = 100;
    public static volatile boolean charging = false;

    private SimulatedField() {}

    public static Tag find(String epc) {
        for (Tag t : tags) if (t.epc.equalsIgnoreCase(epc)) return t;
        return null;
    }
}

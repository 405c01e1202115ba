// Stands in for the Zebra RFID API3 Actions: inventory, tag access and the read-tag buffer of the simulated reader.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

public class Actions {
    private final RFIDReader reader;
    public final Inventory Inventory;
    public final TagAccess TagAccess;

    Actions(RFIDReader reader) {
        this.reader = reader;
        this.Inventory = new Inventory(reader);
        this.TagAccess = new TagAccess(reader);
    }

    /** Takes up to max reports out of the reader's buffer. */
    public TagData[] getReadTags(int max) {
        List<TagData> out = new ArrayList<>();
        while (out.size() < max && !reader.readBuffer.isEmpty()) out.add(reader.readBuffer.remove(0));
        return out.toArray(new TagData[0]);
    }

    public void purgeTags() {
        reader.readBuffer.clear();
    }
}

// Stands in for the Zebra RFID API3 inventory action: reads sim.SimulatedField's tags in rounds.
package com.zebra.rfid.api3;

import java.util.HashSet;
import java.util.Set;

import sim.SimulatedField;

/**
 * Runs an inventory on a daemon thread that adds every SimulatedField tag to the reader's buffer
 * each 100 ms round, with antenna 1 and a seen count of 1, until stopped, disconnected, or a
 * tag-observation stop trigger is met.
 */
public class Inventory {
    /** Time between two read rounds, in ms. */
    private static final long ROUND_MS = 100;

    private final RFIDReader reader;
    private volatile Thread loop;

    Inventory(RFIDReader reader) {
        this.reader = reader;
    }

    public synchronized void perform() {
        reader.check();
        if (loop != null) throw new InvalidUsageException("Inventory already running");
        Thread t = new Thread(this::run, "zebra-inventory");
        t.setDaemon(true);
        loop = t;
        t.start();
    }

    /** Ends a running inventory; its stop event follows. */
    public void stop() {
        reader.check();
        Thread t;
        synchronized (this) {
            t = loop;
            loop = null;
        }
        if (t == null) return;
        t.interrupt();
        if (t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        Thread self = Thread.currentThread();
        if (reader.Events.inventoryStart) {
            reader.status(new RfidStatusEvents.StatusEventData(STATUS_EVENT_TYPE.INVENTORY_START_EVENT, null, null));
        }
        TriggerInfo.StopTrigger stop = reader.stopTrigger;
        boolean observe = stop.getTriggerType() == STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT;
        int wanted = stop.TagObservation.getN();
        long end = System.currentTimeMillis() + stop.TagObservation.getTimeout();
        Set<String> reported = new HashSet<>();
        int observed = 0;
        rounds:
        while (loop == self && reader.connected) {
            int before = reader.readBuffer.size();
            for (SimulatedField.Tag tag : SimulatedField.tags) {
                if (reader.uniqueTagReport && !reported.add(tag.epc)) continue;
                reader.readBuffer.add(new TagData(tag.epc, tag.rssi, 1, 1));
                observed++;
                if (observe && observed >= wanted) {
                    reader.readNotify();
                    break rounds;
                }
            }
            if (reader.readBuffer.size() > before) reader.readNotify();
            if (observe && System.currentTimeMillis() >= end) break;
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            if (loop == self) loop = null;
        }
        if (reader.Events.inventoryStop) {
            reader.status(new RfidStatusEvents.StatusEventData(STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT, null, null));
        }
    }
}

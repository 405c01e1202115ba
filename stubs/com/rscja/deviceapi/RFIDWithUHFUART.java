// Stands in for the Chainway SDK's RFIDWithUHFUART: the C72's built-in UHF reader on sim.SimulatedField.
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.util.ArrayDeque;

import sim.SimulatedField;

public class RFIDWithUHFUART {
    /** Whether the reader module answers init (start option). */
    public static volatile boolean modulePresent = true;
    /** Time one inventory round takes, in ms: each round reads every tag in the field once. */
    public static volatile long roundMs = 100;
    /** The reader's output power (dBm) and session, as the app last set them. */
    public static volatile int power;
    public static volatile int session;

    private static final RFIDWithUHFUART INSTANCE = new RFIDWithUHFUART();

    private volatile boolean initialized;
    private volatile boolean inventoryRunning;
    private volatile KeyEventCallback keyCallback;
    private final ArrayDeque<SimulatedField.Tag> buffer = new ArrayDeque<>();
    private long nextRound;

    public static RFIDWithUHFUART getInstance() { return INSTANCE; }

    /** The C72's trigger key pressed: the registered key callback hears it. */
    public static void keyDown(int keyCode) {
        KeyEventCallback cb = INSTANCE.keyCallback;
        if (cb != null) cb.onKeyDown(keyCode);
    }

    /** The C72's trigger key released. */
    public static void keyUp(int keyCode) {
        KeyEventCallback cb = INSTANCE.keyCallback;
        if (cb != null) cb.onKeyUp(keyCode);
    }

    public boolean init() {
        initialized = modulePresent;
        return initialized;
    }

    public boolean free() {
        stopInventory();
        initialized = false;
        keyCallback = null;
        return true;
    }

    public boolean setPower(int power) {
        if (!initialized) return false;
        RFIDWithUHFUART.power = power;
        return true;
    }

    public int getPower() { return initialized ? power : -1; }

    public boolean setSession(int session) {
        if (!initialized) return false;
        RFIDWithUHFUART.session = session;
        return true;
    }

    public void setKeyEventCallback(KeyEventCallback callback) { keyCallback = callback; }

    /** One read: the strongest tag in the field, or null when none answers. */
    public String inventorySingleTag() {
        if (!initialized || inventoryRunning) return null;
        SimulatedField.Tag best = null;
        for (SimulatedField.Tag t : SimulatedField.tags) if (best == null || t.rssi > best.rssi) best = t;
        return best == null ? null : best.epc;
    }

    public synchronized boolean startInventoryTag() {
        if (!initialized) return false;
        buffer.clear();
        nextRound = System.currentTimeMillis();
        inventoryRunning = true;
        return true;
    }

    /** The next tag read, waiting at most for the next round; null when none (or stopped). */
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (!inventoryRunning) return null;
        if (buffer.isEmpty()) {
            long wait = nextRound - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (!inventoryRunning || System.currentTimeMillis() < nextRound) return null;
            buffer.addAll(SimulatedField.tags);
            nextRound = System.currentTimeMillis() + Math.max(1, roundMs);
            if (buffer.isEmpty()) return null;
        }
        SimulatedField.Tag t = buffer.poll();
        return new UHFTAGInfo(t.epc, String.valueOf(t.rssi), "1", 1);
    }

    public synchronized boolean stopInventory() {
        inventoryRunning = false;
        buffer.clear();
        notifyAll();
        return initialized;
    }

    /**
     * Writes cnt words of data at word ptr of bank (0 reserved, 1 EPC, 2 TID, 3 USER) of the tag
     * whose EPC matches filterData; false when no such tag is in the field or the reader is off.
     */
    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int cnt, String data) {
        if (!initialized || inventoryRunning || data == null || cnt * 4 > data.length()) return false;
        SimulatedField.Tag tag = SimulatedField.find(filterData);
        if (tag == null) return false;
        String name = new String[] {"RESERVED", "EPC", "TID", "USER"}[bank];
        StringBuilder hex = new StringBuilder(tag.banks.getOrDefault(name, ""));
        while (hex.length() < (ptr + cnt) * 4) hex.append('0');
        hex.replace(ptr * 4, (ptr + cnt) * 4, data.substring(0, cnt * 4));
        tag.banks.put(name, hex.toString());
        return true;
    }
}

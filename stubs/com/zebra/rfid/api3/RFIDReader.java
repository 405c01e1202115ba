// Stands in for the Zebra RFID API3 RFIDReader: a simulated RFD8500, its connection and settings.
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RFIDReader {
    /** How long connect() waits for a reader that does not answer before it gives up, in ms. */
    public static volatile long connectGiveUpMs = 30000;

    /** The reader's own event thread: listeners are called there, one event after another. */
    static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zebra-events");
        t.setDaemon(true);
        return t;
    });

    final ReaderDevice device;
    volatile boolean connected;

    // The reader's settings, kept across connections as a device keeps them.
    int powerIndex = -1;
    long rfModeIndex;
    long tari;
    int sensIndex;
    SESSION session = SESSION.SESSION_S0;
    short tagPopulation = 32;
    short tagTransitTime;
    INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
    SL_FLAG slFlag = SL_FLAG.SL_ALL;
    boolean stateAware;
    String region;
    boolean hopping = true;
    String[] channels;
    DYNAMIC_POWER_OPTIMIZATION dpo = DYNAMIC_POWER_OPTIMIZATION.ENABLE;
    boolean uniqueTagReport;
    boolean tagFocus;
    BEEPER_VOLUME beeper;
    ENUM_TRIGGER_MODE triggerMode;
    TriggerInfo.StartTrigger startTrigger = new TriggerInfo.StartTrigger();
    TriggerInfo.StopTrigger stopTrigger = new TriggerInfo.StopTrigger();

    final List<TagData> readBuffer = new CopyOnWriteArrayList<>();
    final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();

    public final Config Config = new Config(this);
    public final Actions Actions = new Actions(this);
    public final Events Events = new Events(this);
    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities(this);

    RFIDReader(ReaderDevice device) {
        this.device = device;
    }

    /** Presses the handheld trigger of every connected reader: a trigger event to its listeners. */
    public static void pressTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
    }

    public static void releaseTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    private static void trigger(HANDHELD_TRIGGER_EVENT_TYPE type) {
        for (ReaderDevice d : Readers.devices) {
            RFIDReader r = d.readerIfMade();
            if (r != null && r.connected && r.Events.handheld) {
                r.status(new RfidStatusEvents.StatusEventData(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, null,
                        new RfidStatusEvents.HandheldTriggerEventData(type)));
            }
        }
    }

    /** Blocks while the reader does not answer, as a Bluetooth connect does. */
    public void connect() throws InterruptedException {
        long giveUp = System.currentTimeMillis() + connectGiveUpMs;
        while (!device.answers) {
            if (System.currentTimeMillis() >= giveUp) {
                throw new OperationFailureException("CONNECTION_FAILED", device.getName() + " does not answer");
            }
            Thread.sleep(50);
        }
        if (connected) return;
        connected = true;
        if (region == null && !ReaderCapabilities.regions.isEmpty()) {
            region = ReaderCapabilities.regions.get(0).getRegionCode();
        }
        if (powerIndex < 0) powerIndex = Math.max(0, ReaderCapabilities.powerLevels.length - 1);
    }

    public void disconnect() {
        if (connected) Actions.Inventory.stop();
        connected = false;
        listeners.clear();
        readBuffer.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getHostName() {
        return device.getName();
    }

    void check() {
        if (!connected) throw new InvalidUsageException("Reader not connected");
    }

    /** Sends a status event to the listeners, if that kind of event is turned on. */
    void status(RfidStatusEvents.StatusEventData data) {
        EVENTS.execute(() -> {
            for (RfidEventsListener l : listeners) l.eventStatusNotify(new RfidStatusEvents(data));
        });
    }

    void readNotify() {
        if (!Events.tagRead) return;
        EVENTS.execute(() -> {
            for (RfidEventsListener l : listeners) l.eventReadNotify(new RfidReadEvents());
        });
    }

    ReaderCapabilities.RegionInfo regionInfo(String code) {
        for (ReaderCapabilities.RegionInfo ri : ReaderCapabilities.regions) {
            if (ri.getRegionCode().equalsIgnoreCase(code)) return ri;
        }
        return null;
    }
}

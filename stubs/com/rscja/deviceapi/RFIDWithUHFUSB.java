// Stands in for the Chainway SDK's RFIDWithUHFUSB: the R3 desk reader on USB, simulated on the tags of sim.SimulatedField.
package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import sim.SimulatedField;

public class RFIDWithUHFUSB {
    /** The reader's output power in dBm (start option; setPower changes it). */
    public static volatile int power = 30;
    /** Time one inventory round takes, in ms: each round reads every tag in the field once. */
    public static volatile long roundMs = 100;

    private static final RFIDWithUHFUSB INSTANCE = new RFIDWithUHFUSB();

    private volatile boolean opened;
    private volatile boolean epcMode;
    private volatile boolean beep = true;
    private volatile int errCode;
    private volatile IUHFInventoryCallback callback;
    private volatile Thread inventory;

    public static RFIDWithUHFUSB getInstance() { return INSTANCE; }

    /** Opens the given device: it must be attached and its USB permission granted. */
    public boolean init(UsbDevice device, Context context) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        opened = device != null && usb.getDeviceList().containsKey(device.getDeviceName()) && usb.hasPermission(device);
        errCode = opened ? 0 : 1;
        return opened;
    }

    /** Opens the first attached device this app may use. */
    public boolean init(Context context) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : usb.getDeviceList().values()) if (init(d, context)) return true;
        errCode = 1;
        return false;
    }

    public int getErrCode() { return errCode; }

    public boolean free() {
        stopInventory();
        opened = false;
        callback = null;
        return true;
    }

    public boolean setEPCMode() {
        if (opened) epcMode = true;
        return opened;
    }

    public boolean setPower(int dbm) {
        if (!opened || dbm < 5 || dbm > 30) return false;
        power = dbm;
        return true;
    }

    public int getPower() { return opened ? power : -1; }

    public boolean setBeep(boolean on) {
        if (opened) beep = on;
        return opened;
    }

    public boolean triggerBeep(int ms) {
        if (opened) Log.d("RFIDWithUHFUSB", "beep " + ms + " ms");
        return opened;
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) { this.callback = callback; }

    /** Starts reading: each round hands every tag in the field to the inventory callback. */
    public synchronized boolean startInventoryTag() {
        if (!opened || inventory != null) {
            errCode = opened ? 2 : 1;
            return false;
        }
        Thread t = new Thread(() -> {
            while (inventory == Thread.currentThread()) {
                for (SimulatedField.Tag tag : SimulatedField.tags) {
                    IUHFInventoryCallback cb = callback;
                    if (cb != null && inventory == Thread.currentThread())
                        cb.callback(new UHFTAGInfo(tag.epc, String.valueOf(tag.rssi), "1", 1));
                }
                try {
                    Thread.sleep(Math.max(1, roundMs));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "RFIDWithUHFUSB-inventory");
        inventory = t;
        t.start();
        return true;
    }

    public synchronized boolean stopInventory() {
        Thread t = inventory;
        inventory = null;
        if (t != null) t.interrupt();
        return opened;
    }

    /** One read: the strongest tag in the field, or null when none answers. */
    public UHFTAGInfo inventorySingleTag() {
        if (!opened || inventory != null) return null;
        SimulatedField.Tag best = null;
        for (SimulatedField.Tag t : SimulatedField.tags) if (best == null || t.rssi > best.rssi) best = t;
        return best == null ? null : new UHFTAGInfo(best.epc, String.valueOf(best.rssi), "1", 1);
    }
}

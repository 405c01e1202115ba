// Stands in for the Zebra scanner control SDK's SDKHandler: the scanners of the simulated readers.
package com.zebra.scannercontrol;

import android.content.Context;

import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDKHandler {
    private static final List<SDKHandler> handlers = new CopyOnWriteArrayList<>();

    private volatile IDcsSdkApiDelegate delegate;
    private volatile int events;
    private volatile boolean btNormal;
    private volatile boolean detection;
    private final Set<Integer> active = ConcurrentHashMap.newKeySet();
    private volatile int pulled = -1;

    public SDKHandler(Context context) {
        handlers.add(this);
    }

    /**
     * Holds a barcode in front of the scanners: each scanner whose trigger is pulled reads it and
     * sends it to its delegate, then its trigger is released. False when none was pulled.
     */
    public static boolean present(String barcode) {
        boolean read = false;
        for (SDKHandler h : handlers) {
            int id = h.pulled;
            IDcsSdkApiDelegate d = h.delegate;
            if (id < 0 || !h.active.contains(id) || !connected(id)) continue;
            h.pulled = -1;
            read = true;
            if (d != null && (h.events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value) != 0) {
                // The barcode type passed is always 0 in this stub, while the SDK reports the
                // symbology of the barcode it decoded.
                d.dcssdkEventBarcode(barcode.getBytes(StandardCharsets.UTF_8), 0, id);
            }
        }
        return read;
    }

    private static boolean connected(int id) {
        List<ReaderDevice> devices = Readers.devices;
        return id >= 1 && id <= devices.size() && devices.get(id - 1).getRfidReader().isConnected();
    }

    private static DCSScannerInfo info(int id) {
        return new DCSScannerInfo(id, Readers.devices.get(id - 1).getName());
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        btNormal = mode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int mask) {
        events |= mask;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean on) {
        detection = on;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * This stub returns a fixed string, while the SDK returns its own version.
     */
    public String dcssdkGetVersion() {
        return "stand-in";
    }

    public ArrayList<DCSScannerInfo> dcssdkGetAvailableScannersList() {
        ArrayList<DCSScannerInfo> list = new ArrayList<>();
        if (!btNormal || !detection) return list;
        for (int id = 1; id <= Readers.devices.size(); id++) {
            if (connected(id) && !active.contains(id)) list.add(info(id));
        }
        return list;
    }

    public ArrayList<DCSScannerInfo> dcssdkGetActiveScannersList() {
        ArrayList<DCSScannerInfo> list = new ArrayList<>();
        for (int id : active) {
            if (connected(id)) list.add(info(id));
        }
        return list;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int id) {
        if (active.contains(id)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
        if (!btNormal || !connected(id)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        active.add(id);
        IDcsSdkApiDelegate d = delegate;
        if (d != null && (events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value) != 0) {
            d.dcssdkEventCommunicationSessionEstablished(info(id));
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int id) {
        if (!active.remove(id)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        if (pulled == id) pulled = -1;
        IDcsSdkApiDelegate d = delegate;
        if (d != null && (events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value) != 0) {
            d.dcssdkEventCommunicationSessionTerminated(id);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Pulls or releases the trigger of a scanner with an open session. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(
            DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXml, StringBuilder outXml, int id) {
        // This stub ignores inXml and never writes to outXml, while the SDK sends the XML to the
        // scanner and can put its reply in outXml.
        if (!active.contains(id) || !connected(id)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        if (opCode == DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER) {
            pulled = id;
        } else if (pulled == id) {
            pulled = -1;
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }
}

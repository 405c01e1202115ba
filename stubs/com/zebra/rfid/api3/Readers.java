// Stands in for the Zebra RFID API3 Readers: lists the simulated readers paired over Bluetooth.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Readers {
    /** The readers within reach: set by the start command and the tests. */
    public static final List<ReaderDevice> devices = new CopyOnWriteArrayList<>();

    private volatile boolean disposed;

    public Readers(Context context, ENUM_TRANSPORT transport) {
    }

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
        if (disposed) throw new InvalidUsageException("Readers disposed");
        return new ArrayList<>(devices);
    }

    public void Dispose() {
        disposed = true;
    }
}

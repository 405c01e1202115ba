// Stand-in for the Sunmi printer SDK's InnerPrinterManager: binds the simulated built-in printer service.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** False when the device has no printer service; else the service connects on the main thread, as a bound service does. */
    public boolean bindService(Context context, InnerPrinterCallback callback) {
        if (!SunmiPrinterService.present) return false;
        SunmiPrinterService service = new SunmiPrinterService();
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(service));
        return true;
    }

    /** As with a bound service, unbinding calls no onDisconnected. */
    public void unBindService(Context context, InnerPrinterCallback callback) {
    }

    public boolean hasPrinter(SunmiPrinterService service) {
        return service != null && SunmiPrinterService.state != SunmiPrinterService.NO_PRINTER;
    }
}

// Stand-in for the Sunmi printer SDK's InnerPrinterCallback: told when the printer service binds or drops.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}

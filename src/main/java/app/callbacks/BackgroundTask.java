package app.callbacks;

import velririx.BluetoothPrinterHandler;

/**
 * Type 10 closes the Bluetooth printer's link, on the printer's own executor.
 */
public final class BackgroundTask implements Runnable {
    public final Object first;
    public final int type;

    public BackgroundTask(Object first, int type) {
        this.first = first;
        this.type = type;
    }

    @Override
    public final void run() {
        ((BluetoothPrinterHandler) this.first).closeConnection();
    }
}

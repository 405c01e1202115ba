package app.callbacks;

import velririx.BluetoothPrinterHandler;

/**
 * Type 10 closes the Bluetooth printer's link, on the printer's own executor.
 */
public final class BackgroundTask implements Runnable {
    public final BluetoothPrinterHandler printer;
    public final int type;

    public BackgroundTask(BluetoothPrinterHandler printer, int type) {
        this.printer = printer;
        this.type = type;
    }

    @Override
    public final void run() {
        this.printer.closeConnection();
    }
}

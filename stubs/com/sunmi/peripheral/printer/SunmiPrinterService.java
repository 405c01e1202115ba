// Stand-in for the Sunmi built-in printer service: a simulated printer. Its presence, its state and the
// folder where it puts each printed bitmap as a PNG are options set by the start command and the tests.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SunmiPrinterService {
    /** The printer's state codes. */
    public static final int READY = 1, UPDATING = 2, OUT_OF_PAPER = 4, TOO_HOT = 5, COVER_OPEN = 6,
            CUTTER_JAMMED = 7, NO_PRINTER = 505;

    /** Options: whether the device has the printer service, the printer's state, where printed bitmaps go. */
    public static volatile boolean present = true;
    public static volatile int state = READY;
    public static volatile File outputDir = new File(System.getProperty("java.io.tmpdir"), "sunmi-printer");

    private static final AtomicInteger printed = new AtomicInteger();
    private static final String TAG = "SunmiPrinter";

    private interface Command {
        void run() throws IOException;
    }

    private List<Command> buffer;

    public int updatePrinterState() {
        return state;
    }

    public void enterPrinterBuffer(boolean clean) {
        if (buffer == null || clean) buffer = new ArrayList<>();
    }

    public void setAlignment(int alignment, InnerResultCallback callback) {
        run(() -> Log.i(TAG, "align " + alignment), callback);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        run(() -> {
            File dir = outputDir;
            dir.mkdirs();
            File file = new File(dir, "print-" + System.currentTimeMillis() + "-" + printed.incrementAndGet() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("bitmap not encoded");
            }
            Log.i(TAG, "printed " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + file);
        }, callback);
    }

    public void lineWrap(int lines, InnerResultCallback callback) {
        run(() -> Log.i(TAG, "fed " + lines + " lines"), callback);
    }

    public void cutPaper(InnerResultCallback callback) {
        run(() -> Log.i(TAG, "cut"), callback);
    }

    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        List<Command> commands = buffer;
        buffer = null;
        if (!commit || commands == null) return;
        int code = state;
        if (code != READY) {
            callback.onPrintResult(code, null);
            return;
        }
        try {
            for (Command c : commands) c.run();
            callback.onPrintResult(0, null);
        } catch (IOException e) {
            callback.onRaiseException(-1, e.getMessage());
        }
    }

    /** Queued until the buffer is left (the callers always open one; the callbacks they pass are null). */
    private void run(Command command, InnerResultCallback callback) {
        if (buffer == null) throw new IllegalStateException("no printer buffer open");
        buffer.add(command);
    }
}

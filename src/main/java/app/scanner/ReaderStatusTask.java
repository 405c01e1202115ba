/*
 * Answers one reader request through a ReplyOnce callback, choosing the work by action. Action 0
 * reports the reader's capabilities as a map, 1 reports whether a barcode decoder can be opened,
 * and any other value tries to start a barcode scan. The task reads the owner's reader object,
 * reflection class, connection flag, power limits and decoder. On a successful scan start it sets
 * the owner's scanning flag and reschedules the owner's scan-stop task on the main handler.
 */
package app.scanner;

import android.util.Log;

import app.rfid.ReplyOnce;

import com.rscja.barcode.BarcodeDecoder;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.logging.ErrorLogger;

/**
 * Answers a reader request on [callback]: capabilities, decoder availability or barcode scan start,
 * selected by [action].
 */
public final class ReaderStatusTask implements Runnable {
    public final int action;

    public final ReplyOnce callback;

    public final ChainwayRfidHandler owner;

    /**
     * This form fixes action at 1, so the task only reports whether a decoder is available.
     */
    public ReaderStatusTask(final ReplyOnce callback, final ChainwayRfidHandler owner) {
        this.action = 1;
        this.callback = callback;
        this.owner = owner;
    }

    public ReaderStatusTask(final ChainwayRfidHandler owner, final ReplyOnce callback, final int action) {
        this.action = action;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                // armed stays false when no decoder opens, when startScan returns false, or when
                // it throws. The reply still goes out, carrying false, in each case.
                boolean armed = false;
                final BarcodeDecoder decoder = owner.openBarcodeDecoder();
                if (decoder != null) {
                    try {
                        if (decoder.startScan()) {
                            armed = true;
                        }
                    }
                    catch (Throwable t) {
                        ErrorLogger.logMessage("Could not start barcode scan: ", t.getMessage(), owner.logTag);
                    }
                }
                if (armed) {
                    owner.scanning = true;
                    // Removing before posting leaves one pending stop, so a repeated start
                    // restarts the 25-second window instead of stacking stops.
                    owner.getMainHandler().removeCallbacks(owner.scanStopTask);
                    owner.getMainHandler().postDelayed(owner.scanStopTask, 25000L);
                }
                Log.d(owner.logTag, "Barcode scan armed=" + armed);
                callback.success(armed);
                return;
            }
            case 1:
                this.callback.success(this.owner.openBarcodeDecoder() != null);
                return;
            case 0:
                // Read once so the fallback power and the reported maximum use the same value.
                final int maxPowerLevel = owner.maxPowerLevel;
                try {
                    final Object reader = owner.reader;
                    final Class<?> readerClass = owner.readerClass;
                    // A missing reader object, a missing class or a cleared connected flag each
                    // give NO_READER, and no map is built.
                    if (reader == null || readerClass == null || !owner.connected.get()) {
                        callback.error("NO_READER", "Đầu đọc chưa kết nối");
                        return;
                    }
                    // Falls back to maxPowerLevel when getPower is absent, throws, or returns a
                    // non-Integer. Example: with maxPowerLevel 30, getPower returning 20 reports
                    // 20.0, and getPower returning null reports 30.0.
                    double currentPower = maxPowerLevel;
                    try {
                        // Called by reflection, so the method is looked up at run time on
                        // readerClass.
                        final Object power = readerClass.getMethod("getPower", new Class[0]).invoke(reader, new Object[0]);
                        final Integer powerValue = (Integer)((power instanceof Integer) ? power : null);
                        double resolvedPower;
                        if (powerValue != null) {
                            resolvedPower = powerValue;
                        }
                        else {
                            resolvedPower = currentPower;
                        }
                        currentPower = resolvedPower;
                    }
                    catch (Throwable t) {
                        currentPower = maxPowerLevel;
                    }
                    // Region fields are fixed: region null, an empty supported list and
                    // supportsRegion false.
                    callback.success(MapsKt.mapOf(TuplesKt.to("deviceType", "CHAINWAY_C72"), TuplesKt.to("model", "Chainway C72"), TuplesKt.to("minPowerDbm", Double.valueOf(owner.minPowerLevel)), TuplesKt.to("maxPowerDbm", Double.valueOf(maxPowerLevel)), TuplesKt.to("currentPowerDbm", Double.valueOf(currentPower)), TuplesKt.to("region", null), TuplesKt.to("supportedRegions", CollectionsKt.emptyList()), TuplesKt.to("supportsRegion", Boolean.FALSE)));
                }
                catch (Throwable t) {
                    Log.e(owner.logTag, "Error reading reader capabilities", t);
                    final String message = t.getMessage();
                    String s;
                    // A Throwable without a message falls back to its toString, so the CAPS_ERROR
                    // text is not null.
                    if (message == null) {
                        s = t.toString();
                    }
                    else {
                        s = message;
                    }
                    callback.error("CAPS_ERROR", s);
                }
                return;
        }
    }
}

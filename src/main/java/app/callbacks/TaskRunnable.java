package app.callbacks;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHFUSB;

import app.rfid.ReplyOnce;
import app.scanner.ChainwayRfidReader;
import persistence.EventStore;
import persistence.StoreConfig;
import sync.SyncException;
import sync.SyncGuard;
import transport.TransportContext;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Type 0 runs one upload attempt for a transport context. Type 1 sets the RFID reader's power and
 * answers through ReplyOnce.
 */
public final class TaskRunnable implements Runnable {
    public final int type;
    public final int number;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(int number, ChainwayRfidReader chainwayRfidReader, ReplyOnce replyOnce, Function1 function1) {
        this.type = 1;
        this.number = number;
        this.first = chainwayRfidReader;
        this.second = replyOnce;
        this.third = function1;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                {
                    RuntimeContext runtimeContext = (RuntimeContext) this.first;
                    TransportContext transportContext = (TransportContext) this.second;
                    Runnable runnable = (Runnable) this.third;
                    SyncGuard scheduler = runtimeContext.scheduler;
                    try {
                        StoreConfig store = runtimeContext.store;
                        MultiplexedCallback callback = new MultiplexedCallback(store, 1);
                        ((EventStore) scheduler).runCritical(callback);
                        // Uploading is tried only on a connected network. Otherwise a
                        // ListenerEvent schedules the next attempt.
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) runtimeContext.context.getSystemService("connectivity"))
                                .getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            runtimeContext.uploadEvents(transportContext, this.number);
                        } else {
                            ListenerEvent retry = new ListenerEvent(this.number, runtimeContext, 0, transportContext);
                            ((EventStore) scheduler).runCritical(retry);
                        }
                    } catch (SyncException exception) {
                        // On a sync failure the context is rescheduled with attempt number + 1.
                        runtimeContext.taskRunner.schedule(transportContext, this.number + 1, false);
                    } finally {
                        // Runs on every path, including failures, so the caller's completion
                        // callback is never skipped.
                        runnable.run();
                    }
                    return;
                }
            default:
                {
                    ChainwayRfidReader chainwayRfidReader = (ChainwayRfidReader) this.first;
                    ReplyOnce replyOnce = (ReplyOnce) this.second;
                    Function1 function1 = (Function1) this.third;
                    try {
                        // Power is clamped to 5..30 dBm: a request of 40 sets 30, and 2 sets 5.
                        int power = RangesKt.coerceIn(this.number, 5, 30);
                        Boolean powerSet;
                        try {
                            RFIDWithUHFUSB reader = chainwayRfidReader.reader;
                            powerSet = reader != null ? Boolean.valueOf(reader.setPower(power)) : null;
                        } catch (Throwable th) {
                            // A failed call counts as the power not being set.
                            powerSet = Boolean.FALSE;
                        }
                        // A null result, which means no reader is attached, is treated as a
                        // failure.
                        if (powerSet != null ? powerSet.booleanValue() : false) {
                            Log.d(chainwayRfidReader.logTag, "Đã đặt công suất " + power + " dBm");
                            replyOnce.success(function1.invoke(Integer.valueOf(power)));
                        } else {
                            replyOnce.error("SET_POWER_ERROR", "Không đặt được công suất " + power + " dBm");
                        }
                    } catch (Throwable th) {
                        // Catches failures from logging, function1 or the replies themselves. The
                        // message may be null.
                        replyOnce.error("SET_POWER_ERROR", th.getMessage());
                    }
                    return;
                }
        }
    }

    public TaskRunnable(RuntimeContext runtimeContext, TransportContext transportContext, int number, Runnable runnable) {
        this.type = 0;
        this.first = runtimeContext;
        this.second = transportContext;
        this.number = number;
        this.third = runnable;
    }
}

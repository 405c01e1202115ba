/*
 * Sets the transmit power of a UHF RFID reader and answers through a ReplyOnce. The requested
 * value is clamped first. On success the clamped power is passed to the stored Function1 and its
 * result becomes the reply. Otherwise an error with code SET_POWER_ERROR is sent.
 */
package app.callbacks;

import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHFUSB;

import app.rfid.ReplyOnce;
import app.scanner.ChainwayRfidReader;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Type 1 sets the RFID reader's power and answers through ReplyOnce.
 */
public final class TaskRunnable implements Runnable {
    public final int type;
    public final int dbm;
    public final Object reader;
    public final Object reply;
    public final Object toReply;

    public TaskRunnable(int dbm, ChainwayRfidReader chainwayRfidReader, ReplyOnce replyOnce, Function1 function1) {
        this.type = 1;
        this.dbm = dbm;
        this.reader = chainwayRfidReader;
        this.reply = replyOnce;
        this.toReply = function1;
    }

    @Override
    public final void run() {
        // The only constructor sets type 1, so this default branch is the one that runs.
        switch (this.type) {
            default:
                {
                    ChainwayRfidReader chainwayRfidReader = (ChainwayRfidReader) this.reader;
                    ReplyOnce replyOnce = (ReplyOnce) this.reply;
                    Function1 function1 = (Function1) this.toReply;
                    try {
                        // Example: a request of 40 becomes 30, and a request of 2 becomes 5.
                        int power = RangesKt.coerceIn(this.dbm, 5, 30);
                        Boolean powerSet;
                        try {
                            RFIDWithUHFUSB reader = chainwayRfidReader.getReader();
                            // A missing reader leaves powerSet null, which is then treated the
                            // same as a refused call.
                            powerSet = reader != null ? Boolean.valueOf(reader.setPower(power)) : null;
                        } catch (Throwable th) {
                            // A failed call counts as the power not being set.
                            powerSet = Boolean.FALSE;
                        }
                        if (powerSet != null ? powerSet.booleanValue() : false) {
                            Log.d(chainwayRfidReader.getTAG(), "Đã đặt công suất " + power + " dBm");
                            // The caller receives the Function1 result for the clamped value, not
                            // for the requested dbm.
                            replyOnce.success(function1.invoke(Integer.valueOf(power)));
                        } else {
                            replyOnce.error("SET_POWER_ERROR", "Không đặt được công suất " + power + " dBm");
                        }
                    } catch (Throwable th) {
                        replyOnce.error("SET_POWER_ERROR", th.getMessage());
                    }
                    return;
                }
        }
    }
}

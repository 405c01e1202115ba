// Answers a failed tag write of the Zebra handler, selected by kind: 0 invalid usage, 1 operation
// failure, 2 any other error (moved out of CallbackTask, whose other cases are an audio recorder's).
package app.rfid2;

import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;

import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/* Replies to the write's result (first) with the error (second) it threw, selected by kind. */
public final class ErrorReply implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public ErrorReply(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MethodChannel.Result)first).error("WRITE_ERROR", "Invalid usage: " + ((InvalidUsageException)second).getInfo(), null);
                break;
            case 1:
                OperationFailureException opEx = (OperationFailureException)second;
                ((MethodChannel.Result)first).error("WRITE_FAILED", "Write failed: " + opEx.getVendorMessage(),
                        MapsKt.mapOf(
                                TuplesKt.to("statusCode", opEx.getStatusDescription()),
                                TuplesKt.to("vendorCode", opEx.getVendorMessage())
                        ));
                break;
            case 2:
                ((MethodChannel.Result)first).error("WRITE_ERROR", ((Throwable)second).getMessage(), null);
                break;
        }
    }
}

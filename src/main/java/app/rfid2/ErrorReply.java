// Answers a failed tag write of the Zebra handler, selected by kind: 0 invalid usage, 1 operation
// failure, 2 any other error (moved out of CallbackTask, whose other cases are an audio recorder's).
package app.rfid2;

import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;

import io.flutter.plugin.common.MethodChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/* Replies to the write's result with the error it threw, selected by kind. */
public final class ErrorReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Throwable error;

    public ErrorReply(int kind, MethodChannel.Result result, Throwable error) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                result.error("WRITE_ERROR", "Invalid usage: " + ((InvalidUsageException)error).getInfo(), null);
                break;
            case 1:
                OperationFailureException opEx = (OperationFailureException)error;
                result.error("WRITE_FAILED", "Write failed: " + opEx.getVendorMessage(),
                        MapsKt.mapOf(
                                TuplesKt.to("statusCode", opEx.getStatusDescription()),
                                TuplesKt.to("vendorCode", opEx.getVendorMessage())
                        ));
                break;
            case 2:
                result.error("WRITE_ERROR", error.getMessage(), null);
                break;
        }
    }
}

/*
 * Carries one deferred callback, picked by an integer type code, and runs it when a thread or
 * handler calls run. The two Object fields hold whatever that code needs and are cast inside each
 * case, so a caller must pair the code with matching argument types or the cast fails. Most cases
 * answer a Flutter MethodChannel result. One pushes an event to an RFID handler's event sink, and
 * one reads the printer state before posting the reply back through the plugin's main handler.
 */
package app.callbacks;

import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import app.rfid.BaseRfidHandler;
import app.rfid.ReplyOnce;
import velririx.VelriRixPlugin;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchRunnable(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Codes other than 18, 19, 20, 21, 24 and 25 fall through and do nothing.
        switch (this.type) {
            case 18:
                ((MethodChannel.Result) this.first).success(this.second);
                return;
            case 19:
                {
                    MethodChannel.Result result = (MethodChannel.Result) this.first;
                    String message = ((Exception) this.second).getMessage();
                    // A null exception message is replaced with a fixed fallback text, so the
                    // Flutter side gets a readable error under code PRINTER either way.
                    result.error("PRINTER", message == null ? "Máy in Bluetooth lỗi" : message, null);
                    return;
                }
            case 20:
                {
                    VelriRixPlugin velriRixPlugin = (VelriRixPlugin) this.first;
                    MethodChannel.Result result = (MethodChannel.Result) this.second;
                    // Connecting and reading the state happen on whatever thread runs this. Only
                    // the reply is moved to the main handler.
                    SunmiPrinterService service = velriRixPlugin.connectPrinter();
                    // 505 is kept when no service comes back or the service reports no printer. -1
                    // marks a state read that threw.
                    int printerState = 505;
                    if (service != null) {
                        try {
                            if (InnerPrinterManager.getInstance().hasPrinter(service)) {
                                printerState = service.updatePrinterState();
                            }
                        } catch (Throwable th) {
                            Log.w("VelriRix", "Đọc trạng thái máy in lỗi: " + th);
                            printerState = -1;
                        }
                    }
                    velriRixPlugin.mainHandler.post(new SuccessReply(result, printerState, 2));
                    return;
                }
            case 21:
                {
                    String errorMessage = (String) this.first;
                    MethodChannel.Result result = (MethodChannel.Result) this.second;
                    // A null message means success. Any other value is sent as the error message.
                    if (errorMessage == null) {
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("PRINT", errorMessage, null);
                    }
                    return;
                }
            case 24:
                {
                    BaseRfidHandler handler = (BaseRfidHandler) this.first;
                    Map event = (Map) this.second;
                    EventChannel.EventSink eventSink = handler.eventSink;
                    // With no listener attached the sink is null, and the event is dropped rather
                    // than queued.
                    if (eventSink != null) {
                        eventSink.success(event);
                    }
                    return;
                }
            case 25:
                ((ReplyOnce) this.first).result.success(this.second);
                return;
        }
    }
}

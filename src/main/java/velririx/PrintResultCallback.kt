package velririx

import com.sunmi.peripheral.printer.InnerResultCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import unnamed.ErrorLogger

class PrintResultCallback(
    val resultRef: Ref.ObjectRef<String?>,
    val latch: CountDownLatch
) : InnerResultCallback() {

    override fun onPrintResult(code: Int, msg: String?) {
        // Code 0 leaves the element null, which the waiter reads as success.
        if (code != 0) {
            var m: String? = msg
            if (msg == null) {
                // With no message from the printer, one is built from the code.
                m = ErrorLogger.codeMessage(code, "Máy in báo lỗi ")
            }

            resultRef.element = m
        }

        latch.countDown()
    }

    override fun onRaiseException(code: Int, msg: String?) {
        var m: String? = msg
        if (msg == null) {
            m = ErrorLogger.codeMessage(code, "Máy in báo lỗi ")
        }

        // An exception always stores a message and releases the latch, so the waiter does not sit
        // out the timeout.
        resultRef.element = m
        latch.countDown()
    }

    override fun onReturnString(string: String?) {
    }

    override fun onRunResult(code: Boolean) {
    }
}

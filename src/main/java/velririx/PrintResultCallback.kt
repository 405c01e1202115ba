/*
 * Carries the printer's completion report back to a waiting thread. Error text goes into the
 * shared ref, and the latch is counted down so the waiting thread can continue. A print result
 * with code 0 leaves the ref untouched, so the waiter reads null.
 */
package velririx

import com.sunmi.peripheral.printer.InnerResultCallback
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import app.logging.ErrorLogger

class PrintResultCallback(
    val resultRef: Ref.ObjectRef<String?>,
    val latch: CountDownLatch
) : InnerResultCallback() {

    override fun onPrintResult(code: Int, msg: String?) {
        if (code != 0) {
            resultRef.element = msg ?: ErrorLogger.codeMessage(code, "Máy in báo lỗi ")
        }

        latch.countDown()
    }

    override fun onRaiseException(code: Int, msg: String?) {
        resultRef.element = msg ?: ErrorLogger.codeMessage(code, "Máy in báo lỗi ")
        latch.countDown()
    }

    override fun onReturnString(string: String?) {
    }

    override fun onRunResult(isSuccess: Boolean) {
    }
}

/*
 * Prints an image bill on the built-in printer, running in the background. It first gets the
 * printer service from the plugin and reads its state, and each blocking state becomes a
 * user-facing message. When the state allows printing, it decodes the image and queues the whole
 * job in buffer mode. It then waits up to 30 seconds for PrintResultCallback to release the latch.
 * The final message, which is null when nothing went wrong, is posted to the main thread together
 * with the channel result.
 */
package velririx

import android.graphics.BitmapFactory
import android.util.Log
import app.callbacks.DispatchRunnable
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import app.logging.ErrorLogger

class PrintImageTask(
    val printer: VelriRixPlugin,
    val imageBytes: ByteArray,
    val feedLines: Int,
    val cutPaper: Boolean,
    val result: MethodChannel.Result
) : Runnable {

    override fun run() {
        val service = printer.connectPrinter()
        var message: String? = "Máy này không có máy in Sunmi tích hợp"
        if (service != null) {
            // If reading the state throws, the state stays -1, and -1 is treated as printable,
            // like 1 and 8.
            var state = -1
            try {
                state = service.updatePrinterState()
            } catch (e: Throwable) {
            }
            message = when (state) {
                -1, 1, 8 -> null
                // State 505 keeps the "no built-in printer" message set above.
                505 -> message
                2 -> "Máy in đang cập nhật, thử lại sau ít phút"
                4 -> "Máy in hết giấy"
                5 -> "Máy in quá nóng, chờ một chút rồi in lại"
                6 -> "Nắp máy in đang mở"
                7 -> "Dao cắt giấy của máy in bị kẹt"
                else -> ErrorLogger.codeMessageWithSuffix(state, "Máy in đang lỗi (mã ", ")")
            }

            if (message == null) {
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap == null) {
                    message = "Ảnh bill hỏng, không đọc được"
                } else {
                    val latch = CountDownLatch(1)
                    val resultRef = Ref.ObjectRef<String?>()
                    val callback = PrintResultCallback(resultRef, latch)

                    try {
                        service.enterPrinterBuffer(true)
                        service.setAlignment(1, null)
                        service.printBitmap(bitmap, null)
                        // Clamps the feed. For example, 15 becomes 10 and -2 becomes 0.
                        service.lineWrap(feedLines.coerceIn(0, 10), null)
                        if (cutPaper) {
                            service.cutPaper(null)
                        }

                        service.exitPrinterBufferWithCallback(true, callback)
                        // On timeout the message reports no response. Otherwise it takes whatever
                        // the callback stored, which is null when no error was reported.
                        message = if (!latch.await(30L, TimeUnit.SECONDS)) "Máy in không phản hồi" else resultRef.element
                    } catch (e: Throwable) {
                        Log.w("VelriRix", "In lỗi: " + e)
                        message = "Không in được: " + (e.message ?: e.javaClass.simpleName)
                    } finally {
                        // The bitmap is recycled whether printing succeeded, threw or timed out.
                        bitmap.recycle()
                    }
                }
            }
        }

        printer.mainHandler.post(DispatchRunnable(21, message, result))
    }
}

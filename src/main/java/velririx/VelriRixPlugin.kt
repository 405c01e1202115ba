/*
 * Bridges Flutter method calls to the Sunmi printer service and queues all printer work on one
 * worker thread, so calls run one at a time in arrival order. The connection object receives this
 * plugin, so it shares printerService, bound and bindLatch. connectPrinter binds lazily and blocks
 * only the worker.
 */
package velririx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.callbacks.DispatchRunnable
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Cầu SDK in Sunmi cho Flutter (Android).
 *
 * Mọi thao tác SDK đều chạy trên worker thread riêng (single thread), không block luồng chính.
 */
class VelriRixPlugin(val context: Context) :
  MethodChannel.MethodCallHandler {

  /**
   * A single thread keeps SDK calls in order and lets connectPrinter block without stalling the
   * main thread.
   */
  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  @JvmField val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  var printerService: SunmiPrinterService? = null
  @Volatile
  var bound: Boolean = false
  @Volatile
  var bindLatch = CountDownLatch(1)

  val connection = PrinterServiceConnection(this)

  /**
   * Chờ tối đa 3s để bind Sunmi.
   */
  fun connectPrinter(): SunmiPrinterService? {
    val current = printerService
    if (current != null) return current
    try {
      if (!bound) {
        // A latch cannot be reset once counted down, so each new bind attempt needs a fresh one.
        bindLatch = CountDownLatch(1)
        bound = InnerPrinterManager.getInstance().bindService(context, connection)
      }
      if (!bound) {
        return null
      }
      // The await's timeout result is ignored, so after 3 seconds this returns whatever
      // printerService holds, possibly still null.
      bindLatch.await(3, TimeUnit.SECONDS)
    } catch (e: Throwable) {
      Log.w(TAG, "Không bind được dịch vụ máy in: $e")
      // Clearing bound makes the next call try binding again.
      bound = false
      return null
    }
    return printerService
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "status" -> executor.execute(DispatchRunnable(20, this, result))
      "printImage" -> {
        val png = call.argument<ByteArray>("png")
        val feedLines = call.argument<Int>("feedLines") ?: 3
        val cut = call.argument<Boolean>("cut") ?: true
        // A missing image is rejected right away on the calling thread, without queueing any work.
        if (png == null) {
          result.error("ARG", "Thiếu ảnh bill", null)
          return
        }
        executor.execute(PrintImageTask(this, png, feedLines, cut, result))
      }
      else -> result.notImplemented()
    }
  }

  internal companion object {
    private const val TAG = "VelriRix"
  }
}

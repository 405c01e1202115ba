/*
 * Serves Flutter method-channel calls for a Bluetooth printer. Every call except isEnabled runs as
 * a task on one background thread, so the socket, both streams and connectedAddress are only
 * touched in sequence. connect tries three socket factories in turn and keeps the first socket
 * that connects. ensureConnected reuses the live link when it can and otherwise reconnects, to the
 * given address or to the last one used.
 */
package velririx

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.callbacks.ConnectionSupplier
import app.tasks.DeviceTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.logging.ErrorLogger

class BluetoothPrinterHandler(
    val context: Context
) : MethodChannel.MethodCallHandler {

    /**
     * A single worker thread runs queued printer tasks one at a time, in the order they were
     * submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Service UUID passed to both RfcommSocketTask variants when they create a socket.
     */
    val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    var socket: BluetoothSocket? = null
    var outputStream: OutputStream? = null
    var inputStream: InputStream? = null
    var connectedAddress: String? = null

    fun getBluetoothAdapter(): BluetoothAdapter? {
        val manager: Any? = context.getSystemService(Context.BLUETOOTH_SERVICE)
        return if (manager is BluetoothManager) manager.getAdapter() else null
    }

    /**
     * Each close is wrapped on its own, so a failing stream close does not skip the socket close.
     * The fields are then cleared, so later checks see no connection.
     */
    fun closeConnection() {
        runCatching { inputStream?.close() }
        runCatching { outputStream?.close() }
        runCatching { socket?.close() }
        inputStream = null
        outputStream = null
        socket = null
        connectedAddress = null
    }

    @Throws(IOException::class)
    fun connect(address: String) {
        // Returns early only when the same address is requested and its socket still reports
        // connected. Otherwise any old link is dropped before a new one is tried.
        if (connectedAddress == address) {
            val current: BluetoothSocket? = socket
            if (current != null && current.isConnected) {
                return
            }
        }

        closeConnection()
        val adapter: BluetoothAdapter? = getBluetoothAdapter()
        if (adapter == null) {
            throw IOException("Máy không có Bluetooth")
        } else if (!adapter.isEnabled) {
            throw IOException("Bluetooth đang tắt")
        } else {
            val device: BluetoothDevice = adapter.getRemoteDevice(address)
            // A failure here is ignored, and the connection attempt goes on.
            runCatching { adapter.cancelDiscovery() }
            var lastError: Exception? = null
            val factories: List<() -> Any?> = listOf(
                RfcommSocketTask(device, this, 0),
                RfcommSocketTask(device, this, 1),
                ConnectionSupplier(device, 2)
            )
            // Tries the factories in list order. A failed connect records the error, closes any
            // socket that was created and moves to the next factory. The first success fills in
            // all four connection fields.
            for (factory in factories) {
                var candidate: Any? = null
                val connected: BluetoothSocket = try {
                    candidate = factory.invoke()
                    (candidate as BluetoothSocket).connect()
                    candidate
                } catch (e: Exception) {
                    lastError = e
                    runCatching { (candidate as BluetoothSocket?)?.close() }
                    continue
                }
                this.socket = connected
                this.outputStream = connected.outputStream
                this.inputStream = connected.inputStream
                this.connectedAddress = address
                Log.d("BtPrinter", "Đã nối máy in " + device.name + " (" + address + ")")
                return
            }

            // Only the last factory's error text reaches the caller. A null message becomes the
            // fallback text.
            val message: String = lastError?.message ?: "không rõ"
            throw IOException(ErrorLogger.buildMessage("Không kết nối được máy in Bluetooth (", message, ")"))
        }
    }

    @Throws(IOException::class)
    fun ensureConnected(address: String?) {
        // A new address triggers connect first. Even so, the check below still runs, so a socket
        // that dropped afterwards gets one more connect.
        if (address != null) {
            if (address != connectedAddress) {
                connect(address)
            }
        }

        val current: BluetoothSocket? = socket
        if (current != null && current.isConnected && outputStream != null) {
            return
        } else {
            var target: String? = address
            // With no address given, the last connected address is used. Without either one, the
            // call fails.
            if (target == null) {
                target = connectedAddress
                if (target == null) {
                    throw IOException("Chưa chọn máy in")
                }
            }

            connect(target)
        }
    }

    fun runOnExecutor(result: MethodChannel.Result, task: () -> Any?) {
        executor.execute(DeviceTask(task, this, result, 8))
    }

    /**
     * isEnabled is answered directly on the calling thread. Every other known method is queued on
     * the executor. Argument errors for write and connect are reported before any task is queued.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "paperStatus" -> {
                val address: String? = call.argument("address")
                runOnExecutor(result, ConnectOrPaperStatusTask(this, address, 1))
                return
            }
            "bondedDevices" -> {
                runOnExecutor(result, BondedDevicesOrDisconnectTask(this, 0))
                return
            }
            "write" -> {
                val bytes: ByteArray? = call.argument("bytes")
                if (bytes == null) {
                    result.error("ARG", "Thiếu dữ liệu in", null)
                    return
                }
                val address: String? = call.argument("address")
                runOnExecutor(result, WriteBytesTask(this, address, bytes))
                return
            }
            "disconnect" -> {
                runOnExecutor(result, BondedDevicesOrDisconnectTask(this, 1))
                return
            }
            "connect" -> {
                val address: String? = call.argument("address")
                if (address == null) {
                    result.error("ARG", "Thiếu địa chỉ máy in", null)
                    return
                }
                runOnExecutor(result, ConnectOrPaperStatusTask(this, address, 0))
                return
            }
            "isEnabled" -> {
                val adapter: BluetoothAdapter? = getBluetoothAdapter()
                result.success(adapter != null && adapter.isEnabled)
                return
            }
        }

        // Reached only for method names not matched above, because each branch returns.
        result.notImplemented()
    }
}

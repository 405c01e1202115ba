/*
 * Hosts the Flutter UI and connects it to native RFID, printer, customer display and screen
 * hardware. configureFlutterEngine picks one RFID handler from the detected device type. It
 * registers receivers for USB attach/detach, plus a diagnostic action on debuggable Zebra setups,
 * and binds the method and event channels. Hardware trigger keys are caught in onKeyDown/onKeyUp
 * and turned into start/stop inventory toggles, while USB attach intents from onNewIntent go
 * through onUsbDeviceChanged onto the main looper. onDestroy releases the handlers, unregisters
 * the receivers and resets the trigger flag, so a re-created activity starts clean.
 */
package com.pritevio.pritevio_mobile

import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import app.callbacks.BackgroundTask
import app.callbacks.ConnectionSupplier
import app.callbacks.MultiplexedCallback
import app.rfid.BaseRfidHandler
import app.rfid.ReaderType
import app.rfid.RfidHandlerFactory
import app.rfid.channels.UsbReaderChangeRunnable
import app.rfid.channels.ReaderBroadcastReceiver
import app.rfid.channels.RfidEventStreamHandler
import app.rfid.channels.ToggleResultCallback
import app.rfid2.ZebraRfidHandler
import app.scanner.ChainwayRfidHandler
import app.scanner.ChainwayRfidReader
import com.sunmi.peripheral.printer.InnerPrinterManager
import customer.display.CustomerDisplayPlugin
import customer.display.ScreenControlHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import velririx.BluetoothPrinterHandler
import velririx.VelriRixPlugin
import usb.UsbDeviceLocator

class MainActivity: FlutterActivity() {
    companion object {
        /**
         * Uses the typed getParcelableExtra overload on API 33+ and the deprecated untyped one
         * below that; returns null when the intent carries no EXTRA_DEVICE.
         */
        fun getUsbDeviceExtra(intent: Intent): UsbDevice? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
        }
    }

    /**
     * Flutter routes channel messages by name, so these strings must match the names used on the
     * Dart side exactly.
     */
    val rfidMethodsChannel = "com.pritevio.pritevio_mobile.rfid/methods"
    val rfidEventsChannel = "com.pritevio.pritevio_mobile.rfid/events"
    val logTag = "RFIDMainActivity"
    val printerChannel = "com.pritevio.pritevio_mobile/printer"
    var printerHandler: VelriRixPlugin? = null
    var customerDisplayHandler: CustomerDisplayPlugin? = null
    val customerDisplayChannel = "com.pritevio.pritevio_mobile/customer_display"
    var btPrinterHandler: BluetoothPrinterHandler? = null
    val btPrinterChannel = "com.pritevio.pritevio_mobile/bt_printer"
    val screenChannel = "com.pritevio.pritevio_mobile/screen"
    /**
     * Bound to the main looper; onUsbDeviceChanged posts through it so reader changes run on the
     * UI thread whichever thread reports them.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    
    // RFID handler, chosen by device type in configureFlutterEngine
    lateinit var rfidHandler: BaseRfidHandler
    
    // Hardware trigger: 1 lần bấm = bắt đầu, lần 2 = dừng (scanning liên tục)
    var triggerToggled = false
    /**
     * Set only after a successful registration, so onDestroy unregisters only receivers that were
     * actually registered.
     */
    var diagReceiver: ReaderBroadcastReceiver? = null
    var rfidEventSink: EventChannel.EventSink? = null
    /**
     * The null check below keeps a second configureFlutterEngine call from registering another USB
     * receiver while one is still held.
     */
    var usbReceiver: ReaderBroadcastReceiver? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Initialize RFID handler based on device type
        val appContext = applicationContext
        // The when below is an expression, so it must cover every ReaderType. rfidHandler is
        // therefore always assigned past this point, with UNKNOWN falling back to the Zebra
        // handler.
        val deviceType = RfidHandlerFactory.detectDeviceType(appContext)
        Log.d("RfidHandlerFactory", "Detected device type: $deviceType")
        Log.d("RfidHandlerFactory", "Manufacturer: ${Build.MANUFACTURER}, Model: ${Build.MODEL}")
        rfidHandler = when (deviceType) {
            ReaderType.ZEBRA_RFD8500 -> {
                Log.d("RfidHandlerFactory", "Creating ZebraRfidHandler")
                ZebraRfidHandler(appContext)
            }
            ReaderType.CHAINWAY_C72 -> {
                Log.d("RfidHandlerFactory", "Creating ChainwayRfidHandler")
                ChainwayRfidHandler(appContext)
            }
            ReaderType.CHAINWAY_R3_USB -> {
                Log.d("RfidHandlerFactory", "Creating ChainwayUsbRfidHandler (đầu đọc để bàn cắm USB)")
                ChainwayRfidReader(appContext)
            }
            ReaderType.UNKNOWN -> {
                Log.w("RfidHandlerFactory", "Unknown device, defaulting to ZebraRfidHandler")
                ZebraRfidHandler(appContext)
            }
        }
        Log.d(logTag, "Using RFID handler: ${rfidHandler.getDeviceType()}")

        // Diagnostic broadcast (debug builds only): adb shell am broadcast -a com.pritevio.pritevio_mobile.RFID_DIAG
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 
            && rfidHandler is ZebraRfidHandler) {
            // Runs only when the app is debuggable and the handler is Zebra. The receiver is
            // exported on API 33+ so broadcasts sent from adb can reach it. Any failure is logged
            // and swallowed, leaving diagReceiver null.
            try {
                val zebraHandler = rfidHandler as ZebraRfidHandler
                val receiver = ReaderBroadcastReceiver(ConnectionSupplier(zebraHandler, 1))
                
                val filter = IntentFilter("com.pritevio.pritevio_mobile.RFID_DIAG")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, filter, RECEIVER_EXPORTED)
                } else {
                    registerReceiver(receiver, filter)
                }
                diagReceiver = receiver
                Log.d(logTag, "RFID diag receiver registered: com.pritevio.pritevio_mobile.RFID_DIAG")
            } catch (e: Throwable) {
                Log.w(logTag, "Could not register diag receiver: ${e.message}")
            }
        }

        // Register USB attach/detach for RFID reader
        if (usbReceiver == null) {
            // On API 33+ a runtime receiver must state its export mode; this one is not exported,
            // unlike the diagnostic receiver. A failed registration leaves usbReceiver null, so
            // the next configureFlutterEngine call tries again.
            val receiver = ReaderBroadcastReceiver(this, 0)
            val usbFilter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, usbFilter, RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(receiver, usbFilter)
                }
                usbReceiver = receiver
            } catch (e: Throwable) {
                Log.w(logTag, "Không đăng ký được sự kiện cắm/rút USB: ${e.message}")
            }
        }

        // Printer handler
        printerHandler = VelriRixPlugin(applicationContext).also {
            // The plugin is kept in printerHandler as well as set as the channel handler, because
            // onDestroy needs its bound flag, connection and executor to tear it down.
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, printerChannel)
                .setMethodCallHandler(it)
        }

        // Customer display. Release previous handler before re-creating.
        customerDisplayHandler?.release()
        // The previous plugin is released just above, so reconfiguring the engine leaves at most
        // one unreleased CustomerDisplayPlugin.
        customerDisplayHandler = CustomerDisplayPlugin(this).also {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, customerDisplayChannel)
                .setMethodCallHandler(it)
        }

        // Bluetooth printer
        btPrinterHandler?.let {
            // Shutting down an ExecutorService still runs tasks already queued, so the
            // BackgroundTask submitted first still executes; the executor then accepts no new
            // work.
            val executor = it.executor
            executor.execute(BackgroundTask(it, 10))
            executor.shutdown()
        }
        btPrinterHandler = BluetoothPrinterHandler(applicationContext).also {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, btPrinterChannel)
                .setMethodCallHandler(it)
        }

        // Screen control
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, screenChannel)
            .setMethodCallHandler(ScreenControlHandler(this))

        // RFID methods & events
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, rfidMethodsChannel)
            .setMethodCallHandler(MultiplexedCallback(this, 18))

        // RFID results are pushed to Dart through this event stream, while commands arrive on the
        // method channel above.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, rfidEventsChannel)
            .setStreamHandler(RfidEventStreamHandler(this))
    }

    override fun onDestroy() {
        // Releases the display plugin and drains the Bluetooth executor, using the same
        // submit-then-shutdown pattern as configureFlutterEngine.
        customerDisplayHandler?.release()
        customerDisplayHandler = null
        btPrinterHandler?.let {
            val executor = it.executor
            executor.execute(BackgroundTask(it, 10))
            executor.shutdown()
        }
        btPrinterHandler = null
        super.onDestroy()
        // runCatching keeps an exception from unregisterReceiver, such as for a receiver that is
        // no longer registered, from stopping the rest of this teardown.
        diagReceiver?.let { runCatching { unregisterReceiver(it) } }
        diagReceiver = null
        usbReceiver?.let { runCatching { unregisterReceiver(it) } }
        usbReceiver = null
        rfidHandler.release()
        printerHandler?.let {
            runCatching {
                // Unbinding is tried only while bound and any failure is ignored. bound,
                // printerService and the executor are reset below either way.
                if (it.bound) {
                    InnerPrinterManager.getInstance().unBindService(it.context, it.connection)
                }
            }
            it.bound = false
            it.printerService = null
            it.executor.shutdown()
        }
        printerHandler = null
        // The flag is reset so the next trigger press after re-creation starts with startInventory.
        triggerToggled = false
    }

    // Xử lý sự kiện cắm/rút USB
    fun onUsbDeviceChanged(device: UsbDevice, attached: Boolean) {
        // Only logs here; the actual handling runs in UsbReaderChangeRunnable once the main
        // handler runs it.
        Log.d(logTag, "Đầu đọc USB ${if (attached) "CẮM VÀO" else "RÚT RA"}: ${device.productName}")
        // Handle on UI thread
        mainHandler.post(UsbReaderChangeRunnable(this,attached, device))
    }

    /**
     * Trigger keys are always consumed (return true), so the system never sees them. Every other
     * key goes to the default FlutterActivity handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Log key press events from hardware trigger
        Log.d(logTag, "onKeyDown: keyCode=$keyCode, scanCode=${event?.scanCode}, action=${event?.action}")
        
        // Mã phím nút trigger: 280, 293, và 137/138/139
        if (keyCode == 280 || keyCode == 293 || keyCode == 137 || keyCode == 138 || keyCode == 139) {
            Log.d(logTag, "Physical trigger button pressed - TOGGLE MODE (MainActivity backup)")
            
            // When handleScanKey returns true the handler has dealt with the press itself, and
            // triggerToggled stays as it was. For example, press one with a false return calls
            // startInventory and sets the flag, and press two calls stopInventory and clears it.
            if (!rfidHandler.handleScanKey()) {
                val callback = ToggleResultCallback(this)
                
                // Presses alternate: the first calls startInventory and sets the flag, the next
                // calls stopInventory and clears it.
                if (triggerToggled) {
                    rfidHandler.stopInventory(callback)
                    triggerToggled = false
                } else {
                    rfidHandler.startInventory(callback)
                    triggerToggled = true
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Handle key release - ignore in toggle mode
        Log.d(logTag, "onKeyUp: keyCode=$keyCode, scanCode=${event?.scanCode}, action=${event?.action}")
        
        // Uses the same key set as onKeyDown, so releases of consumed presses are consumed too. A
        // code added to only one list would have its release or press fall through to default
        // handling.
        if (keyCode == 280 || keyCode == 293 || keyCode == 137 || keyCode == 138 || keyCode == 139) {
            Log.d(logTag, "Physical trigger button released - ignored in toggle mode")
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only attach intents are handled here, and only for devices that UsbDeviceLocator accepts
        // as RFID readers. Detach and other actions are ignored in this path.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            getUsbDeviceExtra(intent)?.let { device ->
                if (UsbDeviceLocator.isRfidReader(device)) {
                    onUsbDeviceChanged(device, true)
                }
            }
        }
    }
}

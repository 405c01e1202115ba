/*
 * Drives a bulk-endpoint USB device on Android. init stores the context and UsbManager. openPort
 * registers a broadcast receiver, checks or requests permission, opens the device, claims its
 * first interface, picks the IN and OUT endpoints and starts a reader thread that polls readData
 * and passes each non-empty chunk to dataCallback. sendData splits outgoing bytes into packets of
 * the OUT endpoint's size and writes them with writePacket. closeport stops the thread,
 * unregisters the receiver, releases the connection and reports DISCONNECTED, and a detach
 * broadcast for the open device triggers the same close. The public entry points are synchronized,
 * but the reader thread calls readData without the lock.
 */
package com.rscja.team.qcom.usb.pl2302;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.team.qcom.usb.UsbBase_qcom;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class Pl2302UsbPort extends UsbBase_qcom {
    /**
     * Set to 200 ms in the constructor. Each bulk read in the reader loop waits at most this long,
     * so the loop rechecks the receiving flag at least that often.
     */
    private final int readTimeout; //  读取数据超时时间（毫秒）
    private UsbEndpoint endpointIn; //  读取数据接口（IN）
    private UsbEndpoint endpointOut; //  发送数据接口（OUT）
    private UsbInterface usbInterface; //  USB设备接口
    private UsbManager usbManager; //  USB管理
    private PendingIntent permissionIntent; //  USB权限广播事件
    private UsbDeviceConnection usbConnection; //  USB设备连接
    private UsbEventReceiver usbReceiver = null; //  用于注册插拔广播事件
    private Context context;
    private String logTag = "DeviceAPI_USBUtil"; //  日志TAG
    /**
     * Volatile so the reader thread sees the false written by stopReceiverThread without taking a
     * lock.
     */
    private volatile boolean receiving = false; //  用于线程读取数据
    private ReceiverThread receiverThread = null; // 读取线程
    /**
     * If this is false when openPort runs, no reader thread starts and the caller has to poll
     * readData itself.
     */
    private boolean autoReceive; //  是否自动读取数据
    private UsbDevice device = null; // 所连接的 usb 设备
    /**
     * Sized to the IN endpoint's max packet size in openPort and reused by every read, so each
     * call overwrites the previous contents.
     */
    private byte[] readBuffer = null; // 读取数据 Buffer

    public Pl2302UsbPort() {
        super();
        this.readTimeout = 200;
        this.autoReceive = true;
    }

    public static String getLogTag(Pl2302UsbPort port) {
        return port.logTag;
    }

    public static boolean isReceiving(Pl2302UsbPort port) {
        return port.receiving;
    }

    /**
     * Starts at most one reader thread: it does nothing while a thread reference exists or while
     * autoReceive is false. The flag is set before start so the loop does not exit on its first
     * check.
     */
    private void startReceiverThread() {
        LogUtility_qcom.myLogInfo(logTag,
                "startReceiverThread receiverDataThread=" + this.receiverThread + " isAutoReceive=" + this.autoReceive);
        if (this.receiverThread == null && this.autoReceive) {
            this.receiving = true;
            this.receiverThread = new ReceiverThread();
            this.receiverThread.start();
        }
    }

    /**
     * The flag is cleared first so the loop ends after its current read even if the interrupt does
     * not cut the transfer short. The thread is not joined, so it may finish one more read after
     * this returns.
     */
    private void stopReceiverThread() {
        this.receiving = false;
        if (this.receiverThread != null) {
            this.receiverThread.interrupt();
            this.receiverThread = null;
        }
    }

    private void unregisterUsbReceiver() {
        // Cleared so the next registerUsbReceiver builds a fresh PendingIntent.
        this.permissionIntent = null;
        if (this.usbReceiver != null) {
            this.context.unregisterReceiver(this.usbReceiver);
            this.usbReceiver = null;
        }
    }

    /**
     * Returns the device that was open, or null when there was no connection. In both cases the
     * callback receives DISCONNECTED; on the no-connection path it gets the stored device, which
     * may be null.
     */
    @Override
    public synchronized UsbDevice closeport() {
        stopReceiverThread();
        unregisterUsbReceiver();
        if (this.usbConnection == null) {
            LogUtility_qcom.myLogInfo(logTag, "closeport usbConnection == null");
            if (this.connectionStatusCallback != null) {
                this.connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, this.device);
            }
            return null;
        }
        // If releaseInterface or close throws, the fields after it keep their values, so
        // usbConnection stays non-null and a later openPort returns 0 without reopening.
        try {
            this.usbConnection.releaseInterface(this.usbInterface);
            this.usbConnection.close();
            this.usbConnection = null;
            this.endpointIn = null;
            this.endpointOut = null;
            this.usbInterface = null;
            LogUtility_qcom.myLogInfo(logTag, "closeport Device closed.");
        } catch (Exception e) {
            LogUtility_qcom.myLogInfo(logTag, "closeport Exception: " + e.getMessage());
        }
        // Captured before clearing so that both the callback and the caller receive the closed
        // device.
        UsbDevice closedDevice = this.device;
        this.device = null;

        if (this.connectionStatusCallback != null) {
            this.connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, closedDevice);
        }
        return closedDevice;
    }

    /**
     * Always returns null; status changes are reported only through connectionStatusCallback.
     */
    @Override
    public ConnectionStatus getConnectionStatus() {
        return null;
    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return this.usbConnection;
    }

    /**
     * Must run before openPort, which uses the context for receiver registration and permission
     * checks and uses usbManager to open the device.
     */
    @Override
    public synchronized void init(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }


    /**
     * Returns 0 on success or when a connection is already open. Returns -1 for a null device, no
     * interfaces, a failed open or a failed claim. Returns 2 when permission had to be requested;
     * the receiver only logs the permission reply, so the caller must call openPort again after it
     * is granted.
     */
    @Override
    public synchronized int openPort(UsbDevice device) {
        if (this.usbConnection != null) {
            LogUtility_qcom.myLogInfo(logTag, "");
            return 0;
        }
        //  注册插拔广播事件
        registerUsbReceiver(this.context);
        if (device == null) {
            return -1;
        }
        if (device.getInterfaceCount() <= 0) {
            LogUtility_qcom.myLogInfo(logTag, "device.getInterfaceCount() 没有找到 USB 设备接口.");
            return -1;
        }
        // Only interface 0 is used, whatever else the device offers.
        this.usbInterface = device.getInterface(0);
        //  判断是否有USB权限
        if (!hasUsbPermission(this.context, device)) {
            LogUtility_qcom.myLogInfo(logTag, "");
            //  如果没有USB权限，则请求USB权限
            requestUsbPermission(this.context, device, this.permissionIntent);
            return 2;
        }
        //  获取USB连接
        this.usbConnection = this.usbManager.openDevice(device);
        if (this.usbConnection == null) {
            LogUtility_qcom.myLogInfo(logTag, "openPort usbConnection == null.");
            return -1;
        }
        // force=true lets the claim detach a kernel driver already bound to the interface.
        if (this.usbConnection.claimInterface(this.usbInterface, true)) {
            LogUtility_qcom.myLogInfo(logTag, "openPort 找到 USB 设备接口.");
            // Endpoint type is not checked: every non-IN endpoint becomes the OUT endpoint, and
            // with several endpoints in one direction the last one wins.
            for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
                UsbEndpoint usbEndpoint = this.usbInterface.getEndpoint(i);
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    this.endpointIn = usbEndpoint;
                    LogUtility_qcom.myLogInfo(logTag, "openPort usbEndpointIn = " + usbEndpoint);
                } else {
                    this.endpointOut = usbEndpoint;
                    LogUtility_qcom.myLogInfo(logTag, "openPort  usbEndpointOut = " + usbEndpoint);
                }
            }
            // The read buffer exists before the receiver thread starts reading into it.
            this.readBuffer = new byte[getInMaxPacketSize()];
            startReceiverThread();
            // Stored only after a successful claim; UsbEventReceiver compares detach events
            // against this field.
            this.device = device;
            return 0;
        } else {
            // Closing and clearing here keeps usbConnection null, so the next openPort attempts a
            // full open again.
            this.usbConnection.close();
            this.usbConnection = null;
            LogUtility_qcom.myLogInfo(logTag, "openPort 没有找到 USB 设备接口.");
            return -1;
        }
    }

    /**
     * Sends ceil(length / outMax) chunks. For example, with outMax 64 and 150 bytes: 150/64 = 2
     * with remainder 22, so 3 chunks covering [0,64), [64,128) and [128,150). Returns the last
     * chunk's result, or the first non-positive result, which stops the loop. Returns -10002 for
     * null or empty input and -10004 when there is no OUT endpoint.
     */
    @Override
    public synchronized int sendData(byte[] bytes) {
        int result;
        int outMax = getOutMaxPacketSize();
        if (bytes == null || bytes.length == 0) {
            LogUtility_qcom.myLogInfo(this.logTag, "sendData bytes==null");
            return -10002;
        } else if (outMax <= 0) {
            LogUtility_qcom.myLogInfo(this.logTag, "sendData outMax<=0");
            return -10004;
        } else {
            int length = bytes.length / outMax;
            if (bytes.length % outMax > 0) {
                length++;
            }
            if (length == 1) {
                result = writePacket(bytes);
            } else {
                result = 0;
                for (int i = 0; i < length; i++) {
                    if (i == length - 1) {
                        result = writePacket(Arrays.copyOfRange(bytes, i * outMax, bytes.length));
                        LogUtility_qcom.myLogInfo(this.logTag, "sendData 第" + i + "" + result);
                        if (result <= 0) {
                            break;
                        }
                    } else {
                        result = writePacket(Arrays.copyOfRange(bytes, i * outMax, (i * outMax) + outMax));
                        LogUtility_qcom.myLogInfo(this.logTag, "sendData 第" + i + "" + result);
                        if (result <= 0) {
                            break;
                        }
                        // The 5 ms pause follows each full chunk but not the final one.
                        SystemClock.sleep(5);
                    }
                }
            }
            return result;
        }
    }

    private int getOutMaxPacketSize() {
        if (this.endpointOut == null) {
            return 0;
        }
        int maxPacketSize = this.endpointOut.getMaxPacketSize();
        LogUtility_qcom.myLogInfo(this.logTag, "usbEndpointOut   inMax=" + maxPacketSize);
        return maxPacketSize;
    }

    /**
     * Pads to outMax with zeros and always transfers outMax bytes, so on success the result is
     * outMax rather than bytes.length. In the example above, the 22-byte tail goes out as 64
     * bytes, 42 of them zero. The bulk transfer waits up to 500 ms, and a negative result means it
     * failed. Returns -10001 without a connection or OUT endpoint and -10003 when the data exceeds
     * one packet.
     */
    private int writePacket(byte[] bytes) {
        LogUtility_qcom.myLogInfo(this.logTag, "send");
        if (this.usbConnection == null || this.endpointOut == null) {
            LogUtility_qcom.myLogInfo(this.logTag, "send usbConnection==null || usbEndpointOut==null");
            return -10001;
        }
        int outMax = getOutMaxPacketSize();
        if (bytes == null) {
            LogUtility_qcom.myLogInfo(this.logTag, "send bytes==null");
            return -10002;
        } else if (bytes.length > outMax) {
            LogUtility_qcom.myLogInfo(this.logTag, "send  bytes.length=" + bytes.length + "  ,outMax=" + outMax);
            return -10003;
        } else {
            byte[] packet = new byte[outMax];
            System.arraycopy(bytes, 0, packet, 0, bytes.length);
            LogUtility_qcom.myLogInfo(this.logTag, "send data==================================>");
            LogUtility_qcom.myLogInfo(this.logTag, "send data=" + StringUtility.bytesHexString(packet, outMax));
            int outResult = this.usbConnection.bulkTransfer(this.endpointOut, packet, outMax, 500);
            LogUtility_qcom.myLogInfo(this.logTag, "send result=" + outResult);
            return outResult;
        }
    }

    private int getInMaxPacketSize() {
        if (this.endpointIn == null) {
            return 0;
        }
        int maxPacketSize = this.endpointIn.getMaxPacketSize();
        LogUtility_qcom.myLogInfo(this.logTag, "usbEndpointIn   inMax=" + maxPacketSize);
        return maxPacketSize;
    }

    /**
     * Takes effect only at the next startReceiverThread, that is, the next successful openPort; it
     * does not stop a thread that is already running.
     */
    public void setAutoReceive(boolean value) {
        this.autoReceive = value;
    }

    /**
     * Android 12 (S) and later require an explicit mutability flag on PendingIntents. The
     * permission action string matches the filter below, so the permission reply reaches
     * UsbEventReceiver. Both steps are guarded by null checks, so repeated calls neither rebuild
     * the intent nor register a second time.
     */
    private void registerUsbReceiver(Context context) {
        if (this.permissionIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.permissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.rscja.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                this.permissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.rscja.USB_PERMISSION"), 0);
            }
        }
        if (this.usbReceiver == null) {
            this.usbReceiver = new UsbEventReceiver();
            IntentFilter intentFilter = new IntentFilter("com.rscja.USB_PERMISSION");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            context.registerReceiver(this.usbReceiver, intentFilter);
        }
    }

    /**
     * Returns a new array holding only the received bytes. Returns null when there is no IN
     * endpoint or when the transfer times out or fails (result ≤ 0). Exceptions raised here on the
     * reader thread are caught and logged by ReceiverThread.
     */
    public byte[] readData(int timeout) {
        if (this.endpointIn != null) {
            Arrays.fill(this.readBuffer, (byte) 0);
            byte[] reBuff = this.readBuffer;
            int receiveLen = this.usbConnection.bulkTransfer(this.endpointIn, reBuff, reBuff.length, timeout);
            LogUtility_qcom.myLogInfo(this.logTag, " readData len： " + receiveLen + "  receiveytes.l=" + reBuff.length);
            if (receiveLen > 0) {
                byte[] received = Arrays.copyOfRange(this.readBuffer, 0, receiveLen);
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogInfo(this.logTag, " ReceiverData： " + StringUtility.bytesHexString(received, received.length));
                }
                return received;
            }
        }
        return null;
    }


    //  判断USB设备是否有相应权限
    private boolean hasUsbPermission(Context context, UsbDevice usbDevice) {
        // A null context counts as no permission; requestUsbPermission then returns early for the
        // same null, so openPort still returns 2.
        if (context == null) {
            return false;
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(usbDevice);
    }

    //  请求USB权限
    private void requestUsbPermission(Context context, UsbDevice usbDevice, PendingIntent pendingIntent) {
        if (context == null || usbDevice == null) {
            return;
        }

        // Permission is checked again here, so a grant that arrived in the meantime only gets
        // logged.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(usbDevice)) {
            LogUtility_qcom.myLogInfo(this.logTag, "requestPermission 已经获取到权限");
        } else if (pendingIntent != null) {
            usbManager.requestPermission(usbDevice, pendingIntent);
            LogUtility_qcom.myLogInfo(this.logTag, "requestPermission 请求USB权限");
        } else {
            LogUtility_qcom.myLogInfo(this.logTag, "requestPermission 请注册USB广播");
        }
    }

    /**
     * Each pass blocks up to readTimeout in readData. The data callback runs on this thread, so a
     * slow callback delays the next read. dataCallback is read on every pass, so a callback set
     * after start is picked up.
     */
    public class ReceiverThread extends Thread {
        @Override
        public void run() {
            while (isReceiving(Pl2302UsbPort.this)) {
                try {
                    byte[] data = readData(readTimeout);
                    if (data != null && dataCallback != null) {
                        dataCallback.getData(data);
                    }
                } catch (Exception e) {
                    LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "ReceiverData == ex=" + e.toString());
                }
            }
        }
    }

    /**
     * Registered by registerUsbReceiver and unregistered by closeport, which the detach branch
     * itself calls. The attach and permission branches only log, and neither one reopens the port.
     */
    public class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "UsbReceiver action:" + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "");
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the detach of this port's own device closes it.
                if (usbDevice != null && usbDevice.equals(device)) {
                    closeport();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "");
            } else if ("com.rscja.USB_PERMISSION".equals(action)) {
                // "permission" is the key under which UsbManager reports whether the user granted
                // access; it defaults to false when absent.
                boolean result = intent.getBooleanExtra("permission", false);
                LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "" + result);
                if (result) {
                    LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "");
                } else {
                    LogUtility_qcom.myLogInfo(getLogTag(Pl2302UsbPort.this), "");
                }
            }
        }
    }
}

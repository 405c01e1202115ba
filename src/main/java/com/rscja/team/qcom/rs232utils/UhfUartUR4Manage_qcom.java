/*
 * Manages one serial link. setSerialConfig must run before open, which opens the port and starts a
 * ReadThread; that thread feeds each non-empty chunk it reads into the CommandDispatcher returned
 * by getReceiveBuffer. The same thread sends heartbeats through sendData when the line goes quiet,
 * and calls close when the silence lasts too long. close stops the thread and reports DISCONNECTED
 * to the listener. The isOpen flag gates sending, receiving and draining.
 */
package com.rscja.team.qcom.rs232utils;

import android.os.SystemClock;
import android.text.TextUtils;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.dispatcher.CommandDispatcher;
import com.rscja.team.qcom.serialportapi.SerialPortManager;
import com.rscja.team.qcom.socket.SocketManageUR4;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

public class UhfUartUR4Manage_qcom {
    private String tag = UhfUartUR4Manage_qcom.class.getSimpleName();

    private boolean isOpen;
    private boolean inited = false;
    private String portName;
    private int baudRate;
    private ReadThread readThread = null;
    private SerialPortManager serialPort = SerialPortManager.getInstance();
    private CommandDispatcher receiveBuffer = new CommandDispatcher();

    protected GpioController commands = new GpioController();
    /**
     * Silence limit in milliseconds for ReadThread: 20 * 1000 = 20000, so a link that stays idle
     * for more than 20 s while not inventorying is closed.
     */
    private int timeout = 20 * 1000;


    public UhfUartUR4Manage_qcom() {
    }


    /**
     * Returns false when already closed, so the listener hears DISCONNECTED at most once per open.
     */
    public synchronized boolean close() {
        LogUtility_qcom.myLogDebug(tag, "close isOpen=" + isOpen);
        if (!isOpen)
            return false;
        serialPort.closeSerialPort();
        isOpen = false;

        if (this.readThread != null) {
            this.readThread.stopReading();
            this.readThread = null;
        }
        SystemClock.sleep(50);
        // The listener runs on its own thread, so the callback does not run inside this
        // synchronized method, which ReadThread itself may call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onStatusChanged(ConnectionStatus.DISCONNECTED);
                }
            }
        }).start();

        return true;
    }

    public CommandDispatcher getReceiveBuffer() {
        return receiveBuffer;
    }

    public synchronized boolean isOpen() {
        return isOpen;
    }

    int retryCount = 0;

    public synchronized boolean open() {
        if (TextUtils.isEmpty(portName)) {
            return false;
        }

        retryCount = 0;

        isOpen = serialPort.openSerialPort(portName, baudRate);

        if (!isOpen)
            return false;

        // An existing reader thread is reused, not duplicated; the 50 ms pause follows only a
        // fresh start.
        if (this.readThread == null) {
            this.readThread = new ReadThread();
            this.readThread.start();
            SystemClock.sleep(50);
        }

        return true;
    }


    /**
     * Reads straight from the port and bypasses the dispatcher. Returns null when closed, and also
     * after a 100 ms pause when readData throws.
     */
    public byte[] receive() {

        if (!isOpen)
            return null;

        try {
            byte[] b = serialPort.readData();
            return b;
        } catch (Exception ex) {
            System.out.println("receive ex=" + ex.toString());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    private IConnectionStatusChangedListener statusListener = null;
    private SocketManageUR4.CheckConnectState checkConnectState = null;

    public void setStatusListener(IConnectionStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setCheckConnectState(SocketManageUR4.CheckConnectState checkConnectState) {
        this.checkConnectState = checkConnectState;
    }

    /**
     * 设置连接的串口
     *
     * @param portName
     * @param baudRate
     */
    public void setSerialConfig(String portName, int baudRate) {
        this.portName = portName;
        this.baudRate = baudRate;
    }

    public synchronized boolean sendData(byte[] data) {
        LogUtility_qcom.myLogDebug(tag, "sendData isOpen=" + isOpen);
        if (isOpen) {
            boolean result = serialPort.sendBytes(data);
            LogUtility_qcom.myLogDebug(tag, "sendData reuslt=" + result);
            return result;
        }
        return false;
    }

    /**
     * Keeps reading until readData returns null; a non-null empty array still loops again. It then
     * clears the dispatcher, so stale bytes are gone from both the port and the buffer.
     */
    public void drainInput() {
        if (!isOpen)
            return;

        while (true) {
            byte[] data = serialPort.readData();
            if (data != null) {
                System.out.println("data=" + data.length);
                continue;
            }
            break;
        }

        this.receiveBuffer.clear();
    }

    //读取串口数据，并定时发送心跳包
    public class ReadThread extends Thread {

        private Object lock = new Object();
        private boolean stopped = false;

        /**
         * Both timestamps start when the thread object is built, so the first heartbeat needs more
         * than 5 s without data and more than 3 s since construction.
         */
        private long lastReceiveTime = SystemClock.elapsedRealtime();
        private long lastHeartbeatTime = SystemClock.elapsedRealtime();

        /**
         * The flag ends the loop after its current pass; notifyAll cuts short the 10 ms idle wait.
         */
        public void stopReading() {
            this.stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            LogUtility_qcom.myLogDebug(tag, "ReadThread begin...");

            while (!stopped) {
                byte[] data = serialPort.readData();
                if (data != null && data.length > 0) {
                    lastReceiveTime = SystemClock.elapsedRealtime();
                    receiveBuffer.addData(data);

                    if (LogUtility_qcom.isDebug())
                        LogUtility_qcom.myLogDebug(tag, "ReceiveRunnable RS232.receive=" + StringUtility.bytes2HexString(data));

                } else {
                    // Silence handling runs only when a CheckConnectState is set; without one the
                    // thread never sends heartbeats or closes the link.
                    if(checkConnectState != null) {
                        if (!checkConnectState.isInventorying() && (SystemClock.elapsedRealtime() - lastReceiveTime) > timeout) {
                            LogUtility_qcom.myLogDebug(tag, "ReceiveRunnable 20秒没有数据返回断开连接.");
                            close();
                            return;
                        }else if ((SystemClock.elapsedRealtime() - lastReceiveTime) > 5 * 1000 && (SystemClock.elapsedRealtime() - lastHeartbeatTime) >3*1000){ //5秒没数据发心跳包
                            lastHeartbeatTime = SystemClock.elapsedRealtime();
                            if (checkConnectState.isInventorying()) {
                                sendData(new byte[]{0});
                            } else {
                                sendData(checkConnectState.heartBeatData());
                            }
                        }
                    }
                    try {
                        synchronized (lock) {
                            lock.wait(10);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            LogUtility_qcom.myLogDebug(tag, "ReadThread end...");
        }
    }

    public interface CheckConnectState {
        boolean isInventorying();

        byte[] heartBeatData();
    }

}

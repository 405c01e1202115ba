/*
 * Manages a TCP link to a reader that also polls GPIO state. connect opens the socket and starts a
 * ReceiveDataThread, which appends incoming data to a CommandDispatcherAx, requests GPIO status
 * about once per second, and, when autoCheckConnectStatus is on, closes the link after
 * noDataTimeout ms without data. sendAndReceive sends through the synchronized sendBytes, which
 * spaces out the inventory command, then waits on the dispatcher for the reply. Status changes
 * reported by the socket go through setStatus, which stops the receive thread on DISCONNECTED and
 * informs an optional listener.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.command.CommandDispatcherAx;
import com.rscja.team.qcom.command.ReaderTask;
import com.rscja.team.qcom.rs232utils.GpioController;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManager {
    private String TAG = "SocketManageAx";
    private ExecutorService executor = Executors.newFixedThreadPool(20);
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private CommandDispatcherAx dispatcher = new CommandDispatcherAx();
    private SocketTcpIp socketTcp = new SocketTcpIp();
    private ReceiveDataThread receiveThread = null;
    private boolean autoCheckConnectStatus = true;//是否自动检测连接状态

    private int noDataTimeout = 20000;//N秒钟没有数据返回
    public GpioController gpioController = new GpioController();
    private boolean parsing = true;//是否解析数据
    private boolean checkGpio = true;//是否检测Gpio状态
    /**
     * Read only to decide whether the inventory-command delay is logged.
     */
    private long lastSendTime = SystemClock.elapsedRealtime();
    /**
     * Compared byte for byte in isInventoryCommand; only an exact match triggers the pauses in
     * sendBytes.
     */
    private final byte[] INVENTORY_COMMAND = {(byte) 0xA5, 0x5A, 0x00, 0x0A, (byte) 0x82, 0x00, 0x00, (byte) 0x88, 0x0D, 0x0A};
    private IConnectionStatusChangedListener statusListener = null;

    public SocketManager() {
        socketTcp.setConnectionStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus s) {
                setStatus(s);
            }
        });
        parsing = true;
        checkGpio = true;

    }


    /**
     * Null or different-length input gives false; otherwise every byte must equal the one at the
     * same index in INVENTORY_COMMAND.
     */
    private boolean isInventoryCommand(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (bytes.length != INVENTORY_COMMAND.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (INVENTORY_COMMAND[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    private void startReceiveThread() {
        if (receiveThread == null) {
            if(LogUtility_qcom.isDebug()){
                LogUtility_qcom.myLogDebug(TAG, "connect 开启接收数据的线程!");
            }
            receiveThread = new ReceiveDataThread();
            receiveThread.start();
        }
    }

    /**
     * Only flags the thread and wakes its wait; it does not join, and the field is cleared at once
     * so a new connect can start another thread.
     */
    private void stopReceiveThread() {
        if (receiveThread != null) {
            receiveThread.requestStop();
            receiveThread = null;
            if(LogUtility_qcom.isDebug()){
                LogUtility_qcom.myLogDebug(TAG, "receiveDataThread=null");
            }
        }
    }

    public void setParsing(boolean parsing) {
        this.parsing = parsing;
    }

    public synchronized ConnectionStatus getStatus() {
        return status;
    }

    public CommandDispatcherAx getDispatcher() {
        return dispatcher;
    }

    /**
     * Reads straight from the socket, bypassing the dispatcher; drainBuffer relies on this.
     */
    public byte[] readData() {
        return socketTcp.read();
    }

    public ReaderTask.Response getFirstResponse() {
        return dispatcher.getFirstResponse();
    }

    public ReaderTask.Response getResponse() {
        return dispatcher.getResponse();
    }


    public void setStatusListener(IConnectionStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Stops the receive thread before closing the socket. When called from that thread's timeout
     * path, receiveThread is already null, so only the socket is closed.
     */
    public synchronized boolean close() {
        if(LogUtility_qcom.isDebug()){
            LogUtility_qcom.myLogDebug(TAG, "close()!");
        }
        stopReceiveThread();
        boolean ret = socketTcp.close();
        if(LogUtility_qcom.isDebug()){
            LogUtility_qcom.myLogDebug(TAG, "close end()!");
        }
        return ret;
    }

    public ReaderTask.Response sendAndReceive(byte[] sendWord) {
        // Passes -1 as index, with a 2000 ms timeout.
        return sendAndReceive(sendWord, -1, 2000);
    }

    public void setStatus(ConnectionStatus status) {
        // Repeated states are ignored. On DISCONNECTED, the receive thread is stopped before the
        // new status is stored and the listener is told.
        if (status != this.status) {
            if (status == ConnectionStatus.DISCONNECTED) {
                stopReceiveThread();
            }
            LogUtility_qcom.myLogDebug(TAG, "更新连接状态，status=" + status);
            this.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    /**
     * One thread runs per connection. The stopped flag ends the loop, and requestStop's notifyAll
     * cuts short any 100 ms wait.
     */
    public class ReceiveDataThread extends Thread {
        private Object lock = new Object();
        private boolean stopped = false;
        private long receiveTime, sendGPIOTime, currTime;

        public void requestStop() {
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public ReceiveDataThread() {
            // All timers start when the thread is created, so the first GPIO request and the
            // no-data timeout count from that moment.
            currTime = receiveTime = sendGPIOTime = SystemClock.elapsedRealtime();
        }

        final int loopIntervalMs = 1000;

        @Override
        public void run() {
            while (!stopped) {
                currTime = SystemClock.elapsedRealtime();
                if (LogUtility_qcom.isDebug()){
                    LogUtility_qcom.myLogV(TAG, "ReceiveDataThread! autoCheckConnectStatus=" + autoCheckConnectStatus + "  isParse=" + parsing + "  isCheckGPIO=" + checkGpio + " sendGPIOTime=" + sendGPIOTime + "  receiveTime=" + receiveTime + "  currTime=" + currTime);
                }
                // While parsing is off, nothing is read or polled and receiveTime keeps moving, so
                // the no-data timeout cannot fire during the pause.
                if (!parsing) {
                    receiveTime = currTime;
                    synchronized (lock) {

                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
                // A non-null result resets receiveTime and goes to the dispatcher; null waits 100
                // ms before the GPIO and timeout checks.
                byte[] data = socketTcp.receive();
                if (data != null) {
                    receiveTime = currTime;
                    dispatcher.append(data);
                } else {
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (checkGpio) {
                    // With loopIntervalMs at 1000, a GPIO status request is sent once more than
                    // 1000 ms have passed since the last one, checked once per loop pass.
                    if (currTime - sendGPIOTime > loopIntervalMs) {
                        if(LogUtility_qcom.isDebug()){
                            LogUtility_qcom.myLogDebug(TAG, "发送数据获取GPIO状态! autoCheckConnectStatus=" + autoCheckConnectStatus);
                        }
                        byte[] value = gpioController.getGpioStatusCommand();
                        sendBytes(value);
                        sendGPIOTime = currTime;
                    }
                }

                // Example: with noDataTimeout 20000 and data last seen at t, the first pass after
                // t+20000 stops this thread and closes the link.
                if (autoCheckConnectStatus && (currTime - receiveTime) > noDataTimeout) {
                    if(LogUtility_qcom.isDebug()){
                        LogUtility_qcom.myLogErr(TAG, "5秒钟没有数据返回,主动断开连接!");
                    }
                    requestStop();
                    // Cleared before close so close's stopReceiveThread finds nothing to stop,
                    // and a later connect can start a new thread.
                    receiveThread = null;
                    close();
                    break;
                }
            }
        }

    }

    /**
     * Synchronized, so the pauses below also hold back other senders. A message equal to INVENTORY_COMMAND is
     * sent after a 100 ms pause and followed by a 50 ms pause.
     */
    public synchronized boolean sendBytes(byte[] sendWord) {
        // currTime is taken before the 100 ms sleep, so lastSendTime records when the call began,
        // not when the bytes went out.
        long currTime = SystemClock.elapsedRealtime();
        boolean isInventoryCmd = isInventoryCommand(sendWord);
        if (isInventoryCmd) {
            // This check only controls logging; the 100 ms sleep runs for every inventory command,
            // whatever the gap.
            if (currTime - lastSendTime < 50 && LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(TAG, "SocketTcpIp 发送盘点命令数据延时100毫秒!");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        lastSendTime = currTime;
        boolean ret = socketTcp.send(sendWord);
        if (isInventoryCmd) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        return ret;
    }

    public void setCheckGpio(boolean checkGpio) {
        this.checkGpio = checkGpio;
    }

    /**
     * autoCheckConnectStatus is stored before connecting, so the new receive thread uses it from
     * its first pass.
     */
    public synchronized boolean connect(String ip, int port, boolean autoCheckConnectStatus) {
        this.autoCheckConnectStatus = autoCheckConnectStatus;
        boolean isSuccess = socketTcp.connect(ip, port);
        if(LogUtility_qcom.isDebug()){
            LogUtility_qcom.myLogDebug(TAG, "connect ="+isSuccess+" receiveDataThread="+receiveThread);
        }
        if (isSuccess) {
            startReceiveThread();
        } else {
            // On failure the status is set to DISCONNECTED, which also stops any receive thread
            // still recorded.
            setStatus(ConnectionStatus.DISCONNECTED);
        }
        return isSuccess;
    }

    /**
     * Reads and discards socket data for about two seconds, 20 reads with 100 ms sleeps, printing
     * only the size of each non-null chunk.
     */
    public void drainBuffer() {
        for (int i = 0; i < 20; i++) {
            byte[] bytes = readData();
            if (bytes != null) {
                System.out.println("data=" + bytes.length);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public ReaderTask.Response sendAndReceive(final byte[] sendWord, int index) {
        // Uses a 2000 ms default timeout.
        return sendAndReceive(sendWord, index, 2000);
    }

    public ReaderTask.Response sendAndReceive(final byte[] sendWord, int index, int timeout) {
        if (status == ConnectionStatus.DISCONNECTED) {
            return null;
        }

        boolean issend = sendBytes(sendWord);
        if (issend) {
            // sendWord must have at least five bytes. The reply code is the byte at index 4 plus
            // one, so INVENTORY_COMMAND's 0x82 waits for 0x83, and index goes to the dispatcher
            // with it.
            int cmd = ((sendWord[4] & 0xFF) + 1);
            ReaderTask.Response response = dispatcher.waitForResponse(cmd, index, timeout);
            return response;
        }
        return null;
    }
}

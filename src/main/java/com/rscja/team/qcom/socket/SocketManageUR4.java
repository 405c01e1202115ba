/*
 * Runs a TCP link to a reader. connect opens the socket and starts a single ReceiveThread that
 * appends each received chunk to a CommandDispatcher, and sendAndReceive writes a command and
 * waits on that dispatcher for the matching reply. Status changes reported by the socket go
 * through setStatus, which stops the receive thread on DISCONNECTED and forwards the change to an
 * optional listener. The receive loop uses an optional CheckConnectState to send heartbeats when
 * the link is quiet and to close it after a long silence while no inventory runs.
 */
package com.rscja.team.qcom.socket;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IConnectionStatusChangedListener;
import com.rscja.team.qcom.command.CommandDispatcher;
import com.rscja.team.qcom.command.ReaderTask;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketManageUR4 {

    public boolean debug = LogUtility_qcom.isDebug();
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private String TAG = StringUtility.LOG_TAG_PREFIX + "SocketManageUR4";
    private SocketTcpIp socketTcp = new SocketTcpIp();
    private ReceiveThread receiveThread = null;
    public CommandDispatcher dispatcher = new CommandDispatcher();
    private ExecutorService executor = Executors.newFixedThreadPool(20);
    private CheckConnectState checkConnectState = null;
    private IConnectionStatusChangedListener statusListener = null;

    public SocketManageUR4() {
        socketTcp.setConnectionStatusListener(new IConnectionStatusChangedListener() {
            @Override
            public void onStatusChanged(ConnectionStatus s) {
                setStatus(s);
            }
        });
    }


    /**
     * A thread starts only when none is recorded, so repeated calls keep a single receiver.
     */
    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    /**
     * This only flags the thread and wakes its wait, without joining it, so the old loop may still
     * finish a receive after the field is cleared.
     */
    private void stopReceiveThread() {
        if (receiveThread != null) {
            receiveThread.requestStop();
            receiveThread = null;
        }
    }


    public void setStatusListener(IConnectionStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    public boolean close() {
        LogUtility_qcom.myLogDebug(TAG, "SocketManageUR4 close()");
        stopReceiveThread();
        return socketTcp.close();
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public ReaderTask.Response getResponse() {
        return dispatcher.getResponse();
    }


    /**
     * ReceiveRunnable的回调 获取是否在盘点
     */
    public interface CheckConnectState {
        boolean isInventorying();

        byte[] heartBeatData();
    }


    /**
     * Polls the socket until it is stopped or status leaves CONNECTED. requestStop's notifyAll
     * cuts short the 50 ms idle wait.
     */
    public class ReceiveThread extends Thread {
        boolean stopped = false;
        Object lock = new Object();

        private ReceiveThread() {
        }

        public void requestStop() {
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            // Clears data left in the dispatcher before the first chunk of this connection is
            // appended.
            dispatcher.clear();
            long receiveTime = SystemClock.elapsedRealtime();
            long sendHeartbeatTime = SystemClock.elapsedRealtime();
            int total = 0;
            while (!stopped) {
                if (status != ConnectionStatus.CONNECTED) {
                    break;
                }
                byte[] bytes = socketTcp.receive();
                if (bytes != null && bytes.length > 0) {
                    receiveTime = SystemClock.elapsedRealtime();
                    // Any incoming data restarts both timers, so heartbeats go out only after
                    // silence.
                    sendHeartbeatTime = SystemClock.elapsedRealtime();
                    dispatcher.append(bytes);
                    total += bytes.length;
                    LogUtility_qcom.myLogDebug(TAG, "ReceiveRunnable socketTcp.receive size=" + total);
                } else {
                    if (checkConnectState != null) {
                        long currTime = SystemClock.elapsedRealtime();
                        // With no inventory running, more than 20000 ms without data closes the
                        // socket and ends the thread here.
                        if (!checkConnectState.isInventorying() && (currTime - receiveTime) > 20000) {//20秒没有数据返回，无任务情况下，主动断开连接
                            LogUtility_qcom.myLogDebug(TAG, "ReceiveRunnable 20秒没有数据返回断开连接.");
                            socketTcp.close();
                            return;
                        }
                        // After 5000 ms of silence, a heartbeat goes out at most once per 3000 ms.
                        // For example, data last seen at 0 gives heartbeats just after 5000, 8000
                        // and 11000 ms. During inventory, a single zero byte is written instead of
                        // the listener's heartbeat data.
                        if ((currTime - receiveTime) > (5 * 1000) && (currTime - sendHeartbeatTime) > 3000) {//5秒内没有数据返回，发送心跳包
                            sendHeartbeatTime = SystemClock.elapsedRealtime();
                            if (checkConnectState.isInventorying()) {
                                socketTcp.write(new byte[]{0});
                            } else {
                                socketTcp.write(checkConnectState.heartBeatData());
                            }
                        }
                    }
                    try {
                        synchronized (lock) {
                            // Waits up to 50 ms between empty polls, and requestStop wakes it
                            // early.
                            lock.wait(50);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            LogUtility_qcom.myLogDebug(TAG, "-----------------ReceiveRunnable  end------------------");
        }
    }


    public void setCheckConnectState(CheckConnectState checkConnectState) {
        this.checkConnectState = checkConnectState;
    }

    public boolean connect(String ip, int port) {

        boolean isSuccess = socketTcp.connect(ip, port);
        if (isSuccess) {
            startReceiveThread();
        }
        return isSuccess;
    }

    public boolean sendBytes(byte[] sendWord) {
        return socketTcp.send(sendWord);
    }

    public ReaderTask.Response sendAndReceive(final byte[] sendWord) {
        // Uses a 2000 ms default timeout.
        return sendAndReceive(sendWord, 2000);
    }

    public ReaderTask.Response sendAndReceive(final byte[] sendWord, int timeout) {
        LogUtility_qcom.myLogDebug(TAG, "sendAndreceive()");
        // Only DISCONNECTED is rejected here; any other state still attempts the send.
        if (status == ConnectionStatus.DISCONNECTED) {
            return null;
        }

        boolean issend = sendBytes(sendWord);
        if (issend) {
            // sendWord must have at least five bytes. The reply is matched by the byte at index 4
            // plus one, so a sent 0x82 waits for 0x83.
            int cmd = ((sendWord[4] & 0xFF) + 1);
            ReaderTask.Response response = dispatcher.waitForResponse(cmd, timeout);
            if (response == null) {
                SystemClock.sleep(10);
            } else {
                return response;
            }
        }
        return null;
    }

    public void reset() {
        dispatcher.clear();
    }

    public void setStatus(ConnectionStatus status) {
        // Repeated states are ignored, so the listener hears only real changes.
        if (status != this.status) {
            LogUtility_qcom.myLogDebug(TAG, "更新连接状态，status=" + status);
            this.status = status;
            // Stopping the thread here means a dropped socket ends the receiver even when close()
            // is never called.
            if (status == ConnectionStatus.DISCONNECTED) {
                stopReceiveThread();
            }
            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }
}

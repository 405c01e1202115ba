/*
 * Holds one process-wide serial port behind a singleton. openSerialPort creates a SerialPort only
 * if none is held, readData and sendBytes use it while it is set, and closeSerialPort releases it
 * and clears the field so a later open can create a new one. Every public method locks the same
 * instance, so opens, reads, writes and closes from different threads run one at a time.
 */
package com.rscja.team.qcom.serialportapi;

import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class SerialPortManager {

    private static final String TAG = "CwLog_SerialportAPI";

    private static SerialPortManager INSTANCE = new SerialPortManager();

    private SerialPort port = null;

    private byte[] buffer = new byte[1024];

    private SerialPortManager() {

    }

    public static SerialPortManager getInstance() {
        return INSTANCE;
    }

    /**
     * If a port is already held, returns true without reopening, even when path or baudRate
     * differ. An empty path or a baudRate of -1 is rejected before any open attempt, and a failed
     * constructor leaves port null.
     */
    public synchronized boolean openSerialPort(String path, int baudRate) {
        Log.d(TAG, "openSerialPort path=" + path + " baudrate=" + baudRate);
        if (port == null) {
            if (path.length() == 0 || baudRate == -1) {
                return false;
            }

            try {
                SerialPort openedPort = new SerialPort(new File(path), baudRate, 0);
                port = openedPort;
            } catch (Exception e) {
                Log.e(TAG, "open ex=" + e.toString());
                return false;
            }
        } else {
            Log.e(TAG, "串口已经打开!");
        }
        Log.d(TAG, "retrun true =" + port);
        return true;
    }

    public boolean isOpen() {
        synchronized (this) {
            return port != null;
        }
    }


    /**
     * 读取串口数据
     *
     * @return 串口未打开或没有读到数据时返回null
     */
    public synchronized byte[] readData() {
        if ((port != null) && isOpen()) {
            // The shared 1024-byte buffer is zeroed before each read, and only the first len bytes
            // are copied into a new array. A read of 0 or fewer bytes gives null.
            Arrays.fill(buffer, (byte) 0);
            int len = port.readBuffData(buffer);
            if (len > 0) {
                //使用copyOfRange方法，将数组中的有效部分返回，当前得到的就是串口接收数据的有效部分
                byte[] bytes = Arrays.copyOfRange(buffer, 0, len);
                return bytes;
            }
        }

        return null;
    }

    public synchronized void closeSerialPort() {
        Log.d(TAG, "closeSerialPort =" + port);
        if (port != null) {
            port.close();
            port = null;
        }
    }

    public synchronized boolean sendBytes(byte[] sendWord) {
        try {

            if (!isOpen()) {
                return false;
            }
            port.SendData(sendWord, sendWord.length);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendBytes ex=" + e.toString());
            return false;
        }
    }


}

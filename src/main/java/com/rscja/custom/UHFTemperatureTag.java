/*
 * Runs BLE UHF inventory for temperature-sensing tags and turns each reported tag into a
 * TemperatureData with a computed temperature. inventoryTemperature checks the connection, probes
 * the BLE and mainboard versions, packs the power into powerBytes, sets temperatureInventory and
 * starts inventory with innerCallback installed. The Ble51Inventory and Ble52Inventory readers,
 * installed by the constructor, read temperatureInventory and powerBytes to choose between the
 * temperature start command and the plain one. For that reason both values must be set before
 * startInventoryTag runs. TemperatureCallback decodes calibration values from the TID and a sensor
 * code from user memory, then passes the result to the listener given to setCallback.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.ble.UHFBleN51Reader;
import com.rscja.team.qcom.ble.UHFBleN52Reader;
import com.rscja.team.qcom.deviceapi.UHFBleDevice;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Locale;

/**
 * Singleton with a private constructor, so getInstance is the only way to obtain it.
 */
public class UHFTemperatureTag extends UHFBleDevice {


    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile UHFTemperatureTag instance = null;

    private String logTag = "UHFTemperatureTag";


    /**
     * Written by inventoryTemperature and read by the inner readers when they build the
     * temperature start command.
     */
    private byte[] powerBytes = new byte[2];
    private InventoryTemperatureTagCallback callback = null;
    private TemperatureCallback innerCallback = new TemperatureCallback();
    /**
     * The inner readers send the temperature start command only while this is true.
     */
    private boolean temperatureInventory = false;

    private UHFTemperatureTag() {
        // Replaces the parent's N52 and N51 reader objects with subclasses that can send the
        // temperature command; after construction uhfBle refers to the N51 one.
        this.rfidWithUHFBLEN52_qcom = new Ble52Inventory();
        this.uhfBle = this.rfidWithUHFBLEN51_qcom = new Ble51Inventory();

    }


    @Override
    public synchronized boolean stopInventory() {
        // Cleared first so a later plain startInventoryTag on the inner readers sends the ordinary
        // start command.
        temperatureInventory = false;
        return super.stopInventory();
    }

    public static UHFTemperatureTag getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two instances.
        if (instance == null) {
            synchronized (UHFTemperatureTag.class) {
                if (instance == null) {
                    instance = new UHFTemperatureTag();
                }
            }
        }
        return instance;
    }

    /**
     * @param power 功率
     * @return 是否开始盘点
     */
    public synchronized boolean inventoryTemperature(int power) {
        LogUtility_qcom.myLogDebug(logTag, "inventoryTemperatureTag! power=" + power);
        // Only CONNECTED proceeds; any other status returns false before any command is sent.
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            return false;
        }

        if (isInventorying()) {
            LogUtility_qcom.myLogErr(logTag, "正在盘点中!");
            return false;
        }

        // Up to three adapterBle tries, and after the first success up to three
        // getMainboardVersion tries. If those all fail, the method returns false without further
        // BLE tries. The connection is rechecked before each try, so a drop during retries ends
        // the method at once.
        for (int bleRetry = 0; bleRetry < 3; bleRetry++) {
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                return false;
            }
            if (adapterBle()) {
                for (int boardRetry = 0; boardRetry < 3; boardRetry++) {
                    if (connectionStatus != ConnectionStatus.CONNECTED) {
                        return false;
                    }
                    if (getMainboardVersion()) {
                        // Power is sent as scaledPower = power * 100 in two big-endian bytes. For example,
                        // power 30 gives 3000 = 0x0BB8, so the bytes are {0x0B, 0xB8}; only the
                        // low 16 bits of scaledPower are kept.
                        int scaledPower = power * 100;
                        powerBytes[0] = (byte) ((scaledPower >> 8) & 0xFF);
                        powerBytes[1] = (byte) (scaledPower & 0xFF);

                        // Set before startInventoryTag because the inner readers read it to pick
                        // the temperature command.
                        temperatureInventory = true;

                        // Routes each tag to TemperatureCallback, which builds TemperatureData for
                        // the listener.
                        uhfBle.setInventoryCallback(innerCallback);

                        return uhfBle.startInventoryTag();
                    }
                }
                LogUtility_qcom.myLogErr(logTag, "获取主板版本失败!");
                return false;
            }
        }

        LogUtility_qcom.myLogErr(logTag, "获取蓝牙版本失败!");
        return false;

    }


    public synchronized void setCallback(InventoryTemperatureTagCallback callback) {
        this.callback = callback;
    }

    /**
     * Converts each UHFTAGInfo into TemperatureData and forwards it to the listener set by
     * setCallback.
     */
    public class TemperatureCallback implements IUHFInventoryCallback {

        @Override
        public void callback(UHFTAGInfo uhftagInfo) {
            // With no listener, tags are ignored and nothing is decoded.
            if (callback == null)
                return;
            // Any exception thrown while decoding or by the listener is swallowed by the empty
            // catch, so that tag yields no further callback.
            try {
                TemperatureData data = new TemperatureData();
                data.setKind(1);
                data.setEpc(uhftagInfo.getEPC());
                data.setRssi(uhftagInfo.getRssi());

                // A 28-char hex string is split into a 16-char TID (8 bytes) and three 4-char user
                // words. Any other length still reaches the listener, but with tid and the user
                // words unset and temperature left at 0.
                String tidUserWord = uhftagInfo.getTid() + uhftagInfo.getUser();
                if (tidUserWord.length() == 28) {
                    data.setTid(tidUserWord.substring(0, 16));
                    data.setUserWordA(tidUserWord.substring(16, 20));
                    data.setUserWordB(tidUserWord.substring(20, 24));
                    data.setUserWordC(tidUserWord.substring(24, 28));
                    //计算温度
                    byte[] bytes = StringUtility.hexString2Bytes(data.getTid());
                    // TID bytes 2 to 7 are packed big-endian into one 48-bit value; masking with
                    // 0xFF stops negative Java bytes from sign-extending.
                    long tid1 = (long) (bytes[2] & 0xFF) << 40;
                    long tid2 = (long) (bytes[3] & 0xFF) << 32;
                    long tid3 = (long) (bytes[4] & 0xFF) << 24;
                    long tid4 = (long) (bytes[5] & 0xFF) << 16;
                    long tid5 = (long) (bytes[6] & 0xFF) << 8;
                    long tid6 = (bytes[7] & 0xFF);
                    long tidBits = tid1 | tid2 | tid3 | tid4 | tid5 | tid6;

                    //从TID中取出校准值
                    int code1 = (int) ((tidBits >> 36) & 0xFFF);
                    // Bit fields of the 48-bit value: code1 is bits 36–47, temp1 is bits 25–35, code2 is bits
                    // 13–24 and temp2 is bits 2–12.
                    int temp1 = (int) ((tidBits >> 25) & 0x7FF);
                    int temp2 = (int) ((tidBits >> 2) & 0x7FF);

                    bytes = StringUtility.hexString2Bytes(data.getUserWordC());
                    // User word C is read as an unsigned 16-bit big-endian sensor code.
                    int sensorCode = ((bytes[0] & 0x00FF) << 8) | (bytes[1] & 0x00FF);

                    int code2 = (int) ((tidBits >> 13) & 0xFFF);
                    int codeSpan = code2 - code1;
                    // Guards the division below; a tag with codeSpan equal to 0 is dropped with no
                    // callback.
                    if (codeSpan == 0)
                        return;
                    // Linear interpolation between the calibration points (code1, temp1) and
                    // (code2, temp2), then minus 800 and divided by 10. Example: code1 1000, code2
                    // 2000, temp1 1050, temp2 1300 and sensorCode 1500 give slope 0.25; 1050 + 125
                    // = 1175, minus 800 is 375, giving 37.5.
                    float temperature = ((temp1 + (((temp2 - temp1) / (float) codeSpan) * (sensorCode - code1)) - 800) / 10f);

                    // Rounded to two decimals through text; Locale.US keeps '.' as the decimal
                    // point so Float.valueOf can parse it.
                    data.setTemperature(Float.valueOf(String.format(Locale.US, "%.2f", temperature)));
                }

                callback.callback(data);
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Plain holder filled by TemperatureCallback, which always sets kind to 1; tid, the user words
     * and temperature are set only for a 28-char TID plus user string.
     */
    public static class TemperatureData {
        private String tid;
        private String userWordA;
        private String userWordB;
        private String userWordC;
        private float temperature;
        private String epc;
        private int kind;
        private String rssi;

        public void setTid(String tid) {
            this.tid = tid;
        }

        public void setUserWordB(String userWordB) {
            this.userWordB = userWordB;
        }

        public void setUserWordC(String userWordC) {
            this.userWordC = userWordC;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }

        public void setTemperature(float temperature) {
            this.temperature = temperature;
        }

        public void setEpc(String epc) {
            this.epc = epc;
        }

        public void setUserWordA(String userWordA) {
            this.userWordA = userWordA;
        }


        public String getEpc() {
            return epc;
        }

        public String getUserWordA() {
            return userWordA;
        }

        public String getUserWordC() {
            return userWordC;
        }

        public float getTemperature() {
            return temperature;
        }

        public int getKind() {
            return kind;
        }

        public String getTid() {
            return tid;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public String getRssi() {
            return rssi;
        }

        public String getUserWordB() {
            return userWordB;
        }
    }


    /**
     * Receives one TemperatureData for each tag TemperatureCallback handles while a listener is
     * set.
     */
    public interface InventoryTemperatureTagCallback {
        void callback(TemperatureData temperatureData);
    }

    /**
     * Also used for plain inventory; temperatureInventory decides which start command is sent.
     */
    public class Ble51Inventory extends UHFBleN51Reader {
        @Override
        public boolean startInventoryTag() {
            // An inventory already running counts as success and sends nothing.
            if (isInventorying()) return true;
            LogUtility_qcom.myLogDebug(logTag, "temp51 startInventoryTag being");
            // Cleared so the new inventory starts with no pending data.
            pendingBuffer = null;

            byte[] cmd;
            if (temperatureInventory) {
                cmd = protocolParse.getStartInventoryTempTagSendData(powerBytes);
            } else {
                cmd = protocolParse.getStartInventoryTagSendData();
            }
            // At most two sends, 200 ms apart; after a successful send, a 100 ms pause comes
            // before the reading thread starts.
            int tryCount = 2;
            boolean result = false;
            try {
                for (int i = 0; i < tryCount; i++) {
                    if (connection.send(cmd)) {
                        result = true;
                        break;
                    }
                    if (i == (tryCount - 1)) {
                        result = false;
                        inventoryRunning = result;
                        LogUtility_qcom.myLogDebug(logTag, "startInventoryTag fail");
                        return result;
                    }
                    Thread.sleep(200);
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted before a send went through: no start command was sent.
                if (!result) return false;
            }
            // Reached after a successful send, including when the pause after it was interrupted.
            result = true;
            inventoryRunning = result;
            startInventoryThread();
            return result;
        }

    }


    public class Ble52Inventory extends UHFBleN52Reader {
        @Override
        public boolean startInventoryTag() {
            if (isInventorying()) return true;
            // Counters are reset so the new inventory counts from zero.
            tagCount = 0;
            this.packetCount = 0;
            LogUtility_qcom.myLogDebug(logTag, "temp52 startInventoryTag being");
            byte[] cmd;
            if (temperatureInventory) {
                // Uses the outer device's uhfProtocolParse, not a parser field of this reader.
                cmd = UHFTemperatureTag.this.uhfProtocolParse.getStartInventoryTempTagSendData(powerBytes);
            } else {
                cmd = UHFTemperatureTag.this.uhfProtocolParse.getStartInventoryTagSendData();
            }
            int tryCount = 2;
            boolean result = false;
            try {
                for (int i = 0; i < tryCount; i++) {
                    if (connection.send(cmd)) {
                        result = true;
                        break;
                    }
                    if (i == (tryCount - 1)) {
                        result = false;
                        inventoryRunning = result;
                        LogUtility_qcom.myLogDebug(logTag, "startInventoryTag fail");
                        return result;
                    }
                    Thread.sleep(200);
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interrupted before a send went through: no start command was sent.
                if (!result) return false;
            }
            result = true;
            inventoryRunning = result;
            startInventoryThread();
            return result;

        }
    }
}

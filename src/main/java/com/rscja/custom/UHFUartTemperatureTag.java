/*
 * Runs UART UHF inventory for temperature-sensing tags and hands each reported tag to a listener
 * as UartTemperatureData. inventoryTemperature refuses when disconnected or already inventorying,
 * installs UartInventoryCallback on the parent and starts the temperature inventory through
 * UHFInventoryTempTag. UartInventoryCallback splits the TID and user memory, decodes calibration
 * values and a sensor code, and computes the temperature with the same interpolation as the BLE
 * class.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.deviceapi.UHFUartDevice;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Locale;

public class UHFUartTemperatureTag extends UHFUartDevice{

    /**
     * volatile so the double-checked locking in getInstance never exposes a partly built object.
     */
    private static volatile UHFUartTemperatureTag instance = null;

    private String logTag = "UHFUartTemperatureTag";


    private InventoryTemperatureTagCallback callback = null;
    private UartInventoryCallback innerCallback = new UartInventoryCallback();

    /**
     * Public, so instances other than the one from getInstance can be created.
     */
    public UHFUartTemperatureTag() throws ConfigurationException {

    }

    @Override
    public synchronized boolean stopInventory() {
        return super.stopInventory();
    }

    /**
     * If the constructor throws ConfigurationException, this returns null and instance stays null,
     * so the next call tries again.
     */
    public static UHFUartTemperatureTag getInstance() {
        if (instance == null) {
            synchronized (UHFUartTemperatureTag.class) {
                if (instance == null) {
                    try {
                        instance = new UHFUartTemperatureTag();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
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
        // Only DISCONNECTED is refused here; any other status goes on.
        if (getConnectStatus() == ConnectionStatus.DISCONNECTED) {
            return false;
        }

        if (isInventorying()) {
            LogUtility_qcom.myLogErr(logTag, "正在盘点中!");
            return false;
        }

        // Installed before the start so the first tags already reach UartInventoryCallback.
        super.setInventoryCallback(this.innerCallback);

        return UHFInventoryTempTag(power);
    }


    public synchronized void setCallback(InventoryTemperatureTagCallback callback) {
        this.callback = callback;
    }

    /**
     * Converts each UHFTAGInfo into UartTemperatureData for the listener set by setCallback.
     */
    public class UartInventoryCallback implements IUHFInventoryCallback {

        @Override
        public void callback(UHFTAGInfo uhftagInfo) {
            // Read once, so a callback cleared meanwhile is not read again as null below.
            InventoryTemperatureTagCallback callback = UHFUartTemperatureTag.this.callback;
            if (callback == null)
                return;
            UartTemperatureData data = new UartTemperatureData();
            data.setKind(1);
            data.setEpc(uhftagInfo.getEPC());
            data.setRssi(uhftagInfo.getRssi());

            // A 28-char hex string splits into a 16-char TID and three 4-char user words. Any
            // other length still reaches the listener, with only kind, epc and rssi set.
            String tidUserWord = uhftagInfo.getTid() + uhftagInfo.getUser();
            if (tidUserWord.length() == 28) {
                data.setTid(tidUserWord.substring(0, 16));
                data.setUserWordA(tidUserWord.substring(16, 20));
                data.setUserWordB(tidUserWord.substring(20, 24));
                data.setUserWordC(tidUserWord.substring(24, 28));

                //计算温度
                byte[] bytes = StringUtility.hexString2Bytes(data.getTid());
                // TID bytes 2 to 7 form one 48-bit value. code1, temp1, code2 and temp2 below are its bits 36–47,
                // 25–35, 13–24 and 2–12.
                long tid1 = (long) (bytes[2] & 0xFF) << 40;
                long tid2 = (long) (bytes[3] & 0xFF) << 32;
                long tid3 = (long) (bytes[4] & 0xFF) << 24;
                long tid4 = (long) (bytes[5] & 0xFF) << 16;
                long tid5 = (long) (bytes[6] & 0xFF) << 8;
                long tid6 = (bytes[7] & 0xFF);
                long tidBits = tid1 | tid2 | tid3 | tid4 | tid5 | tid6;

                //从TID中取出校准值
                int code1 = (int) ((tidBits >> 36) & 0xFFF);
                int temp1 = (int) ((tidBits >> 25) & 0x7FF);
                int temp2 = (int) ((tidBits >> 2) & 0x7FF);

                bytes = StringUtility.hexString2Bytes(data.getUserWordC());
                // User word C is read as an unsigned 16-bit big-endian sensor code.
                int sensorCode = ((bytes[0] & 0x00FF) << 8) | (bytes[1] & 0x00FF);

                int code2 = (int) ((tidBits >> 13) & 0xFFF);
                int codeSpan = code2 - code1;
                // Equal calibration codes would divide by zero, so such a tag gets no callback.
                if (codeSpan == 0)
                    return;
                // Example: code1 1000, code2 2000, temp1 1050, temp2 1300 and sensorCode 1500 give
                // 1050 + 0.25 × 500 = 1175, and (1175 − 800) / 10 = 37.5.
                float temperature = ((temp1 + (((temp2 - temp1) / (float) codeSpan) * (sensorCode - code1)) - 800) / 10f);

                // Locale.US keeps '.' as the decimal point so Float.valueOf can parse the
                // two-decimal text.
                data.setTemperature(Float.valueOf(String.format(Locale.US, "%.2f", temperature)));
            }


            // With no try/catch here, an exception from decoding or from the listener propagates
            // to whatever invoked this callback.
            callback.callback(data);

        }
    }


    /**
     * Plain holder filled by UartInventoryCallback, which always sets kind to 1.
     */
    public static class UartTemperatureData {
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
     * Receives one UartTemperatureData for each tag UartInventoryCallback handles while a listener
     * is set.
     */
    public interface InventoryTemperatureTagCallback {
        void callback(UartTemperatureData temperatureData);
    }

}

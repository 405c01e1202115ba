package com.rscja.custom;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.mtk.deviceapi.RFIDWithUHFMtk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UHFTemperatureSensors extends RFIDWithUHFMtk {

    public UHFTemperatureSensors() throws ConfigurationException {
        super();
    }

    private static UHFTemperatureSensors instance = null;

    public UHFTemperatureSensors.TemperatureTag inventorySingleTemperatureTag() {
        UHFTAGInfo uhftagInfo = super.inventorySingleTag();
        UHFTemperatureSensors.TemperatureTag tag = parseTemperatureTag(uhftagInfo);
        return tag;
    }

    public boolean enableEpcUserMode() {
        int ret = getDeviceAPI().UHFSetEPCUserMode('\u000e', 0, 0, 0);
        if (ret == 0) {
            this.TidLength = 5;
            return true;
        }
        androidx.media3.common.audio.d.logError(ret, "setEPCUSERMode() err :", "DeviceAPI");
        return false;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        throw new UnsupportedOperationException("Please use inventorySingleTemperatureTag()!");
    }

    @Override
    public boolean setEPCAndTIDMode() {
        this.TidLength = 6;
        boolean ret = super.setEPCAndTIDMode();
        if (ret) {
            this.TidLength = 6;
        }

        return ret;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int wordAddr, int wordCnt) {
        boolean ret = super.setEPCAndTIDUserMode(wordAddr, wordCnt);
        if (ret) {
            this.TidLength = 6;
        }

        return ret;
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
        throw new UnsupportedOperationException("Please use setInventoryCallback(com.rscja.custom.UHFTemperatureSensors.IUHFInventoryTemperatureTagCallback inventoryCallback)");
    }

    @Override
    public boolean startInventoryTag() {
        super.setInventoryCallback(new IUHFInventoryCallback() {

            @Override
            public void callback(UHFTAGInfo tag) {
                if (UHFTemperatureSensors.this.callback != null) {
                    UHFTemperatureSensors.TemperatureTag temperatureTag = UHFTemperatureSensors.this.parseTemperatureTag(tag);
                    if (temperatureTag != null) {
                        UHFTemperatureSensors.this.callback.callback(temperatureTag);
                    }
                }
            }
        });
        return super.startInventoryTag();
    }

    @Override
    public synchronized boolean stopInventory() {
        return super.stopInventory();
    }

    public synchronized static UHFTemperatureSensors getInstance() throws ConfigurationException {
        if (instance == null) {
            synchronized (UHFTemperatureSensors.class) {
                if (instance == null) {
                    instance = new UHFTemperatureSensors();
                }
            }
        }
        return instance;
    }

    private UHFTemperatureSensors.IUHFInventoryTemperatureTagCallback callback;

    public void setCallback(UHFTemperatureSensors.IUHFInventoryTemperatureTagCallback callback) {
        this.callback = callback;
    }

    private synchronized UHFTemperatureSensors.TemperatureTag parseTemperatureTag(UHFTAGInfo uhftagInfo) {
        if (uhftagInfo == null) {
            return null;
        }
        TemperatureTag tag = new TemperatureTag();
        if (uhftagInfo.getTid() == null || uhftagInfo.getTid().length() != 20) {
            tag.setTagInfo(uhftagInfo);
            return tag;
        }
        tag.setTagInfo(uhftagInfo);

        String tid = uhftagInfo.getTid();

        String sAmbientTemperature = tid.substring(6, 8) + tid.substring(4, 6);
        float ambientDegrees = (float) (Integer.parseInt(sAmbientTemperature, 16)) / 100;
        float ambientTemperature = Float.valueOf(String.format(Locale.US, "%.2f", ambientDegrees));
        tag.setAmbientTemperature(ambientTemperature);


        String sContactResistance = tid.substring(10, 12) + tid.substring(8, 10);
        int resistance = Integer.parseInt(sContactResistance, 16);
        float temperatureByContactResistance = resistanceToTemperature(resistance);
        tag.setContactTemperature(temperatureByContactResistance);

        String sPressure = tid.substring(14, 16) + tid.substring(12, 14);
        int pressure = Integer.parseInt(sPressure, 16);
        tag.setPressure(pressure);
        uhftagInfo.setTidBytes(null);
        uhftagInfo.setTid(null);

        Log.d("DeviceAPI", "hexAmbientTemperature=" + sAmbientTemperature + " ambientTemperature=" + tag.getAmbientTemperature()
                + "  hexContactResistance=" + sContactResistance + "  temperatureByContactResistance=" + tag.getContactTemperature()
                + "  hexPressure=" + sPressure + "  pressure=" + tag.getPressure());
        return tag;
    }

    private float resistanceToTemperature(int resistance) {
        // 已知参数
        double B = 3428.0;  // B 值，单位为 K
        double R0 = 10000.0;  // 基准温度（298.15 K）时的电阻，单位为 欧姆
        double Rt = resistance;  // 测得的电阻

        // R0 * exp(-B / 298.15)
        double rInf = Math.exp(-11.497568338084857) * R0;

        // 计算自然对数
        double lnRt_R0 = Math.log(Rt / rInf);

        // 计算温度
        double T = (B / lnRt_R0) - 273.15f;  // 转换为摄氏度

        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        String formattedT = df.format(T);

        return Float.valueOf(formattedT);
    }

    public interface IUHFInventoryTemperatureTagCallback {
        void callback(UHFTemperatureSensors.TemperatureTag tag);
    }

    public static class TemperatureTag {
        /**
         * 温度
         */
        private float ambientTemperature;
        /**
         * 接触温度，单位：℃
         */
        private float contactTemperature;
        /**
         * 压力
         */
        private int pressure;
        private UHFTAGInfo tagInfo;

        /**
         * 获取温度
         *
         * @return
         */
        public float getAmbientTemperature() {
            return ambientTemperature;
        }

        /**
         * 设置温度
         *
         * @param ambientTemperature
         */
        public void setAmbientTemperature(float ambientTemperature) {
            this.ambientTemperature = ambientTemperature;
        }

        /**
         * 获取压力
         *
         * @return
         */
        public int getPressure() {
            return pressure;
        }

        /**
         * 设置压力
         *
         * @param pressure
         */
        public void setPressure(int pressure) {
            this.pressure = pressure;
        }

        /**
         * 获取接触温度，单位：℃
         *
         * @return
         */
        public float getContactTemperature() {
            return contactTemperature;
        }

        /**
         * 设置接触温度，单位：℃
         *
         * @param contactTemperature
         */
        public void setContactTemperature(float contactTemperature) {
            this.contactTemperature = contactTemperature;
        }

        /**
         * 获取原始标签信息
         *
         * @return
         */
        public UHFTAGInfo getTagInfo() {
            return tagInfo;
        }

        /**
         * 设置原始标签信息
         *
         * @param tagInfo
         */
        public void setTagInfo(UHFTAGInfo tagInfo) {
            this.tagInfo = tagInfo;
        }
    }
}

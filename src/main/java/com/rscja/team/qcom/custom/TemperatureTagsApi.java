/*
 * Drives temperature-sensing tags through the reader: single commands initialise the tag's
 * register file, read one or several temperatures, read voltage, check state flags, and start or
 * stop on-tag logging. Each command takes the same optional select mask (bank, word pointer, bit
 * count, hex data). A positive bit count requires mask data; otherwise the mask becomes bit count
 * 0 with data "00". During inventory, setInventoryCallback wraps the caller's callback in a
 * base-reader callback that decodes a temperature and a value from the first four User bytes.
 */
package com.rscja.team.qcom.custom;

import com.rscja.custom.UHFTemperatureTagsAPI;
import com.rscja.custom.interfaces.IUHFTemperatureTagsAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.deviceapi.UHFUartInventoryReader;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UHF温度标签相关接口实现类实例
 * <P/>
 * 调用实例:
 * TemperatureTagsApi.getInstance()
 */

public class TemperatureTagsApi extends UHFUartInventoryReader implements IUHFTemperatureTagsAPI {
    private TemperatureTagsApi() throws ConfigurationException {
        super();
    }

    private static TemperatureTagsApi instance;

    /**
     * 获取实例
     *
     * @return
     */
    public static synchronized TemperatureTagsApi getInstance() {
        // Lazy double-checked singleton; a ConfigurationException is printed, null is returned and
        // the next call retries.
        if (instance == null) {
            synchronized (TemperatureTagsApi.class) {
                if (instance == null) {
                    try {
                        instance = new TemperatureTagsApi();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 初始化文件
     *
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word(一个字为16位)
     * @param bitCnt     写入的位数长度，0 表示不执行写操作
     * @param writedData 需要写入的数据
     * @return success: true, fail: false
     */
    @Override
    public boolean initRegFile(int memBank, int wordPtr, int bitCnt, String writedData) {
        // With a mask, writedData must cover ceil(bitCnt/8) bytes. For example, 12 bits need 2
        // bytes. The value from d.replaceAndScaleLength is checked against that count.
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return false;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }


        char cmem_bank = (char) memBank;
        int cword_ptr = wordPtr;
        int cmask_bit_cnt = bitCnt;
        // With no mask this is the bytes of "00", so the device always receives a non-null mask
        // array.
        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);


        // True only when the device call returns 0.
        return getDeviceAPI().UHFInitRegFile(cmem_bank, cword_ptr, cmask_bit_cnt, cmask_data) == 0;
    }

    /**
     * 读取单个温度
     *
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word(一个字为16位)
     * @param bitCnt     写入的位数长度，0 表示不执行写操作
     * @param writedData 需要写入的数据
     * @param temps      读取到的温度
     * @return success: true, fail: false
     */
    @Override
    public boolean readTagTemp(int memBank, int wordPtr, int bitCnt, String writedData, float[] temps) {
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return false;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }
        // A null or empty temps is replaced by a local 10-element array; readings then land only
        // there, and the caller learns just success or failure.
        if (temps == null) {
            temps = new float[10];
        } else if (temps.length == 0) {
            temps = new float[10];
        }
        return getDeviceAPI().UHFReadTagTemp((char) memBank, wordPtr, bitCnt, StringUtility.hexStringToBytes(writedData), temps) == 0;
    }

    /**
     * 读取多次温度
     *
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word(一个字为16位)
     * @param bitCnt     写入的位数长度，0 表示不执行写操作
     * @param writedData 需要写入的数据
     * @param sampleRate 读取温度过程中需要设定的采样率
     * @param sampleTime 读取温度过程中取样的次数
     * @return 返回相关数据
     */
    @Override
    public UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int memBank, int wordPtr, int bitCnt, String writedData, int sampleRate, int sampleTime) {
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return null;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return null;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }

        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);


        // Single-element arrays receive the count and type from the device, and readings land in a
        // 50-slot array that is trimmed to cnt[0]; e.g. cnt 3 keeps result[0..2]. Arrays.copyOf
        // pads with zeros if cnt[0] exceeds 50.
        int[] cnt = new int[1];
        int[] type = new int[1];
        float[] result = new float[50];
        int status = getDeviceAPI().UHFReadMultiTemp(memBank, wordPtr, bitCnt, cmask_data, sampleRate, sampleTime, type, cnt, result);
        // Any non-zero status returns null rather than partial readings.
        if (status == 0) {
            float[] temps = Arrays.copyOf(result, cnt[0]);
            UHFTemperatureTagsAPI.MultipleTemperatureInfo temperatureResult = new UHFTemperatureTagsAPI.MultipleTemperatureInfo();
            temperatureResult.setCount(cnt[0]);
            temperatureResult.setType(type[0]);
            temperatureResult.setTemperatures(temps);
            return temperatureResult;
        }
        return null;
    }

    /**
     * 读取标签电压
     *
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word(一个字为16位)
     * @param bitCnt     写入的位数长度，0 表示不执行写操作
     * @param writedData 需要写入的数据
     * @param voltage    读取标签的电压，浮点类型
     * @return success: true, fail: false
     */
    @Override
    public boolean readTagVoltage(int memBank, int wordPtr, int bitCnt, String writedData, float[] voltage) {
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return false;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }


        int cmem_bank = memBank;
        int cword_ptr = wordPtr;
        int cmask_bit_cnt = bitCnt;
        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);


        // voltage goes to the device call as given to receive the reading, and the result is true
        // only on status 0.
        return getDeviceAPI().UHFReadTagVoltage(cmem_bank, cword_ptr, cmask_bit_cnt, cmask_data, voltage) == 0;
    }

    @Override
    public boolean setEPCAndTemperatureMode() {
        // True only when the device accepts mode code 0x03 with zero parameters.
        return getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 0, 0, 0) == 0;
    }


    /**
     * 检查温度标签的状态
     *
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word(一个字为16位)
     * @param bitCnt     写入的位数长度，0 表示不执行写操作
     * @param writedData 需要写入的数据
     * @return 标签当前的状态
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState(int memBank, int wordPtr, int bitCnt, String writedData) {

        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return null;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return null;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }


        int cmem_bank = memBank;
        int cword_ptr = wordPtr;
        int cmask_bit_cnt = bitCnt;
        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);


        int stateBits = getDeviceAPI().UHFCheckOpMode(cmem_bank, cword_ptr, cmask_bit_cnt, cmask_data);
        // stateBits is a bit set, and 0 or negative means failure. The result is null rather than empty
        // when none of the four known bits is set.
        if (stateBits > 0) {
            ArrayList<UHFTemperatureTagsAPI.TagState> states = new ArrayList<>();
            // Bit 0x400 is not mapped; e.g. stateBits 0x1100 yields BATTERY_VOLTAGE_HIGH then
            // MEASURING_TEMPERATURE, in that order.
            if ((stateBits & 0x100) == 0x100) {
                states.add(UHFTemperatureTagsAPI.TagState.BATTERY_VOLTAGE_HIGH);//电池电压过高
            }
            if ((stateBits & 0x200) == 0x200) {
                states.add(UHFTemperatureTagsAPI.TagState.LIGHT_INTENSITY_HIGH);//光照强度过高
            }
            if ((stateBits & 0x800) == 0x800) {
                states.add(UHFTemperatureTagsAPI.TagState.TEMPERATURE_PROCESS_INTERRUPTED);//温度处理被中断
            }
            if ((stateBits & 0x1000) == 0x1000) {
                states.add(UHFTemperatureTagsAPI.TagState.MEASURING_TEMPERATURE);//正在测温
            }
            if (states.size() == 0) {
                return null;
            } else {
                return states;
            }
        }

        return null;

    }

    /**
     * 检查温度标签的状态
     *
     * @return 标签当前的状态
     */
    @Override
    public List<UHFTemperatureTagsAPI.TagState> checkTagState() {
        // Uses EPC bank 1 with no mask.
        return checkTagState(1, 0, 0, "00");
    }

    //--------------------------- call ---------------------------

    /**
     * 发卡回调
     *
     * @param callback
     */
    @Override
    public void setInventoryCallback(final UHFTemperatureTagsAPI.IUHFInventoryTempCallback callback) {
        // The caller's callback is kept in a field that the wrapper reads at each tag, so a later
        // call replaces it, and a null one silences reports.
        this.tempCallback = callback;

        super.setInventoryCallback(new IUHFInventoryCallback() {

            @Override
            public void callback(UHFTAGInfo uhftagInfo) {
                if (tempCallback != null && uhftagInfo != null) {
                    UHFTemperatureTagsAPI.TemperatureTagInfo uhfTagTemp = new UHFTemperatureTagsAPI.TemperatureTagInfo();
                    uhfTagTemp.setUhftagInfo(uhftagInfo);
                    // A tag whose User is missing, empty, or decodes to fewer than 4 bytes is
                    // still reported, with hasTemperature false.
                    if (uhftagInfo.getUser() == null || uhftagInfo.getUser().length() == 0) {
                        uhfTagTemp.setHasTemperature(false);
                        tempCallback.callback(uhfTagTemp);
                    } else {

                        byte[] userBytes = StringUtility.hexString2Bytes(uhftagInfo.getUser());
                        if (userBytes == null || userBytes.length < 4) {
                            uhfTagTemp.setHasTemperature(false);
                            tempCallback.callback(uhfTagTemp);
                            return;
                        }
                        // Temperature is 10 bits, byte 0 as the low 8 and the low 2 bits of byte 1
                        // on top; the user value is byte 2 plus the low 7 bits of byte 3. E.g.
                        // bytes 64 01 2C 81 give raw 0x164 (89.0 degrees) and user value 0x12C.
                        int rawTemp = (userBytes[0] & 0xFF) | ((userBytes[1] & 0x03) << 8);
                        uhfTagTemp.setHasTemperature(true);
                        uhfTagTemp.setTemperature(convert10BitFloat(rawTemp));
                        uhfTagTemp.setUserValue(userBytes[2] & 0xFF | ((userBytes[3] & 0x7F) << 8));
                        // User is cleared on the tag object after decoding, so the callback sees
                        // the decoded fields and a null User.
                        uhftagInfo.setUser(null);
                        tempCallback.callback(uhfTagTemp);
                    }
                }
            }
        });
    }

    /**
     * The top 8 of 10 bits are a signed integer part and the low 2 bits are quarter steps: raw
     * 0x0FA gives 62 + 0.5 = 62.5. For a negative integer part the quarters are subtracted and 1
     * added: raw 0x3FD gives -1 - 0.25 + 1 = -0.25.
     */
    private float convert10BitFloat(int rawTemp) {
        // 高8位为有符号的整数部分
        byte highByte = (byte) (rawTemp >> 2);

        // 低2位为小数部分，步长0.25
        float lowPart = (float) ((rawTemp & 0x03) * 0.25);

        float temp;
        if (highByte >= 0) {
            temp = highByte + lowPart;
        } else {
            temp = highByte - lowPart + 1.0F;
        }

        return temp;
    }


    private UHFTemperatureTagsAPI.IUHFInventoryTempCallback tempCallback;


    //----Helper----

    /**
     * 读取标签电压
     *
     * @param voltage 读取标签的电压，浮点类型
     */
    @Override
    public boolean readTagVoltage(float[] voltage) {
        // No mask, with bank 0 and pointer 0; the null data is replaced by "00" because the bit
        // count is 0.
        return readTagVoltage(0, 0, 0, null, voltage);
    }

    /**
     * 读取多次温度
     *
     * @param sampleRate 读取温度过程中需要设定的采样率
     * @param sampleTime 读取温度过程中取样的次数
     * @return 返回相关数据
     */
    @Override
    public UHFTemperatureTagsAPI.MultipleTemperatureInfo readMultipleTemperature(int sampleRate, int sampleTime) {
        // Same empty mask as the voltage overload: bank 0, pointer 0, bit count 0.
        return readMultipleTemperature(0, 0, 0, null, sampleRate, sampleTime);
    }

    @Override
    public boolean startLogging(float lowLimit, float highLimit, int samplingInterval, int numberOfSamples) {
        // Logging overloads select EPC bank 1 with no mask.
        return startLogging(1, 0, 0, "00", lowLimit, highLimit, samplingInterval, numberOfSamples);
    }

    @Override
    public boolean stopLogging(String password) {
        return stopLogging(1, 0, 0, "00", password);
    }

    @Override
    public boolean startLogging(int memBank, int wordPtr, int bitCnt, String writedData, float lowLimit, float highLimit, int samplingInterval, int numberOfSamples) {
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return false;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }


        int cmem_bank = memBank;
        int cword_ptr = wordPtr;
        int cmask_bit_cnt = bitCnt;
        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);

        // The limits and sampling settings go to the device unchanged, with no range check here;
        // the result is true only on status 0.
        return getDeviceAPI().UHFStartLogging(cmem_bank, cword_ptr, cmask_bit_cnt, cmask_data, lowLimit, highLimit, samplingInterval, numberOfSamples) == 0;
    }

    @Override
    public boolean stopLogging(int memBank, int wordPtr, int bitCnt, String writedData, String accessPassword) {
        // The password is validated as non-empty hex before the mask, so a bad password fails even
        // with a valid mask.
        if (StringUtility.isEmpty(accessPassword))
            return false;
        if (!StringUtility.isHexNumberRex(accessPassword))
            return false;
        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData))
                return false;
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            writedData = "00";
            bitCnt = 0;
        }


        int cmem_bank = memBank;
        int cword_ptr = wordPtr;
        int cmask_bit_cnt = bitCnt;
        byte[] cmask_data = StringUtility.hexStringToBytes(writedData);


        byte[] myPassArray = StringUtility.hexStringToBytes(accessPassword);
        // Reads four bytes, so a password that decodes to fewer is refused. The bytes are packed
        // little-endian: "12345678" gives 0x78563412.
        if (myPassArray == null || myPassArray.length < 4)
            return false;
        long myPass = (myPassArray[3] & 0xff) << 24 |
                (myPassArray[2] & 0xff) << 16 |
                (myPassArray[1] & 0xff) << 8 |
                myPassArray[0] & 0xff;

        return getDeviceAPI().UHFStopLogging(cmem_bank, cword_ptr, cmask_bit_cnt, cmask_data, myPass) == 0;
    }
}

package com.rscja.team.qcom.custom;

import com.rscja.custom.interfaces.IUHFUartFoxconn;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UHFUartReader;
import com.rscja.utility.StringUtility;

/**
 * 屏块数据写入UART相关接口实现类实例
 * <p/>
 * 使用方法：
 * <p/>
 * ScreenBlockUartApi api=ScreenBlockUartApi.getInstance();
 */
public class ScreenBlockUartApi extends UHFUartReader implements IUHFUartFoxconn {
    private ScreenBlockUartApi() throws ConfigurationException {
        super();
    }


    /**
     * 获取ScreenBlockUartApi实例
     *
     * @return
     */
    public static synchronized ScreenBlockUartApi getInstance() {
        // Returns null if construction throws ConfigurationException.
        if (instance == null) {
            synchronized (ScreenBlockUartApi.class) {
                if (instance == null) {
                    try {
                        instance = new ScreenBlockUartApi();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    private static ScreenBlockUartApi instance;

    /**
     * 写入屏块数据
     *
     * @param accessPwd 标签访问密码
     * @param startAddr 起始写入数据的地址
     * @param num       数据数量
     * @param data      写入的数据内容
     * @return
     */
    @Override
    public boolean writeScreenBlockData(String accessPwd, int startAddr, int num, String data) {
        // Defaults: EPC bank, no mask, so the write goes to whichever tag answers.
        return writeScreenBlockData(accessPwd, 1, 0, 0, "00", startAddr, num, data);
    }

    /**
     * 写入屏块数据
     *
     * @param accessPwd  标签访问密码
     * @param memBank    存储区的Bank值
     * @param wordPtr    写入的起始地址，单位：word
     * @param bitCnt     写入的位数长度
     * @param writedData 指定访问标签EPC号
     * @param startAddr  起始写入数据的地址
     * @param num        数据数量
     * @param data       写入的数据内容
     * @return
     */
    @Override
    public boolean writeScreenBlockData(String accessPwd, int memBank, int wordPtr, int bitCnt, String writedData, int startAddr, int num, String data) {
        // The password and the data must both be non-empty hex, or nothing is sent.
        if (StringUtility.isEmpty(accessPwd)) return false;
        if (!StringUtility.isHexNumberRex(accessPwd)) return false;
        if (StringUtility.isEmpty(data)) return false;
        if (!StringUtility.isHexNumberRex(data)) return false;

        if (bitCnt > 0) {
            if (StringUtility.isEmpty(writedData)) return false;
            // The mask must cover ceil(bitCnt/8) bytes. For example, 96 bits need 12.
            int dataLength = bitCnt / 8 + (bitCnt % 8 == 0 ? 0 : 1);
            String str = writedData;
            int length = androidx.media3.common.audio.d.replaceAndScaleLength(str, " ", "", 2);
            if (length < dataLength) {
                return false;
            }
        } else {
            // With no mask, one zero byte is sent and bitCnt is forced to 0.
            writedData = "00";
            bitCnt = 0;
        }

        /* 标签访问密码 */
        byte[] access_passwd = StringUtility.hexString2Bytes(accessPwd);
        /* 存储区的Bank值：
         * 0x00 RESERVED Bank
         * 0x01 EPC Bank
         * 0x02 TID Bank
         * 0x03 USER Bank
         * */
        byte mem_bank = (byte) memBank;
        /* 写入的起始地址，单位：word */
        int word_ptr = wordPtr;
        /* 写入的位数长度 */
        int cnt = bitCnt;
        /* 指定访问标签EPC号 */
        byte[] epc = StringUtility.hexString2Bytes(writedData);
        /* 起始写入数据的地址 */
        int bnt_ptr = startAddr;
        /* 要写入的数据数量*/
        int wcnt = num;
        /* 要写入的数据内容 */
        byte[] wdata = StringUtility.hexString2Bytes(data);
        // Only a 0 status counts as success. num is passed unchanged as the write count.
        int result = getDeviceAPI().UHFWriteScreenBlock(access_passwd, mem_bank, word_ptr, cnt, epc, (byte) 3, bnt_ptr, wcnt, wdata);
        return result == 0;
    }
}

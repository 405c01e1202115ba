/*
 * Reads tamper-detecting tags from the reader's received buffer. setEPCAndTamperMode configures
 * the reader with mode code 0x03 and zero parameters. Each readTamperTagFromBuffer call then
 * zeroes a shared 1024-byte buffer, pulls one frame, and parses PC, EPC, an optional User block,
 * RSSI and antenna into a TamperInfo that wraps a new UHFTAGInfo. A 2-byte User block becomes the
 * tamper value, and a longer one is split into TID and User.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.UHFTamper;
import com.rscja.custom.interfaces.IUHFTamperAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UHFUartReader;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

public class TamperTagApi extends UHFUartReader implements IUHFTamperAPI {
    private TamperTagApi() throws ConfigurationException {
        super();
    }

    private static TamperTagApi instance;

    private String tag = "UHFTamperAPI_qcom";//调试用的标签

    private byte[] buffer = new byte[1024];

    /**
     * 获取实例
     *
     * @return
     */
    public static synchronized TamperTagApi getInstance() {
        if (instance == null) {
            synchronized (TemperatureTagsApi.class) {
                if (instance == null) {
                    try {
                        instance = new TamperTagApi();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }




    @Override
    public synchronized boolean setEPCAndTamperMode() {
        int result = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 0, 0, 0);
        if (result == 0) {
            return true;
        }
        Log.e(tag, "setEPCAndTIDUserMode() err :" + result);
        return false;
    }



    /**
     * 读取防拆标签数据（获取盘存的标签缓存数据）
     *
     * @return
     */
    @Override
    public synchronized UHFTamper.TamperInfo readTamperTagFromBuffer() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0x00;
        }

        // A length of 0 or less returns null; otherwise the parse below uses offsets taken from
        // buffer[0], and len is used only for the debug dump.
        int len = getDeviceAPI().UHFGetReceived_EX2(buffer);
        if (len <= 0) return null;
        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(tag, "data=" + StringUtility.bytesHexString(buffer, len));
        }

        UHFTamper.TamperInfo tamperTag = new UHFTamper.TamperInfo();

        UHFTAGInfo tagInfo = new UHFTAGInfo();
        tamperTag.setUhftagInfo(tagInfo);

        // 数据格式: [0]=PC+EPC长度, [1..3)=PC, [3..)=EPC, 之后为2字节User长度、User数据、RSSI(2字节)、天线(2字节)
        int epc_mem_len = buffer[0] & 0xFF;
        int user_len_pos = epc_mem_len + 1;
        int user_mem_start = epc_mem_len + 3;
        if (epc_mem_len < 2 || user_mem_start > buffer.length) return null;
        // This frame starts with the PC+EPC length, and the User length is two bytes, high byte
        // first; e.g. buffer[0]=14, buffer[15]=0x00 and buffer[16]=0x08 put PC at 1-2, EPC at 3-14
        // and User at 17-24.
        int user_mem_end = (((buffer[user_len_pos] & 0xFF) << 8) | (buffer[epc_mem_len + 2] & 0xFF)) + user_mem_start;

        int rssi_start = user_mem_start;
        int ant_start = epc_mem_len + 5;
        int ant_end = epc_mem_len + 7;
        // Rejects the frame if User plus four bytes of RSSI and antenna, or the bare RSSI and
        // antenna bytes, would run past the 1024-byte buffer.
        if (((user_mem_end - user_mem_start) > 0 ? user_mem_end + 4 : ant_end) > buffer.length) return null;

        if ((user_mem_end - user_mem_start) > 0) {
            byte[] userMem = Arrays.copyOfRange(buffer, user_mem_start, user_mem_end);
            // Exactly two User bytes are taken as the tamper value; in that case TID and User stay
            // unset.
            if (userMem.length == 2) {
                tamperTag.setTamperHex(StringUtility.bytesHexString(userMem, userMem.length));
            } else {
                // The first TidLength*2 bytes become the TID and any bytes past them become User;
                // a shorter block is reported wholly as TID.
                int tidLength = TidLength * 2;
                if (userMem.length > tidLength) {
                    byte[] userBytes = Arrays.copyOfRange(userMem, tidLength, userMem.length);
                    tagInfo.setUser(StringUtility.bytesHexString(userBytes, userBytes.length));
                }
                tagInfo.setTid(StringUtility.bytesHexString(userMem, Math.min(tidLength, userMem.length)));
            }

            rssi_start = user_mem_end;
            ant_start = user_mem_end + 2;
            ant_end = user_mem_end + 4;
        } else {
            // With no User block, TID is set empty and the tamper value stays unset.
            tagInfo.setTid("");
        }

        byte[] antBytes = Arrays.copyOfRange(buffer, ant_start, ant_end);
        byte[] rssiBytes = Arrays.copyOfRange(buffer, rssi_start, ant_start);
        byte[] pcd = Arrays.copyOfRange(buffer, 1, 3);
        byte[] epcd = Arrays.copyOfRange(buffer, 3, user_len_pos);

        // The antenna is little-endian (bytes 02 00 give "2"); RSSI below uses the same (65535 -
        // raw)/10 rule, shown negative, with "N/A" outside 0-200 exclusive.
        String ant = "" + (((antBytes[1] & 0xFF) << 8) | (antBytes[0] & 0xFF));
        String rssi = StringUtility.bytesHexString(rssiBytes, rssiBytes.length);
        String pc = StringUtility.bytesHexString(pcd, pcd.length);
        String epc = StringUtility.bytesHexString(epcd, epcd.length);
        int irssi = Integer.parseInt(rssi, 16);

        float frssi = (65535 - irssi) * 1.0F / 10;
        String rssis = "N/A";
        if (frssi < 200 && frssi > 0)
            rssis = "-" + new DecimalFormat("##0.00").format(frssi);
        rssi = rssis;

        tagInfo.setAnt(ant);
        tagInfo.setRssi(rssi);
        tagInfo.setPc(pc);
        tagInfo.setEPC(epc);
        tagInfo.setEpcBytes(epcd);


        return tamperTag;
    }


}

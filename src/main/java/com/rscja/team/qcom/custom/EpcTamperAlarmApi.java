/*
 * Adds an EPC-plus-tamper-alarm inventory mode on top of the UART reader. setEPCAndTamperAlarmMode
 * configures the reader with mode code 0x03 and parameters 32, 1, 0, and sets a flag only if that
 * succeeds. While the flag is set, inventorySingleTag and readTagFromBuffer route to
 * readTagEPCAndTamperAlarm, which fetches a raw frame and hands it to ParseEPCAndTamperAlarm;
 * otherwise they use the base reader. setEPCMode (on success) and free clear the flag.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.interfaces.IRFIDWithUHFUARTUAE;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UHFUartReader;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

public class EpcTamperAlarmApi extends UHFUartReader implements IRFIDWithUHFUARTUAE {
	private static final String TAG=StringUtility.TAG+"UHFUARTUAE";
	public EpcTamperAlarmApi() throws ConfigurationException {
		super();
	}

	private boolean epcTamperAlarmMode = false;
	public static synchronized EpcTamperAlarmApi getInstance() throws ConfigurationException {
		if (instance == null) {
			synchronized (EpcTamperAlarmApi.class) {
				if (instance == null) {
					instance = new EpcTamperAlarmApi();
				}
			}
		}
		return instance;
	}

	private static EpcTamperAlarmApi instance;

	@Override
	public UHFTAGInfo ParseEPCAndTamperAlarm(char[] data) {

		if (data == null || data.length < 5) {
			return null;
		}
		UHFTAGInfo info = new UHFTAGInfo();
		// 数据格式: [2]=PC+EPC长度, [3..5)=PC, [5..)=EPC, 之后为User长度、User数据、RSSI(2字节)、天线(2字节)
		int epc_mem_len = data[2];
		int user_len_pos = epc_mem_len + 3;
		// data[2] is the PC+EPC length and the User length byte follows the EPC; e.g. data[2]=14
		// puts PC at 3-4, EPC at 5-16 and the User length at 17. A length under 2 leaves no room
		// for PC and is rejected.
		if (epc_mem_len < 2 || user_len_pos >= data.length) {
			return null;
		}
		int user_mem_start = epc_mem_len + 4;
		int user_mem_end = user_mem_start + data[user_len_pos];
		String ant="",user="",pc="",epc="",rssi="";
		int fieldLength = 2;
		int rssi_start = user_mem_start;
		// Defaults for a frame without User data: RSSI takes the two bytes after the length byte
		// and the antenna the next two, e.g. 18-19 and 20-21 when data[2]=14.
		int ant_start = epc_mem_len + 6;
		int ant_end = epc_mem_len + 8;

		// A User length of 0 or 1 counts as no User data, so User is set to empty and the default
		// offsets stay.
		boolean hasUserData = (user_mem_end-user_mem_start)>1;
		// Rejects frames too short for the chosen layout before any copy, so the two-byte antenna
		// read below stays within the array.
		if ((hasUserData ? user_mem_end + fieldLength + fieldLength : ant_end) > data.length) {
			return null;
		}
		if (hasUserData) {
			char[] userMem = Arrays.copyOfRange(data, user_mem_start, user_mem_end);
			user = StringUtility.chars2HexString(userMem, userMem.length);
			info.setUser(user);
			rssi_start = user_mem_end;
			ant_start = user_mem_end + fieldLength;
			ant_end = user_mem_end + fieldLength + fieldLength;
		}else{
			info.setUser("");
		}

		// The antenna number is little-endian: bytes 01 00 give "1".
		char[] antBytes = Arrays.copyOfRange(data, ant_start, ant_end);
		char[] rssiBytes = Arrays.copyOfRange(data, rssi_start, ant_start);
		char[] pcd = Arrays.copyOfRange(data, 3, 5);
		char[] epcd = Arrays.copyOfRange(data, 5, user_len_pos);

		// ant
		ant = Integer.toString(((antBytes[1] & 0xFF) << 8) | (antBytes[0] & 0xFF));

		rssi = StringUtility.chars2HexString(rssiBytes, rssiBytes.length);
		pc = StringUtility.chars2HexString(pcd, pcd.length);
		epc = StringUtility.chars2HexString(epcd, epcd.length);
		// RSSI is read as an unsigned 16-bit hex value and shown as -(65535 - raw)/10; e.g. raw
		// 0xFC18 (64536) gives 99.9 and "-99.90". Values not strictly between 0 and 200 become
		// "N/A".
		int irssi = Integer.parseInt(rssi, 16);

		float frssi = (65535 - irssi) * 1.0F / 10;
		String rssis = "N/A";
		if (frssi < 200 && frssi > 0)
			rssis = "-" + new DecimalFormat("##0.00").format(frssi);
		rssi = rssis;

		info.setAnt(ant);
		info.setRssi(rssi);
		info.setPc(pc);
		info.setEPC(epc);
		return info;
	}
	@Override
	public boolean free() {
		// Clears the mode flag before freeing, so later reads on this instance go to the base
		// reader until the mode is set again.
		epcTamperAlarmMode =false;
		return super.free();
	}

	/**
	 * 盘存标签
	 *
	 * @return
	 */
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {
		if (epcTamperAlarmMode) {
			return readTagEPCAndTamperAlarm(true);
		} else {
			return super.inventorySingleTag();
		}
	}

	/**
	 * 获取并解析盘存时传过来的数据
	 *
	 * @param isSingle 是否是单次盘存，不会改变设置成的模式
	 * @return success: UHFTAGInfo false: null
	 */
	@Override
	public UHFTAGInfo readTagEPCAndTamperAlarm(boolean isSingle) {
		if (isSingle) {
			char[] data = getDeviceAPI().UHFInventorySingleEPCTIDUSER(0, 0);
			// A single read is parsed only when its first element is 0x00; the parser then takes
			// its fields from index 2 on.
			if (data != null && data[0] == 0x00) {
				return ParseEPCAndTamperAlarm(data);
			}

		} else {
			// Continuous reads zero and reuse the shared 512-byte buffer and widen each signed
			// byte to 0-255, so the parser's length checks compare offsets against 512 rather than
			// the received length.
			for (int i = 0; i < rawBytes.length; i++) {
				rawBytes[i] = 0x00;
			}

			if (getDeviceAPI().UHFGetReceived_EX2(rawBytes) != -1) {
				if (rawBytes[0] == 0) {
					for (int i = 0; i < rawBytes.length; i++) {
						charBuffer[i] = (char) (rawBytes[i] & 0xFF);
					}
					return ParseEPCAndTamperAlarm(charBuffer);
				}
			}
		}
		return null;
	}

	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {
		if (epcTamperAlarmMode) {
			return readTagEPCAndTamperAlarm(false);
		} else {
			return super.readTagFromBuffer();
		}
	}


	private byte[] rawBytes = new byte[512];
	private char[] charBuffer = new char[rawBytes.length];

	/**
	 * 设置盘存模式参数
	 *
	 * @return: true success! false fail!
	 */
	@Override
	public synchronized boolean setEPCAndTamperAlarm() {
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 32, 1, 0);

		if (result == 0) {
			return true;
		}
		Log.e(TAG, "setEPCAndTamperAlarm() err :" + result);
		return false;
	}

	/**
	 * 设置为EPC+Tamper报警盘存模式
	 */
	@Override
	public synchronized boolean setEPCAndTamperAlarmMode() {
		boolean result=false;
		result =setEPCAndTamperAlarm();
		if (result){
			// The flag changes only after the device accepted the mode, so a failed setup keeps
			// the previous routing.
			epcTamperAlarmMode =true;
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean setEPCMode() {
		boolean success = super.setEPCMode();
		if (success) {
			epcTamperAlarmMode =false;
			return true;
		} else
			return false;
	}

}

/*
 * Wraps the UART reader so that a tag whose User field is exactly 44 hex characters is split into
 * authentication parts, and streams these results to a registered callback during continuous
 * inventory. Single reads pass the base reader's tag through readAuthenticationTagFromBuffer.
 * startInventoryTag starts the base inventory and, if a callback was set beforehand, a thread that
 * polls readTagFromBuffer while isInventorying() holds. stopInventory and free drop the thread
 * reference after the base call; the thread itself stops looping when isInventorying() turns
 * false.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.UHFCSYX;
import com.rscja.custom.interfaces.IUHFCSYX;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UHFUartReader;

public class AuthenticatedInventoryApi extends UHFUartReader implements IUHFCSYX {
	private String tag = "UHFCSYX_qcom";
	private UHFCSYX.IUHFInventoryCallback inventoryCallback;
	private boolean inventoryFlag = false;
	private InventoryThread inventoryThread = null;

	public AuthenticatedInventoryApi() throws ConfigurationException {
		super();
	}

	/**
	 * Lazy double-checked singleton: if the constructor throws ConfigurationException, the trace
	 * is printed, null is returned, and the next call tries again.
	 */
	public static synchronized AuthenticatedInventoryApi getInstance() {
		if (instance == null) {
			synchronized (AuthenticatedInventoryApi.class) {
				if (instance == null) {
					try {
						instance = new AuthenticatedInventoryApi();
					} catch (ConfigurationException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}

	private static AuthenticatedInventoryApi instance;

	@Override
	public synchronized boolean free() {
		boolean ret = super.free();
		if (inventoryThread != null) {
			inventoryThread = null;
		}
		return ret;
	}

	/**
	 * Inventory Single authentication Tag
	 *
	 * @return TagAuthenticationResponseInfo class
	 */
	@Override
	public UHFCSYX.TagAuthenticationResponseInfo inventorySingleTagResponseInfo() {
		return readAuthenticationTagFromBuffer(super.inventorySingleTag());
	}

	/**
	 * 解析认证标签的返回信息
	 *
	 * @return
	 */
	public synchronized UHFCSYX.TagAuthenticationResponseInfo readAuthenticationTagFromBuffer(UHFTAGInfo uhftagInfo) {
		if (uhftagInfo == null)
			return null;

		UHFCSYX.TagAuthenticationResponseInfo tagInfo = new UHFCSYX.TagAuthenticationResponseInfo();
		// Only a 44-character User is split, as 16 + 16 + 12: chars 0-15 are the shortened TID,
		// 16-31 the response and 32-43 the message; any other length returns the tag unchanged
		// inside the wrapper.
		if (uhftagInfo.getUser() != null && uhftagInfo.getUser().length() == 44) {
			//长度等于44，说明有返回登录数据
			tagInfo.setUhftagInfo(uhftagInfo);
			String data = uhftagInfo.getUser();//数据在User段
			// Clears User on the caller's own UHFTAGInfo, so the wrapped tag carries an empty User
			// once its data has moved into the split fields.
			uhftagInfo.setUser("");
			tagInfo.setShortenedTidHex(data.substring(0, 16));//前段是16位TID短码
			tagInfo.setResponseHex(data.substring(16, 32));//中段是16位登录返回的值
			tagInfo.setMessageHex(data.substring(32, 44));//后段是12位的返回值
		} else {
			tagInfo.setUhftagInfo(uhftagInfo);
		}

		return tagInfo;
	}

	/**
	 * 保存盘存回调
	 *
	 * @param inventoryCallback
	 */
	@Override
	public void setInventoryCallback(UHFCSYX.IUHFInventoryCallback inventoryCallback) {
		this.inventoryCallback = inventoryCallback;
	}

	/**
	 * 设置盘存消息模式
	 */
	@Override
	public boolean setInventoryMessageMode() {
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 0, 0, 0);
		if (result == 0) {
			return true;
		} else {
			androidx.media3.common.audio.d.logError(result, "setInventoryMessageMode() err :", tag);
			return false;
		}
	}


	/**
	 * 开始循环发卡
	 */
	@Override
	public boolean startInventoryTag() {
		boolean ret = super.startInventoryTag();
		if (ret) {
			// A thread is created only when the base start succeeded, a callback is already set
			// and no thread reference is held; a callback set after starting gets no polling
			// thread until the next start.
			if (inventoryThread == null && inventoryCallback != null) {
				inventoryThread = new InventoryThread();
				inventoryThread.start();
			}
		}

		return ret;
	}

	/**
	 * 停止盘存
	 */
	@Override
	public synchronized boolean stopInventory() {
		boolean ret = super.stopInventory();
		if (inventoryThread != null) {
			inventoryThread = null;
		}
		return ret;
	}

	public class InventoryThread extends Thread {
		@Override
		public void run() {
			Log.d(tag, "start InventoryThread!");
			while (isInventorying()) {
				UHFCSYX.TagAuthenticationResponseInfo authenInfo = null;
				authenInfo = readAuthenticationTagFromBuffer(readTagFromBuffer());
				// Null means the buffer held no tag, so the loop waits 10 ms before polling again
				// instead of spinning.
				if (authenInfo == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					if (inventoryCallback != null) {
						inventoryCallback.callback(authenInfo);
					}
				}
			}
			Log.d(tag, "end InventoryThread!");
		}

	}
}

/*
 * Turns each scanner and UHF setting into a broadcast Intent addressed to the
 * ScannerUtility.scanner_pkg package, with one action string and one or more extras per setting,
 * and sends it without waiting for a reply. getParam_zebra is the only round trip: it registers
 * ParameterReceiver on a private HandlerThread, sends a GET broadcast, and blocks on lock for up
 * to 500 ms until the receiver stores the answer in zebraValue and calls notifyAll. The UHF
 * working state is read from a Settings.System key and watched with one ContentObserver. close and
 * disableFunction(2) tear down the receiver and its thread; the object itself is a lazily built
 * singleton.
 */
package com.rscja.team.qcom.scanner.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.rscja.deviceapi.entity.ScannerParameterEntity;
import com.rscja.scanner.IScanner;
import com.rscja.scanner.OnUhfWorkStateListener;
import com.rscja.scanner.utility.ScannerUtility;

/**
 * Only the getParam_zebra round trip (zebraValue, lock, receiver, handler thread) and the single
 * UHF observer keep state between calls; every other method builds a fresh Intent and returns.
 */
class ScannerImpl implements IScanner {
	/**
	 * Passed only to log(), which drops its arguments, so it has no visible effect.
	 */
	private String tag = "ScannerInerface";
	private boolean debugEnabled = false;
	/**
	 * Settings.System key that isUhfWorking reads and setOnUhfWorkStateListener observes; a stored
	 * value of exactly 1 means working.
	 */
	final String uhfWorkingKey = "com_scanner_uhf_inventory_working";
	/**
	 * -1 is the "no answer" value: getParam_zebra resets it to -1 before each request, and
	 * ParameterReceiver overwrites it on the handler thread when a reply arrives.
	 */
	private int zebraValue=-1;
	/**
	 * The reply to a parameter GET carries this action; it is the only action in
	 * ParameterReceiver's filter.
	 */
	public final static String ACTION_ZEBRA_PARAMETER_RESPONSE = "com.rscja.scanner.barcode.ZEBRA_PARAMETER_RESPONSE";
	/**
	 * Created on first getInstance call and kept for the life of the process.
	 */
	private static ScannerImpl instance;
	/**
	 * Handler bound to handlerThread's looper, passed to registerReceiver so replies are delivered
	 * on that thread.
	 */
	private Handler handler = null;
	private HandlerThread handlerThread = null;
	/**
	 * Non-null exactly while the receiver is registered; registerParameterReceiver and
	 * unregisterParameterReceiver set and clear it together with handlerThread and handler.
	 */
	private ParameterReceiver parameterReceiver = null;
	/**
	 * Monitor shared by getParam_zebra, which waits on it, and ParameterReceiver, which wakes it.
	 */
	private Object lock = new Object();

	/**
	 * Each action below is sent by one method with its own extra keys, so a string changed here
	 * must also change in the scanner service that listens for it.
	 */
	private static final String ACTION_OPEN = "com.rscja.scanner.action.OPEN_BARCODE_RFID";							// 打开总开关
	private static final String ACTION_CLOSE = "com.rscja.scanner.action.CLOSE_BARCODE_RFID";							// 关闭总开关
	private static final String ACTION_ENABLE_FUNCTION = "com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID";		// 开启某个模块
	private static final String ACTION_DISABLE_FUNCTION = "com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID";	// 关闭某个模块
	private static final String ACTION_START_SCAN = "com.rscja.scanner.action.START_BARCODE_RFID";						// 开始扫条码或者读标签
	private static final String ACTION_STOP_SCAN = "com.rscja.scanner.action.STOP_BARCODE_RFID";						// 结束扫条码或者读标签
	private static final String ACTION_FILTER_CHARACTER = "com.rscja.scanner.action.FILTER_CHARACTER_BARCODE_RFID";	// 过滤字符
	private static final String ACTION_SUCCESS_SOUND = "com.rscja.scanner.action.SUCCESS_SOUND_BARCODE_RFID";			// 播放成功提示音
	private static final String ACTION_FAIL_SOUND = "com.rscja.scanner.action.FAIL_SOUND_BARCODE_RFID";					// 播放失败提示音
	private static final String ACTION_VIBRATE = "com.rscja.scanner.action.VIBRATE_BARCODE_RFID";						// 是否打开振动提示
	private static final String ACTION_OUTPUT = "com.rscja.scanner.action.OUTPUT_BARCODE_RFID";						// 输出方式
	private static final String ACTION_FORMAT_BARCODE = "com.rscja.scanner.action.FORMAT_BARCODE";						// 条码输出格式
	private static final String ACTION_FORMAT_RFID = "com.rscja.scanner.action.FORMAT_RFID";							// RFID输出格式
	private static final String ACTION_ENABLE_ENTER = "com.rscja.scanner.action.ENABLE_ENTER_BARCODE_RFID";			// 是否启用回车
	private static final String ACTION_ENABLE_TAB = "com.rscja.scanner.action.ENABLE_TAB_BARCODE_RFID";					// 是否启用TAB
	private static final String ACTION_PREFIX_CHARACTER = "com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID";	// 前缀
	private static final String ACTION_SUFFIX_CHARACTER = "com.rscja.scanner.action.SUFFIX_CHARACTER_BARCODE_RFID";	// 后缀
	private static final String ACTION_TRIM_LEFT_CHARACTER = "com.rscja.scanner.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";	// 截取左边字符串
	private static final String ACTION_TRIM_RIGHT_CHARACTER = "com.rscja.scanner.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";	// 截取右边字符串
	private static final String ACTION_SCAN_TIMEOUT = "com.rscja.scanner.action.TIMEOUT_BARCODE_RFID";					// 超时时间
	private static final String ACTION_CONTINUOUS_SCAN = "com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID";			// 连续扫描
	private static final String ACTION_CONTINUOUS_SCAN_INTERVAL = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";			// 连续扫描间隔时间
	private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";			// 连续扫描超时

	private static final String ACTION_CONTINUOUS_SCAN_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_RFID";				// RFID连续扫描
	private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";		// RFID连续扫描间隔时间
	
	
	private static final String ACTION_UHF_POWER = "com.rscja.scanner.action.UHF_POWER";								// uhf 功率

	private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_RFID";			// RFID连续扫描超时

	private static final String ACTION_RESET_CONFIG = "com.rscja.scanner.action.RESET_CONFIG_BARCODE_RFID";			// 恢复到出厂设置
	private static final String ACTION_SCAN_KEY_CONFIG = "com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID";		// 设置扫描按键
	private static final String ACTION_SCAN_FAILURE_BROADCAST = "com.rscja.scanner.action.SCAN_FAILURE_BROADCAST";		// 扫描失败是否发送广播
	private static final String ACTION_SCAN_RESULT_BROADCAST = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST";			// 扫描结果接收广播
	private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST_RFID";			// RFID扫描结果接收广播
	
	
	
	private static final String ACTION_SCAN_RELEASE = "com.rscja.scanner.action.SCAN_RELEASESCAN";							// 松开按键是否停止扫描
	private static final String ACTION_SCAN_GROUP_SEPARATOR = "com.rscja.scanner.action.SCAN_GROUPSEPARATOR";				// 扫描分组符
	private static final String ACTION_SCAN_AUXILIARY_LIGHT = "com.rscja.scanner.action.SCAN_AUXILIARYLIGHT";				// 扫描辅助灯
	private static final String ACTION_SCAN_ZEBRA_PARAM_SET = "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET";				// 设置参数
	private static final String ACTION_KEYBOARD_HELPER_PARAM_REQUEST = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";			// 获取键盘助手参数
	private static final String ACTION_KEYBOARD_HELPER_PARAM_RESPONSE = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";			// 获取键盘助手参数返回结果

	private static final String ACTION_BEGIN_SCAN = "com.rscja.scanner.action.SCAN_BEGIN_SCANING";							// 开始扫描
	private static final String ACTION_BEGIN_SCAN_LEGACY = "com.rscja.SCAN_BEGIN_SCANING";							// 开始扫描
	
	private static final String ACTION_END_SCAN = "com.rscja.scanner.action.SCAN_END_SCANING";								// 结束扫描
	private static final String ACTION_END_SCAN_LEGACY = "com.rscja.SCAN_END_SCANING";								// 结束扫描
	
	private static final String ACTION_BARCODE_NOT_REPEAT = "com.rscja.scanner.action.BARCODE_NOT_REPEAT";					// 条码不能重复扫描
	private static final String ACTION_BARCODE_PHOTO = "com.rscja.scanner.action.BARCODE_PHOTO";							// 解码图片
	public static final String ACTION_UHF_MODE = "com.rscja.scanner.action.UHF_MODE";									// uhf模式
	public static final String ACTION_BARCODE_CONTINUOUS_MODE = "com.rscja.scanner.action.BARCODE_CONTINUOUS_MODE";		// 条码扫描头连续扫描模式
	public static final String ACTION_BLOCK_SCANKEY = "com.rscja.scanner.action.BLOCK_SCANKEY";							// 拦截按键
	public static final String ACTION_REQUEST_LAST_DEC_IMAGE = "com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE";		// 获取最后一张解码图片
	public static final String ACTION_SCAN_ON_RELEASE = "com.rscja.scanner.action.SCAN_ON_RELEASE";						// 松开扫描按键开始扫描
	
	public static final String ACTION_VIRTUAL_SCAN_BUTTON = "com.rscja.scanner.action.VIRTUAL_SCAN_BUTTON";			// 虚拟扫描按键
	

	/**
	 * Runs on handlerThread rather than the caller's thread, so a getParam_zebra caller blocked in
	 * lock.wait, even on the main thread, does not stop the reply from being handled.
	 */
	public class ParameterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ZEBRA_PARAMETER_RESPONSE.equals(intent.getAction())) {
				// A reply without a paramValue extra yields -1, which the caller cannot tell apart
				// from a timeout.
				zebraValue =intent.getIntExtra("paramValue",-1);
				Log.d("DeviceAPI_Scanner","ParameterBroadcastReceiver onReceive zebra_value="+zebraValue);
				// notifyAll must be called while holding lock's monitor or it throws
				// IllegalMonitorStateException; it ends getParam_zebra's wait early instead of
				// after the full 500 ms.
				synchronized (lock) {
					lock.notifyAll();
				}
            }
        }
    };

	/**
	 * Private so that instances come only from getInstance.
	 */
	private ScannerImpl() {
	}
	
	// 日志输出已关闭，消息被丢弃
	private void log(String tag,String msg){
	}
	
	/**
	 * The outer null check skips locking once the instance exists; the inner check, under the
	 * class lock, stops two threads that both saw null from each building an instance.
	 */
	public static ScannerImpl getInstance(){
		if(instance==null){
			synchronized (ScannerImpl.class) {
				if(instance==null){
					instance=new ScannerImpl();
				}
			}
		}
		return instance;
	}
	
	/**
	 * setPackage limits delivery to receivers in the scanner package; all methods except
	 * getParam_zebra send through here.
	 */
	private void sendScanBroadcast(Context ctx, Intent intent) {
		intent.setPackage(ScannerUtility.scanner_pkg);
		ctx.sendBroadcast(intent);
	}
	
	@Override
	public void close(Context ctx) {
		if (ctx == null) {
			return;
		}
		// Holds the instance monitor, the same one that synchronized getParam_zebra keeps during
		// its wait, so close can be delayed up to about 500 ms by a pending parameter read.
		synchronized (this) {
			log(tag, "关闭键盘助手总开关");
			Intent intent = new Intent(ACTION_CLOSE);
			sendScanBroadcast(ctx, intent);
			// Sent after the CLOSE broadcast; does nothing if getParam_zebra never registered the
			// receiver.
			unregisterParameterReceiver(ctx);
		}
	}
	
	@Override
	public void disableFunction(Context ctx, int function) {
		if (ctx == null) {
			return;
		}
		synchronized (this) {
			log(tag, "关闭功能模块 function=" + function);
			Intent intent = new Intent(ACTION_DISABLE_FUNCTION);
			intent.putExtra("function", function);
			sendScanBroadcast(ctx, intent);
			// function 为 2 时注销参数广播接收器
			if (function == 2) {
				// enableFunction does not register the receiver again; the next getParam_zebra
				// call does that lazily.
				unregisterParameterReceiver(ctx);
			}
			// Pauses the caller 100 ms while still holding the instance monitor, so a following
			// close or getParam_zebra waits at least that long; an interruption is printed and
			// swallowed, which clears the thread's interrupt flag.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void enableAuxiliaryLight(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		log(tag, "开启扫描辅助灯  enable" + enabled);
		Intent intent = new Intent(ACTION_SCAN_AUXILIARY_LIGHT);
		intent.putExtra("enable", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableBarcodeNotRepeat(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		// debugEnabled is false here, and log() discards messages either way, so this guard has no
		// visible effect.
		if (debugEnabled) {
			log(tag, "是否可以输出重复标签  enable" + enabled);
		}
		Intent intent = new Intent(ACTION_BARCODE_NOT_REPEAT);
		intent.putExtra("enable", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableBlockScankey(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		log(tag, "拦截扫描按键  enable=" + enabled);
		Intent intent = new Intent(ACTION_BLOCK_SCANKEY);
		intent.putExtra("enable", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableEnter(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		log(tag, "是否启用回车 enter=" + enabled);
		Intent intent = new Intent(ACTION_ENABLE_ENTER);
		intent.putExtra("enter", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableFunction(Context ctx, int function) {
		if (ctx == null) {
			return;
		}
		log(tag, "打开功能模块 function=" + function);
		Intent intent = new Intent(ACTION_ENABLE_FUNCTION);
		intent.putExtra("function", function);
		sendScanBroadcast(ctx, intent);
		// Same 100 ms pause as disableFunction, but outside any lock, so other calls on this
		// object are not held back.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void enablePlayFailureSound(Context ctx, boolean isPlay) {
		if (ctx == null) {
			return;
		}
		log(tag, "播放提示音  failureSound=" + isPlay);
		Intent intent = new Intent(ACTION_FAIL_SOUND);
		intent.putExtra("failureSound", isPlay);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enablePlaySuccessSound(Context ctx, boolean isPlay) {
		if (ctx == null) {
			return;
		}
		log(tag, "播放提示音 successSound=" + isPlay);
		Intent intent = new Intent(ACTION_SUCCESS_SOUND);
		intent.putExtra("successSound", isPlay);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableScanOnRelease(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		log(tag, "松开扫描按键开始扫描  enable" + enabled);
		Intent intent = new Intent(ACTION_SCAN_ON_RELEASE);
		intent.putExtra("enable", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableTAB(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		log(tag, "是否启用TAB tab=" + enabled);
		Intent intent = new Intent(ACTION_ENABLE_TAB);
		intent.putExtra("tab", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void enableVibrate(Context ctx, boolean isVibrate) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "扫描成功是否震动提示 vibrate=" + isVibrate);
		}
		Intent intent = new Intent(ACTION_VIBRATE);
		intent.putExtra("vibrate", isVibrate);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void filterCharacter(Context ctx, String chars) {
		if (ctx == null) {
			return;
		}
		log(tag, "过滤字符 chars=" + chars);
		Intent intent = new Intent(ACTION_FILTER_CHARACTER);
		intent.putExtra("chars", chars);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void getLastDecImage(Context ctx) {
		if (ctx == null) {
			return;
		}
		log(tag, "获取最后一张解码图片");
		Intent intent = new Intent(ACTION_REQUEST_LAST_DEC_IMAGE);
		sendScanBroadcast(ctx, intent);
	}


	/**
	 * 获取条码扫描头参数
	 * Get parameters
	 */
    @Override
    public synchronized int getParam_zebra(Context ctx,int paramId) {
    	// Reset first so a null context, a timeout, or a reply lacking the extra all return -1 and
    	// never a value left by an earlier call; a reply of 7 within 500 ms returns 7.
    	zebraValue =-1;
		if (ctx == null) {
			return zebraValue;
		}
		Log.d("DeviceAPI_Scanner","getParam_zebra()  zebra_value=" +zebraValue+" context="+ctx);
		// Registered before the GET is sent so a fast reply cannot arrive before a receiver
		// exists; the receiver stays registered after this returns until close or
		// disableFunction(2).
		registerParameterReceiver(ctx);
        Intent intent = new Intent("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET");
        intent.putExtra("paramId", paramId);
        // Sent with ctx.sendBroadcast directly, without setPackage, so any app registered for this
        // action receives the request.
        ctx.sendBroadcast(intent);
		synchronized (lock) {
			try {
				// Returns on notifyAll or after 500 ms. If the reply lands before the wait begins,
				// the notify finds no waiter and the full 500 ms passes, but zebraValue is already
				// set and is still returned.
				lock.wait(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("DeviceAPI_Scanner","zebra_value="+zebraValue);

        return zebraValue;
    }

	/**
	 * 获取解码配置参数
	 */
	@Override
	public ScannerParameterEntity getScannerParameter(Context ctx) {
		// A new reader is built on each call, and the context is passed to it without a null check
		// here.
		ScannerParameterReader parameterReader = new ScannerParameterReader();
		return parameterReader.readParameter(ctx);
	}

	@Override
	public void interceptTrimLeft(Context ctx, int interceptLeft) {
		if (ctx == null) {
			return;
		}
		log(tag, "截取左边字符串 num=" + interceptLeft);
		Intent intent = new Intent(ACTION_TRIM_LEFT_CHARACTER);
		intent.putExtra("num", interceptLeft);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void interceptTrimRight(Context ctx, int interceptRight) {
		if (ctx == null) {
			return;
		}
		log(tag, "截取右边字符串 num=" + interceptRight);
		Intent intent = new Intent(ACTION_TRIM_RIGHT_CHARACTER);
		intent.putExtra("num", interceptRight);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public boolean isUhfWorking(Context ctx) {
		// Unlike the other methods, a null context throws instead of returning silently.
		if (ctx == null) {
			throw new IllegalArgumentException("context is null!");
		}
		// Defaults to 0 when the key is absent, so a missing setting reads as not working; only
		// the value 1 gives true.
		return Settings.System.getInt(ctx.getContentResolver(), uhfWorkingKey, 0) == 1;
	}

	@Override
	public void open(Context ctx) {
		if (ctx == null) {
			return;
		}
		log(tag, "打开键盘助手总开关");
		Intent intent = new Intent(ACTION_OPEN);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void resetScan(Context ctx) {
		if (ctx == null) {
			return;
		}
		log(tag, "恢复出厂设置");
		Intent intent = new Intent(ACTION_RESET_CONFIG);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setBarcodeContinuousMode(Context ctx, int mode) {
		if (ctx == null) {
			return;
		}
		String str = "设置扫描头连续扫描模式  mode" + mode;
		log(tag, str);
		Intent intent = new Intent(ACTION_BARCODE_CONTINUOUS_MODE);
		intent.putExtra("mode", mode);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setBarcodeEncodingFormat(Context ctx, int format) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置条码编码格式 format=" + format);
		Intent intent = new Intent(ACTION_FORMAT_BARCODE);
		intent.putExtra("format", format);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScan(Context ctx, boolean isContinuous) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置连续扫描 isContinuous=" + isContinuous);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN);
		intent.putExtra("isContinuous", isContinuous);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScanIntervalTime(Context ctx, int time) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置连续扫描间隔时间 intervalTime=" + time);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL);
		intent.putExtra("intervalTime", time);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScanIntervalTimeRFID(Context ctx, int time) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "设置连续扫描间隔时间 intervalTime=" + time);
		}
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_RFID);
		intent.putExtra("intervalTime", time);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScanRFID(Context ctx, boolean isContinuous) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "设置连续扫描 isContinuous=" + isContinuous);
		}
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_RFID);
		intent.putExtra("isContinuous", isContinuous);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScanTimeOut(Context ctx, int time) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置连续扫描超时时间 intervalTime=" + time);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
		intent.putExtra("timeOut", time);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setContinuousScanTimeOutRFID(Context ctx, int time) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置连续扫描超时时间 intervalTime=" + time);
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
		intent.putExtra("timeOut", time);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setGroupSeparator(Context ctx, boolean isRemove) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "是否去掉扫描分组符  enable" + isRemove);
		}
		Intent intent = new Intent(ACTION_SCAN_GROUP_SEPARATOR);
		// The flag is sent under the key "disable", so true asks the service to remove the group
		// separator from output.
		intent.putExtra("disable", isRemove);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setOnUhfWorkStateListener(final Context ctx, final OnUhfWorkStateListener listener) {
		if (ctx == null) {
			return;
		}
		final Uri uhf_work = Settings.System.getUriFor(uhfWorkingKey);
		// new Handler() binds to the calling thread's looper, so this must be called from a thread
		// with a Looper, such as the main thread, or the constructor throws. The observer of an
		// earlier call is unregistered, so only the latest listener is told.
		if (uhfWorkStateObserver != null) {
			ctx.getContentResolver().unregisterContentObserver(uhfWorkStateObserver);
		}
		// The observer holds ctx and listener, and on each change it reads the setting again
		// through isUhfWorking instead of using selfChange.
		uhfWorkStateObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                // The observer is registered even for a null listener; its changes are then
                // ignored.
                if (listener != null) {
                	listener.uhfWorkState(isUhfWorking(ctx));
                }
            }
        };
		// notifyForDescendants is true, so changes to URIs below the key's URI also trigger
		// onChange.
		ctx.getContentResolver().registerContentObserver(uhf_work, true, uhfWorkStateObserver);
	}

	/**
	 * Keeps the observer from the latest setOnUhfWorkStateListener call so the next call can
	 * unregister it first.
	 */
	private ContentObserver uhfWorkStateObserver;

	@Override
	public void setOutputMode(Context ctx, int mode) {
		if (ctx == null) {
			return;
		}
		log(tag, "输出模式 mode=" + mode);
		Intent intent = new Intent(ACTION_OUTPUT);
		intent.putExtra("mode", mode);
		sendScanBroadcast(ctx, intent);
	}

	/**
	 * 设置zebra参数
	 * Set parameters
	 */
	@Override
    public void setParam_zebra(Context ctx,int paramId,int paramValue) {

        if (ctx == null) {
            return;
        }

        log(tag,"setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent(ACTION_SCAN_ZEBRA_PARAM_SET);
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        sendScanBroadcast(ctx, intent);
    }

	@Override
	public void setPrefix(Context ctx, String prefix) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置前缀字符 prefix=" + prefix);
		Intent intent = new Intent(ACTION_PREFIX_CHARACTER);
		intent.putExtra("prefix", prefix);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setRFIDEncodingFormat(Context ctx, int format) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "设置RFID编码格式 format=" + format);
		}
		Intent intent = new Intent(ACTION_FORMAT_RFID);
		intent.putExtra("format", format);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setReleaseScan(Context ctx, boolean enabled) {
		if (ctx == null) {
			return;
		}
		if (debugEnabled) {
			log(tag, "松开扫描按键是否停止扫描  enable" + enabled);
		}
		Intent intent = new Intent(ACTION_SCAN_RELEASE);
		intent.putExtra("enable", enabled);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setScanFailureBroadcast(Context ctx, boolean enable) {
		if (ctx == null) {
			return;
		}
		log(tag, "扫描失败是否发送广播  enable" + enable);
		Intent intent = new Intent(ACTION_SCAN_FAILURE_BROADCAST);
		intent.putExtra("enable", enable);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setScanKey(Context ctx, int type, int[] scanKey) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置扫描按键");
		Intent intent = new Intent(ACTION_SCAN_KEY_CONFIG);
		intent.putExtra("type", type);
		// The key codes travel as an int array extra; type is sent alongside unchanged.
		intent.putExtra("scanKey", scanKey);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setScanOutTime(Context ctx, int time) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置超时时间 time=" + time);
		Intent intent = new Intent(ACTION_SCAN_TIMEOUT);
		intent.putExtra("time", time);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setScanResultBroadcast(Context ctx, String broadcastAction, String data) {
		if (ctx == null) {
			return;
		}
		log(tag, "扫描结果接收广播  broadcastAction" + broadcastAction + "  data=" + data);
		Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST);
		// The service receives the caller's chosen result action under "resultAction" and the data
		// key name under "data".
		intent.putExtra("resultAction", broadcastAction);
		intent.putExtra("data", data);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setScanResultBroadcastRFID(Context ctx, String broadcastAction, String data) {
		if (ctx == null) {
			return;
		}
		log(tag, "扫描结果接收广播RFID  broadcastAction" + broadcastAction + "  data=" + data);
		Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST_RFID);
		intent.putExtra("resultAction", broadcastAction);
		intent.putExtra("data", data);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setSuffix(Context ctx, String suffix) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置后缀字符 suffix=" + suffix);
		Intent intent = new Intent(ACTION_SUFFIX_CHARACTER);
		intent.putExtra("suffix", suffix);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setUHFMode(Context ctx, int mode) {
		if (ctx == null) {
			return;
		}
		log(tag, "设置uhf模式  mode" + mode);
		Intent intent = new Intent(ACTION_UHF_MODE);
		intent.putExtra("mode", mode);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setUHFPower(Context ctx, int power) {
		if (ctx == null) {
			return;
		}
		log(tag, "uhf 功率=" + power);
		Intent intent = new Intent(ACTION_UHF_POWER);
		intent.putExtra("power", power);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void setVirtualScanButton(Context ctx, int buttonSize) {
		if (ctx == null) {
			return;
		}
		log(tag, "虚拟扫描按键  buttonSize" + buttonSize);
		Intent intent = new Intent(ACTION_VIRTUAL_SCAN_BUTTON);
		intent.putExtra("buttonSize", buttonSize);
		sendScanBroadcast(ctx, intent);
	}

	@Override
	public void startScan(Context ctx, int scanFunction) {
		if (ctx == null) {
			return;
		}
		log(tag, "开始扫描或者读卡 function=" + scanFunction);
		Intent intent = new Intent(ACTION_START_SCAN);
		intent.putExtra("function", scanFunction);
		sendScanBroadcast(ctx, intent);

	}

	@Override
	public void stopScan(Context ctx, int scanFunction) {
		if (ctx == null) {
			return;
		}
		log(tag, "停止扫描 function=" + scanFunction);
		Intent intent = new Intent(ACTION_STOP_SCAN);
		intent.putExtra("function", scanFunction);
		sendScanBroadcast(ctx, intent);

	}
	
    /**
     * Registers only when neither receiver nor thread exists, so repeated getParam_zebra calls
     * reuse one receiver and one thread; synchronized on this, like getParam_zebra, close and
     * unregisterParameterReceiver.
     */
    private synchronized void registerParameterReceiver(Context context){
		Log.d("DeviceAPI_Scanner","registerReceiver parameterBroadcastReceiver="+parameterReceiver+" context="+context+"  handlerThread="+handlerThread);
        if (handlerThread == null && parameterReceiver == null&& context != null) {
            handlerThread = new HandlerThread(" KeyboardEmulator2DReceiver");
            handlerThread.start();
            parameterReceiver = new ParameterReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_ZEBRA_PARAMETER_RESPONSE);
            handler = new Handler(handlerThread.getLooper());
            // The permission argument means only senders holding that permission are delivered,
            // and the handler makes onReceive run on handlerThread instead of the main thread.
            context.registerReceiver(parameterReceiver, intentFilter, "com.rscja.scanner.barcode", handler);
        }
    }

	/**
	 * Clears receiver, thread and handler together so the next registerParameterReceiver call
	 * starts fresh; a call with no receiver registered is a no-op.
	 */
	private synchronized void unregisterParameterReceiver(Context context){
		Log.d("DeviceAPI_Scanner","unregisterReceiver parameterBroadcastReceiver="+parameterReceiver+" context="+context);
        if (parameterReceiver != null && context != null) {
            context.unregisterReceiver(parameterReceiver);
            parameterReceiver = null;
            if (handlerThread != null ){
				// quit stops the looper, dropping any pending messages, and lets the thread
				// finish.
				handlerThread.quit();
				 handlerThread=null;
			}
			handler=null;
        }
    }
}

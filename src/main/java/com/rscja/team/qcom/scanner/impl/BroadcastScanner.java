/*
 * Turns IScanner calls into Android broadcast intents for whatever component on the device listens
 * for these actions, so configuring the scanner is fire-and-forget and gets no reply. A caller
 * gets the single shared object from getInstance and may then call the setting methods in any
 * order. Each method that sends first returns quietly when the Context is null, then skips a debug
 * log, then sends one intent made of an action constant plus one or two named extras. Boolean and
 * int values are handed to d together with the action and the extra key, while strings and arrays
 * are put on the Intent directly. The query methods return fixed values, and enableFunction and
 * disableFunction pause the calling thread after sending.
 */
package com.rscja.team.qcom.scanner.impl;

import android.content.Context;
import android.content.Intent;

import com.rscja.deviceapi.entity.ScannerParameterEntity;
import com.rscja.scanner.IScanner;
import com.rscja.scanner.OnUhfWorkStateListener;

import androidx.media3.common.audio.d;
import app.logging.ErrorLogger;

/**
 * Only getInstance can create this package-private class, because its constructor is private. No
 * settings are stored per instance, so every caller shares one sender whose only other field state
 * is the logging tag and debug flag.
 */
class BroadcastScanner implements IScanner {

    /**
     * Action for the RFID continuous-scan interval, sent by setContinuousScanIntervalTimeRFID. It
     * uses the same "intervalTime" key as the barcode action ACTION_CONTINUOUS_SCAN_INTERVAL, so
     * only the action string tells the two apart.
     */
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_RFID = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";
    /**
     * Sent by setUHFPower with the power value under the key "power".
     */
    private static final String ACTION_UHF_POWER = "android.intent.action.UHF_POWER";

    /**
     * RFID counterpart of ACTION_CONTINUOUS_SCAN_TIMEOUT; both carry their value under "timeOut".
     */
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_RFID";

    /**
     * 恢复出厂设置
     **/
    private static final String ACTION_RESET_CONFIG = "android.intent.action.RESET_CONFIG_BARCODE_RFID";
    /**
     * Sent by setScanKey with an int "type" extra and an int array "scanKey" extra.
     */
    private static final String ACTION_SCAN_KEY_CONFIG = "android.intent.action.SCAN_KEY_CONFIG_BARCODE_RFID";
	/**
	 * Sent by setScanFailureBroadcast with the flag under "enable".
	 */
	private static final String ACTION_SCAN_FAILURE_BROADCAST = "android.intent.action.SCAN_FAILURE_BROADCAST";

    /**
     * 从广播接收扫描广播
     **/
    private static final String ACTION_SCAN_RESULT_BROADCAST = "android.intent.action.SCAN_RESULT_BROADCAST";
    /**
     * RFID counterpart of ACTION_SCAN_RESULT_BROADCAST; both carry the string extras
     * "resultAction" and "data".
     */
    private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "android.intent.action.SCAN_RESULT_BROADCAST_RFID";

    /**
     * Sent by setReleaseScan with the flag under "enable".
     */
    private static final String ACTION_SCAN_RELEASE = "android.intent.action.SCAN_RELEASESCAN";

    /**
     * Sent by setGroupSeparator.
     */
    private static final String ACTION_SCAN_GROUP_SEPARATOR = "android.intent.action.SCAN_GROUPSEPARATOR";

    /**
     * Sent by enableAuxiliaryLight with the flag under "enable".
     */
    private static final String ACTION_SCAN_AUXILIARY_LIGHT = "android.intent.action.SCAN_AUXILIARYLIGHT";
    
    /**
     * Sent by setParam_zebra with the int extras "paramId" and "paramValue".
     */
    private static final String ACTION_SCAN_ZEBRA_PARAM_SET = "android.intent.action.SCAN_ZEBRA_PARAM_SET"; 
    
    private static final String ACTION_KEYBOARD_HELPER_PARAM_REQUEST = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST"; 
    
    private static final String ACTION_KEYBOARD_HELPER_PARAM_RESPONSE = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE"; 
    
    /**
                        * 扫描开始广播
     **/
    private static final String ACTION_SCAN_BEGIN = "android.intent.action.SCAN_BEGIN_SCANING";
    private static final String ACTION_RSCJA_SCAN_BEGIN = "com.rscja.SCAN_BEGIN_SCANING";

    /**
                        * 扫描结束广播
     **/
    private static final String ACTION_SCAN_END = "android.intent.action.SCAN_END_SCANING";
    private static final String ACTION_RSCJA_SCAN_END = "com.rscja.SCAN_END_SCANING";

    /**
                        * 标签不重复
     **/
    private static final String ACTION_BARCODE_NOT_REPEAT = "android.intent.action.BARCODE_NOT_REPEAT";

    /**
     * Stays null until the first getInstance call creates the shared object.
     */
    private static BroadcastScanner INSTANCE = null;

    /**
     * 开启键盘助手
     **/
    private static final String ACTION_OPEN = "android.intent.action.OPEN_BARCODE_RFID";
    /**
     * 关闭键盘助手
     **/
    private static final String ACTION_CLOSE = "android.intent.action.CLOSE_BARCODE_RFID";
    /**
     * 开启功能模块
     **/
    private static final String ACTION_ENABLE_FUNCTION = "android.intent.action.ENABLE_FUNCTION_BARCODE_RFID";
    /**
     * 关闭功能模块
     **/
    private static final String ACTION_DISABLE_FUNCTION = "android.intent.action.DISABLE_FUNCTION_BARCODE_RFID";
    /**
     * 开启扫描或者读卡
     **/
    private static final String ACTION_START_SCAN = "android.intent.action.START_BARCODE_RFID";
    /**
     * 停止扫描
     **/
    private static final String ACTION_STOP_SCAN = "android.intent.action.STOP_BARCODE_RFID";
    /**
     * 是否播放扫描成功提示音
     **/
    private static final String ACTION_SUCCESS_SOUND = "android.intent.action.SUCCESS_SOUND_BARCODE_RFID";
    /**
     * 是否播放扫描失败提示音
     **/
    private static final String ACTION_FAIL_SOUND = "android.intent.action.FAIL_SOUND_BARCODE_RFID";
    /**
     * 是否播放震动提示
     **/
    private static final String ACTION_VIBRATE = "android.intent.action.VIBRATE_BARCODE_RFID";
    /**
     * 输出模式
     **/
    private static final String ACTION_OUTPUT_MODE = "android.intent.action.OUTPUT_BARCODE_RFID";
    /**
     * 设置条码/rfid编码格式
     **/
    private static final String ACTION_BARCODE_FORMAT = "android.intent.action.FORMAT_BARCODE";
    /**
     * RFID counterpart of ACTION_BARCODE_FORMAT; setRFIDEncodingFormat sends it with the same
     * "format" key.
     */
    private static final String ACTION_RFID_FORMAT = "android.intent.action.FORMAT_RFID";
    /**
     * 是否启用回车
     **/
    private static final String ACTION_ENABLE_ENTER = "android.intent.action.ENABLE_ENTER_BARCODE_RFID";
    /**
     * 是否启用tab
     **/
    private static final String ACTION_ENABLE_TAB = "android.intent.action.ENABLE_TAB_BARCODE_RFID";
    /**
     * 设置前缀
     **/
    private static final String ACTION_PREFIX = "android.intent.action.PREFIX_CHARACTER_BARCODE_RFID";
    /**
     * 设置后缀
     **/
    private static final String ACTION_SUFFIX = "android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID";
    /**
     * 截取左边字符串
     **/
    private static final String ACTION_TRIM_LEFT = "android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";
    /**
     * 截取右边字符串
     **/
    private static final String ACTION_TRIM_RIGHT = "android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";
    /**
     * 设置扫描超时时间
     **/
    private static final String ACTION_SCAN_TIMEOUT = "android.intent.action.TIMEOUT_BARCODE_RFID";
    /**
     * 过滤字符串
     **/
    private static final String ACTION_FILTER_CHARACTER = "android.intent.action.FILTER_CHARACTER_BARCODE_RFID";

    /**
     * 连续扫描
     **/
    private static final String ACTION_CONTINUOUS_SCAN = "android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID";
    /**
     * Barcode interval and timeout actions. Their RFID twins use the same extra keys and differ
     * only in the action string, so the receiver tells barcode from RFID by the action.
     */
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";

    /**
     * Sent by setContinuousScanRFID with the flag under "isContinuous", the same key as
     * ACTION_CONTINUOUS_SCAN.
     */
    private static final String ACTION_CONTINUOUS_SCAN_RFID = "android.intent.action.CONTINUOUS_SCAN_RFID";

    /**
     * Only passed to log, which drops its arguments, so the tag has no visible effect.
     */
    private String LOG_TAG = "ScannerInerface";
    /**
     * Nothing in this class ever assigns this flag, so every "if (debugEnabled)" block is skipped
     * and the message formatting inside those blocks never runs.
     */
    private boolean debugEnabled = false;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private BroadcastScanner() {
    }

    // Log output is discarded in this implementation.
    private void log(String tag, String message) {
    }

    /**
     * Turns the keyboard helper off as a whole by sending ACTION_CLOSE with no extras. As in every
     * sending method here, a null Context makes the call a silent no-op rather than an exception.
     */
    @Override
    public void close(Context context) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, "关闭键盘助手总开关");
        }

        context.sendBroadcast(new Intent(ACTION_CLOSE));
    }

    /**
     * Sends the module id with ACTION_DISABLE_FUNCTION and then blocks for 100 ms before
     * returning.
     */
    @Override
    public void disableFunction(Context context, int function) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(function, "关闭功能模块 function="));
        }

        // Uses the key "function", the same key as enableFunction, startScan and stopScan, so one
        // id value is passed to all four the same way.
        d.sendIntentWithIntExtra(context, function, ACTION_DISABLE_FUNCTION, "function");

        // Blocks the calling thread for 100 ms after the send, so back-to-back enable and disable
        // calls are spaced at least that far apart. On the UI thread this is a 100 ms stall per
        // call. An interrupt only cuts the wait short: the stack trace is printed and the method
        // returns normally.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableAuxiliaryLight(Context context, boolean enable) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("开启扫描辅助灯  enable", enable));
        }
        d.sendBooleanBroadcast(ACTION_SCAN_AUXILIARY_LIGHT, "enable", enable, context);
    }

    @Override
    public void enableBarcodeNotRepeat(Context context, boolean enable) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("是否可以输出重复标签  enable", enable));
        }
        d.sendBooleanBroadcast(ACTION_BARCODE_NOT_REPEAT, "enable", enable, context);

    }

    @Override
    public void enableBlockScankey(Context context, boolean isBlock) {

    }

    /**
     * Sends the flag with ACTION_ENABLE_ENTER under the key "enter".
     */
    @Override
    public void enableEnter(Context context, boolean enter) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("是否启用回车 enter=", enter));
        }
        d.sendBooleanBroadcast(ACTION_ENABLE_ENTER, "enter", enter, context);
    }

    /**
     * Mirror of disableFunction that uses ACTION_ENABLE_FUNCTION and has the same 100 ms pause
     * after the send.
     */
    @Override
    public void enableFunction(Context context, int function) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(function, "打开功能模块 function="));
        }
        d.sendIntentWithIntExtra(context, function, ACTION_ENABLE_FUNCTION, "function");
        // The same 100 ms pause as in disableFunction; an interrupt ends it early without
        // propagating.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the flag with ACTION_FAIL_SOUND under the key "failureSound".
     */
    @Override
    public void enablePlayFailureSound(Context context, boolean failureSound) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("播放提示音  failureSound=", failureSound));
        }
        d.sendBooleanBroadcast(ACTION_FAIL_SOUND, "failureSound", failureSound, context);
    }

    /**
     * Sends the flag with ACTION_SUCCESS_SOUND under the key "successSound".
     */
    @Override
    public void enablePlaySuccessSound(Context context, boolean successSound) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("播放提示音 successSound=", successSound));
        }
        d.sendBooleanBroadcast(ACTION_SUCCESS_SOUND, "successSound", successSound, context);
    }

    @Override
    public void enableScanOnRelease(Context context, boolean isEnable) {

    }

    /**
     * Sends the flag with ACTION_ENABLE_TAB under the key "tab".
     */
    @Override
    public void enableTAB(Context context, boolean tab) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("是否启用TAB tab=", tab));
        }

        d.sendBooleanBroadcast(ACTION_ENABLE_TAB, "tab", tab, context);
    }

    /**
     * Sends the flag with ACTION_VIBRATE under the key "vibrate".
     */
    @Override
    public void enableVibrate(Context context, boolean vibrate) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("扫描成功是否震动提示 vibrate=", vibrate));
        }

        d.sendBooleanBroadcast(ACTION_VIBRATE, "vibrate", vibrate, context);
    }

    /**
     * The string goes straight onto the Intent under "chars". A null argument is still sent, as a
     * null extra, because only the Context is checked.
     */
    @Override
    public void filterCharacter(Context context, String filterCharacter) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatStringMessage("过滤字符 chars=", filterCharacter));
        }

        Intent intent = new Intent(ACTION_FILTER_CHARACTER);
        intent.putExtra("chars", filterCharacter);
        context.sendBroadcast(intent);
    }

    @Override
    public void getLastDecImage(Context context) {

    }

    /**
     * Returns -1 for any paramId without sending anything, so setParam_zebra has no read-back
     * through this class.
     */
    @Override
    public int getParam_zebra(Context context, int paramId) {
        return -1;
    }

    /**
     * Always returns null, so callers must handle a missing parameter object.
     */
    @Override
    public ScannerParameterEntity getScannerParameter(Context context) {
        return null;
    }

    /**
     * Sends the count with ACTION_TRIM_LEFT under "num"; any int, including zero or a negative
     * value, is passed on unchecked.
     */
    @Override
    public void interceptTrimLeft(Context context, int trimLeft) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(trimLeft, "截取左边字符串 num="));
        }

        d.sendIntentWithIntExtra(context, trimLeft, ACTION_TRIM_LEFT, "num");
    }

    /**
     * Right-hand twin of interceptTrimLeft, using ACTION_TRIM_RIGHT and the same "num" key.
     */
    @Override
    public void interceptTrimRight(Context context, int trimRight) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(trimRight, "截取右边字符串 num="));
        }

        d.sendIntentWithIntExtra(context, trimRight, ACTION_TRIM_RIGHT, "num");
    }

    /**
     * Always reports false and never asks the device.
     */
    @Override
    public boolean isUhfWorking(Context context) {
        return false;
    }

    /**
     * Turns the keyboard helper on as a whole by sending ACTION_OPEN with no extras; the
     * counterpart of close.
     */
    @Override
    public void open(Context context) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, "打开键盘助手总开关");
        }

        context.sendBroadcast(new Intent(ACTION_OPEN));
    }

    /**
     * Sends ACTION_RESET_CONFIG with no extras. Any reset is carried out by the receiver, and this
     * method does not wait for it.
     */
    @Override
    public void resetScan(Context context) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, "恢复出厂设置");
        }

        context.sendBroadcast(new Intent(ACTION_RESET_CONFIG));
    }

    @Override
    public void setBarcodeContinuousMode(Context context, int mode) {

    }

    /**
     * Sends the barcode encoding format as an int, with no range check here.
     */
    @Override
    public void setBarcodeEncodingFormat(Context context, int format) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(format, "设置条码编码格式 format="));
        }

        // The format value is sent under "format".
        // setRFIDEncodingFormat uses the same key with a different action.
        d.sendIntentWithIntExtra(context, format, ACTION_BARCODE_FORMAT, "format");
    }

    /**
     * Sends the flag with ACTION_CONTINUOUS_SCAN under "isContinuous".
     */
    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("设置连续扫描 isContinuous=", isContinuous));
        }
        d.sendBooleanBroadcast(ACTION_CONTINUOUS_SCAN, "isContinuous", isContinuous, context);
    }

    /**
     * Sends the barcode interval under "intervalTime". The RFID version below differs only in its
     * action.
     */
    @Override
    public void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(intervalTime, "设置连续扫描间隔时间 intervalTime="));
        }

        d.sendIntentWithIntExtra(context, intervalTime, ACTION_CONTINUOUS_SCAN_INTERVAL, "intervalTime");
    }

    @Override
    public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(intervalTime, "设置连续扫描间隔时间 intervalTime="));
        }
        d.sendIntentWithIntExtra(context, intervalTime, ACTION_CONTINUOUS_SCAN_INTERVAL_RFID, "intervalTime");
    }

    @Override
    public void setContinuousScanRFID(Context context, boolean isContinuous) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("设置连续扫描 isContinuous=", isContinuous));
        }

        d.sendBooleanBroadcast(ACTION_CONTINUOUS_SCAN_RFID, "isContinuous", isContinuous, context);
    }

    /**
     * Sends the barcode continuous-scan timeout under "timeOut". setContinuousScanTimeOutRFID
     * differs only in its action.
     */
    @Override
    public void setContinuousScanTimeOut(Context context, int timeOut) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(timeOut, "设置连续扫描超时时间 intervalTime="));
        }

        d.sendIntentWithIntExtra(context, timeOut, ACTION_CONTINUOUS_SCAN_TIMEOUT, "timeOut");
    }

    @Override
    public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(timeOut, "设置连续扫描超时时间 intervalTime="));
        }

        d.sendIntentWithIntExtra(context, timeOut, ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID, "timeOut");
    }

    @Override
    public void setGroupSeparator(Context context, boolean enable) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("是否去掉扫描分组符  enable", enable));
        }
        d.sendBooleanBroadcast(ACTION_SCAN_GROUP_SEPARATOR, "disable", enable, context);

    }

    @Override
    public void setOnUhfWorkStateListener(Context context, OnUhfWorkStateListener onUhfWorkStateListener) {

    }

    /**
     * Sends the mode with ACTION_OUTPUT_MODE under the key "mode".
     */
    @Override
    public void setOutputMode(Context context, int outputMode) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(outputMode, "输出模式 mode="));
        }

        d.sendIntentWithIntExtra(context, outputMode, ACTION_OUTPUT_MODE, "mode");
    }

    /**
     * Unlike the other methods, this one calls log without checking debugEnabled, so the message
     * is formatted on every call even though log discards it.
     */
    @Override
    public void setParam_zebra(Context context, int paramId, int paramValue) {
        if (context == null) return;
        log(LOG_TAG, ErrorLogger.formatParamMessage("setParam_zebra paramId=", paramId, " ,paramValue=", paramValue));

        // Both ints travel in a single intent, so the id and its value always arrive together.
        final Intent intent = new Intent(ACTION_SCAN_ZEBRA_PARAM_SET);
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);

        context.sendBroadcast(intent);
    }

    /**
     * The prefix string goes onto the Intent under "prefix"; a null string is sent as a null
     * extra.
     */
    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatStringMessage("设置前缀字符 prefix=", prefix));
        }

        Intent intent = new Intent(ACTION_PREFIX);
        intent.putExtra("prefix", prefix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setRFIDEncodingFormat(Context context, int format) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(format, "设置RFID编码格式 format="));
        }

        d.sendIntentWithIntExtra(context, format, ACTION_RFID_FORMAT, "format");
    }

    /**
     * Sends the flag with ACTION_SCAN_RELEASE under the key "enable".
     */
    @Override
    public void setReleaseScan(Context context, boolean isRelease) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("松开扫描按键是否停止扫描  enable", isRelease));
        }

        d.sendBooleanBroadcast(ACTION_SCAN_RELEASE, "enable", isRelease, context);
    }

    /**
     * Sends the flag with ACTION_SCAN_FAILURE_BROADCAST under the key "enable".
     */
    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, d.concatWithBoolean("扫描失败是否发送广播  enable", enable));
        }

        d.sendBooleanBroadcast(ACTION_SCAN_FAILURE_BROADCAST, "enable", enable, context);
    }

    /**
     * Sends the scan-key layout. When there are two or more keys, the array is first reshaped to
     * exactly four entries.
     */
    @Override
    public void setScanKey(Context context, int type, int[] scanKeys) {
        if (context == null) return;
        // Doubles the first two keys and drops the rest; for example {280, 293, 500} becomes {280,
        // 280, 293, 293}. A null or one-element array skips this step and is sent as given.
        if (scanKeys != null && scanKeys.length > 1) {
            scanKeys = new int[]{scanKeys[0], scanKeys[0], scanKeys[1], scanKeys[1]};
        }

        if (debugEnabled) {
            log(LOG_TAG, "设置扫描按键");
        }
        Intent intent = new Intent(ACTION_SCAN_KEY_CONFIG);
        intent.putExtra("type", type);
        intent.putExtra("scanKey", scanKeys);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the timeout with ACTION_SCAN_TIMEOUT under the key "time".
     */
    @Override
    public void setScanOutTime(Context context, int time) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(time, "设置超时时间 time="));
        }

        d.sendIntentWithIntExtra(context, time, ACTION_SCAN_TIMEOUT, "time");
    }

    /**
     * Sends the caller's action name under "resultAction" and its data string under "data".
     * Neither string is checked, so nulls are sent as null extras.
     */
    @Override
    public void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatScanResultMessage("扫描结果接收广播  broadcastAction", broadcastAction, "  data=", data));
        }

        Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST);
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);


    }

    /**
     * Same as setScanResultBroadcast but with the RFID action, so barcode and RFID results can be
     * configured separately.
     */
    @Override
    public void setScanResultBroadcastRFID(Context context, String broadcastAction, String data) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatScanResultMessage("扫描结果接收广播RFID  broadcastAction", broadcastAction, "  data=", data));
        }

        Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST_RFID);
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    /**
     * The suffix string goes onto the Intent under "suffix"; a null string is sent as a null
     * extra.
     */
    @Override
    public void setSuffix(Context context, String suffix) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatStringMessage("设置后缀字符 suffix=", suffix));
        }

        Intent intent = new Intent(ACTION_SUFFIX);
        intent.putExtra("suffix", suffix);
        context.sendBroadcast(intent);
    }

    @Override
    public void setUHFMode(Context context, int mode) {

    }

    /**
     * Sends the power with ACTION_UHF_POWER under "power", with no range check here.
     */
    @Override
    public void setUHFPower(Context context, int power) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(power, "uhf 功率="));
        }
        d.sendIntentWithIntExtra(context, power, ACTION_UHF_POWER, "power");
    }

    @Override
    public void setVirtualScanButton(Context context, int buttonSize) {

    }

    /**
     * Sends the function id with ACTION_START_SCAN under "function"; unlike enableFunction, there
     * is no pause afterward.
     */
    @Override
    public void startScan(Context context, int function) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(function, "开始扫描或者读卡 function="));
        }

        d.sendIntentWithIntExtra(context, function, ACTION_START_SCAN, "function");
    }

    /**
     * Sends the function id with ACTION_STOP_SCAN under the same "function" key as startScan.
     */
    @Override
    public void stopScan(Context context, int function) {
        if (context == null) return;
        if (debugEnabled) {
            log(LOG_TAG, ErrorLogger.formatIntMessage(function, "停止扫描 function="));
        }

        d.sendIntentWithIntExtra(context, function, ACTION_STOP_SCAN, "function");
    }

    /**
     * Creates the shared object lazily. The outer check skips the lock once the object exists, and
     * the inner check under the class lock keeps two threads that race on the first call from both
     * constructing it.
     */
    public static BroadcastScanner getInstance() {
        if (INSTANCE == null) {
            synchronized (BroadcastScanner.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BroadcastScanner();
                }
            }
        }
        return INSTANCE;
    }
}

/*
 * Base class for UHF reader drivers that handles connection-status callbacks and coordinates
 * module release between instances through broadcasts. The constructor starts a handler thread,
 * and status messages posted to handler are delivered to statusCallback on that thread.
 * registerUhfPowerOffReceiver installs a receiver that calls free() when another instance
 * broadcasts UHF_POWER_OFF, and it also tries to install the screen receiver. The screen receiver
 * frees the module on screen-off and calls init again on unlock if the module was connected.
 * sendBroadcastCloseUHF is the sending side, and free() unregisters the receivers. Subclasses
 * supply init, status and inventory control, while the optional features here return "unsupported"
 * defaults.
 */
package com.rscja.deviceapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.LowBatteryEntity;
import com.rscja.deviceapi.exception.LowBatteryException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.OnLowBatteryListener;
import com.rscja.utility.StringUtility;

public abstract class UhfBase{
    private static final String TAG = StringUtility.b + UhfBase.class.getSimpleName();
    /**apiId 主要用于解决本AP和第三方AP冲突 */
    private long apiId= SystemClock.elapsedRealtime();


    /*** 关闭UHF的广播action*/
    private String UHF_POWER_OFF="com.rscja.deviceapi.action.UHF_POWER_OFF";

    protected InventoryParameter inventoryParameter = null;

    private HandlerThread myHandlerThread = null;
    protected Handler handler = null;
    /**
     * Message code whose obj must be a ConnectionStatusEntity, because handleMessage casts it
     * without checking.
     */
    protected final int MSG_CONNECTION_STATUS = 1;


    /**
     * 连接状态信息
     */
    public class ConnectionStatusEntity {
        public ConnectionStatusEntity(ConnectionStatus connectionStatus, Object device) {
            this.connectionStatus = connectionStatus;
            this.device = device;
        }

        private ConnectionStatus connectionStatus;
        private Object device;

        public ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }

        public Object getDevice() {
            return device;
        }

        public void setConnectionStatus(ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public void setDevice(Object device) {
            this.device = device;
        }
    }

    protected ConnectionStatusCallback statusCallback = null;

    /**
     * 关闭UHF广播接收器，收到其他apiId发出的UHF_POWER_OFF广播后调用 free()
     * */
    private PowerOffReceiver powerOffReceiver = null;
    /**
     * 重连广播
     */
    private ScreenReceiver screenReceiver = null;
    /**
     * registerScreenReceiver registers nothing while this flag is false.
     */
    private boolean isMonitorScreen = false;
    /**
     * Milliseconds to wait after asking the TCP service to disable, before sending the power-off
     * broadcast.
     */
    private static final int OFFSET_DELAY = 2000;

    protected Context context=null;
    /**
     * Set by ScreenReceiver just before it calls free(), so free() keeps both receivers registered
     * and the unlock event can still arrive; free() clears it afterwards.
     */
    private boolean isScreen_off=false;
    /**
     * The thread field is always null at construction, so every instance starts its own handler
     * thread, and status callbacks therefore run off the caller's thread.
     */
    public UhfBase(){
        if(myHandlerThread==null) {
            myHandlerThread = new HandlerThread("UhfBase-handler-thread");
            myHandlerThread.start();
            handler = new Handler(myHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CONNECTION_STATUS:
                            // With no callback registered, the status message is dropped.
                            if (statusCallback != null) {
                                ConnectionStatusEntity entity = (ConnectionStatusEntity) msg.obj;
                                statusCallback.getStatus(entity.connectionStatus, entity.device);
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * 此模块的初始化操作，开启模块电源、上电、连接模块等操作。
     * @return 是否成功
     */
    public abstract boolean init(Context contx);

    /**
     * 释放模块操作，注销广播接收器。
     * @return 是否成功
     */
    public boolean free() {
        Log.d(TAG, "free() isScreen_off="+isScreen_off);
        // Receivers are removed only for an ordinary release, and a screen-off release leaves them
        // in place; the base result is true in both cases.
        if(!isScreen_off) {
            unregisterUhfPowerOffReceiver(context);
            unregisterScreenReceiver(context);
        }
        isScreen_off=false;
        return true;
    }




    /**
     * 恢复出厂设置
     * @return true 成功 false 失败
     * @hide
     */
    public boolean factoryReset(){
        return false;
    }


    /**
     * 是否正在盘点状态
     * @return true 盘点中 fasle 未盘点
     */
    abstract public boolean isInventorying();

    /**
     * 停止盘点
     * @return true 停止成功 false 停止失败
     */
    abstract public boolean stopInventory();




    /**
     * 打开屏幕侦听广播
     * @param context
     * @hide
     */
    public void registerScreenReceiver(Context context) {
        Log.d(TAG, "registerScreenReceiver()="+context+"  screenReceiver="+screenReceiver+"  isMonitorScreen="+isMonitorScreen);
        // Needs the flag, a non-null context and no existing receiver, so repeated calls register
        // at most once.
        if (isMonitorScreen && context != null && screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * 关闭屏幕侦听广播
     * @param context
     * @hide
     */
    public void unregisterScreenReceiver(Context context) {
        Log.d(TAG, "unregisterScreenReceiver()="+context+"  screenReceiver="+screenReceiver);
        // Clearing the field after unregistering makes a second call a no-op, avoiding a second
        // unregisterReceiver on the same receiver.
        if (context != null && screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }
    /**
     * 屏幕侦听广播接收器
     * */
    public class ScreenReceiver extends BroadcastReceiver {
        /**
         * Status captured at screen-off; it starts as DISCONNECTED, so an unlock without a
         * preceding screen-off never triggers init.
         */
        private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "ScreenReceiver action=" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {// 锁屏事件
                // Read before free() so the saved value reflects the state before the release.
                connectionStatus = getConnectStatus();
                Log.d(TAG, "ScreenReceiver ACTION_SCREEN_OFF  connectionStatus=" + connectionStatus);
                isScreen_off=true;
                // Dispatches to the subclass free(), which runs with isScreen_off already true.
                free();
                Log.d(TAG, "ScreenReceiver free end");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {// 开屏事件
                Log.d(TAG, "ScreenReceiver ACTION_SCREEN_ON");

            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {// 解锁事件
                Log.d(TAG, "ScreenReceiver ACTION_USER_PRESENT connectionStatus=" + connectionStatus);
                // Reconnects only if the reader was connected when the screen went off; it uses
                // the outer context field, not the receiver's context argument.
                if (connectionStatus == ConnectionStatus.CONNECTED) {
                    init(UhfBase.this.context);
                }
            }
        }

    }

    /**
     * 获取设备的连接状态
     * @return 连接状态
     */
    public abstract ConnectionStatus getConnectStatus();

    /**
     * 注册电池电量广播
     * @param context 上下文
     * @param entity      实体类
     * @param listener   回调
     */
    public void setOnLowBatteryListener(Context context, LowBatteryEntity entity, OnLowBatteryListener listener)  throws LowBatteryException{
        throw new LowBatteryException("Not supported on this device!");
    }

    public void registerUhfPowerOffReceiver(Context context) {
        Log.d(TAG, "registerUhfPowerOffReceiver() "+"context="+context+"  powerOffReceiver="+powerOffReceiver);
        // The power-off receiver is registered once, but registerScreenReceiver is attempted on
        // every call and applies its own checks.
        if (context != null &&  powerOffReceiver == null) {
            powerOffReceiver = new PowerOffReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(UHF_POWER_OFF);
            context.registerReceiver(powerOffReceiver, filter);
        }
        registerScreenReceiver(context);
    }


    public void unregisterUhfPowerOffReceiver(Context context) {
        Log.d(TAG, "unregisterUhfPowerOffReceiver() "+"context="+context+"  powerOffReceiver="+powerOffReceiver);
        //关闭UHF广播
        if (context != null &&  powerOffReceiver != null) {
            context.unregisterReceiver(powerOffReceiver);
            powerOffReceiver=null;
        }
    }

    /**
     * 关闭UHF电源广播接收器
     * */
    public class PowerOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                if (intent.getAction().equals(UHF_POWER_OFF)) {
                    // A missing extra yields -1. An id equal to this instance's apiId is its own
                    // broadcast, which is ignored so the sender does not free itself.
                    long onReceiveId=intent.getLongExtra("apiId",-1);
                    if(onReceiveId==apiId){
                        Log.v(TAG, "BroadcastReceiver UHF_POWER_OFF222 "+" return "+", context.getPackageName="+context.getPackageName());
                    }else{
                        Log.v(TAG, "BroadcastReceiver UHF_POWER_OFF free() "+",context.getPackageName="+context.getPackageName()+"  self.apiId="+apiId+"  onReceiveId="+onReceiveId);
                        // A broadcast from any other id releases this instance; isScreen_off is
                        // normally false here, so both receivers are unregistered.
                        free();
                    }
                }
            }
        }
    }


    /**
     * 错误码
     */
    public class ErrorCode {
        // 操作失败
        public static final int ERRCODE_FAILURE = -1;
        // 操作成功
        public static final int ERRCODE_SUCCESS = 0;
        //没有标签
        public final static int ERROR_NO_TAG = 1;
        // 权限不足
        public static final int ERROR_INSUFFICIENT_PRIVILEGES = 2;
        // 存储器超限
        public static final int ERROR_MEMORY_OVERRUN = 3;
        // 电子标签存储器锁定
        public static final int ERROR_MEMORY_LOCK = 4;
        //电子标签没有应答
        public static final int ERROR_TAG_NO_REPLY = 5;
        //密码错误
        public static final int ERROR_PASSWORD_IS_INCORRECT = 6;
        //响应缓冲区溢出
        public static final int ERROR_RESPONSE_BUFFER_OVERFLOW = 7;
        //操作失败
        public static final int ERROR_OPERATION_FAILED = 255;

        /**
         * Value 0x0B, that is 11, fits between the small tag codes and the 25x transport codes.
         */
        public static final int ERROR_NO_ENOUGH_POWER_ON_TAG = 0x0B;

        //发送帧失败
        public static final int ERROR_SEND_FAIL = 252;
        //接收帧失败
        public static final int ERROR_RECV_FAIL = 253;
    }

    /**
     * 获取快速盘点模式
     * 设置快速盘点模式 ：{@link #setFastInventoryMode(boolean)}
     * @return 不支持时返回 -1
     * @hide
     */
    public int getFastInventoryMode(){
        // -1 signals that the mode cannot be read on this reader.
        return -1;
    }

    /**
     * 设置快速盘点
     * @param enable true 快速模式  【fasle 普通模式】
     * @return true 设置成功， false 设置失败
     * @hide
     */
    public boolean setFastInventoryMode(boolean enable){
        // The base class reports every mode change as failed.
        return false;
    }


    /**
     * ** 警告，请谨慎使用此功能，针对自定义的协议弹性配置，非专业人员，请勿盲目使用 ！！！ ****
     * @param userMode
     * @return
     * @hide
     */
    public boolean setEPCAndTIDUserMode(InventoryModeEntity userMode){
        return false;
    }
    /**
     * 读取TCP SERVICE 状态
     * */
    public String readTcpServiceState(){
        // Default returned when the property cannot be read through reflection.
        String strState="0";
        try{
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            // Calls the hidden static SystemProperties.get(String) through reflection, passing
            // null as the receiver; any exception leaves strState at "0".
            strState= (String) SystemProperties.getDeclaredMethod("get",new Class[]{String.class}).invoke(null, new Object[]{"sys.uhf.service.enable"});
            Log.e(TAG, "strState="+strState);
        }catch (Exception e){
            Log.e(TAG, "readTcpServiceState Exception="+e.toString());
        }
        return strState;
    }

    /** 发送广播 关闭串口通信*/
    public void sendBroadcastCloseUHF(Context context){
        // The disable request goes only to the named package, and only when the property reads
        // exactly "1"; the calling thread then sleeps for OFFSET_DELAY (2000 ms).
        if (context!=null && "1".equals(readTcpServiceState())) {
            Intent intent = new Intent();
            intent.setAction("com.cw.reader.TcpServiceDisable");
            intent.setPackage("cn.cw.uhf.tcpserver");
            context.sendBroadcast(intent);
            try {
                Thread.sleep(OFFSET_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (context!=null) {
            Log.v(TAG, "sendBroadcast apiId="+apiId);
            // The apiId extra lets the receiver skip this instance's own broadcast, while every
            // other registered instance calls free(). Combined with the sleep above, the caller
            // can block for about 2200 ms.
            Intent  intent=new Intent(UHF_POWER_OFF);
            intent.putExtra("apiId",apiId);
            context.sendBroadcast(intent);
            SystemClock.sleep(200);//等待接收方调用free()
        }
    }
}

/*
 * An Android service that keeps the SDK's TCP connection going. onCreate resets the connection,
 * runs SDK setup and registers a receiver for connectivity broadcasts, which lead to
 * handleNetworkChange. Connection outcomes come back through the IConnectionListener methods:
 * these report status codes through ListenerManager, send a login request on success, and on
 * failure schedule RetryTask with a growing delay. When the network comes back, ReconnectTask is
 * scheduled after 3 seconds. reconnectTimer is shared with that task and guarded by the service's
 * own monitor, while retryTimer and retryCount are changed by the connection callbacks and
 * onDestroy. Static fields expose a context so other code can reach it without holding a
 * reference.
 */
package com.welrato.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.welrato.UCSManager;
import com.welrato.connection.ConnectionManager;
import com.welrato.connection.SdkInitializer;
import com.welrato.data.UcsReason;
import com.welrato.data.UserData;
import com.welrato.listener.IConnectionListener;
import com.welrato.listener.ListenerManager;
import com.welrato.tools.CrashHandler;
import com.welrato.tools.CustomLog;
import com.welrato.tools.FileTools;
import com.welrato.tools.NetWorkTools;
import com.welrato.tools.StringUtils;
import com.welrato.tools.tcp.packet.IGGAuthBySKRequest;
import com.welrato.tools.tcp.packet.IGGAuthRequest;

import java.util.Date;
import java.util.Timer;

/**
 * @description 核心服务，负责初始化、处理TCP连接结果以及监听网络状态变化
 *
 */
public class VelleRiaCoreService extends Service implements IConnectionListener {
    /**
     * Runs RetryTask after a failed connection; it is replaced on each failure and cancelled once
     * a login request is sent, retrying stops or the service is destroyed.
     */
    private Timer                     retryTimer;                        //连接重试的定时器
    /**
     * Package-visible for ReconnectTask, which clears it through cancelReconnectTimer; it is non-null only while a reconnect is
     * pending, which stops network events from starting a second one.
     */
    Timer                         reconnectTimer;                    //重新连接的定时器
    /**
     * Counts failures since the last login request or the last time retrying stopped; it selects
     * the entry in retryIntervals.
     */
    private int                       retryCount = 0;                    //连接重试的计数器
    public static Context            mContext;
    /**
     * The steps are in units of 30 seconds: failures 1 to 4 wait 30 s, failures 5 and 6 wait 60 s,
     * the 7th waits 120 s, and the 8th and every later one wait 180 s, because the last entry is
     * reused once the count runs past the end of the array.
     */
    private int[]                      retryIntervals                  = { 1, 1, 1, 1, 2, 2, 4, 6 };        //tcp连接重试间隔（单位30秒）
    ConnectivityManager connectivityManager;                    //连接管理
    public NetworkInfo  mNetworkInfo;
    /**
     * Set to this instance in onCreate; getInstance falls back to it when mContext is null.
     */
    public static VelleRiaCoreService    ccs;
    BroadcastReceiver networkReceiver                           = new NetworkChangeReceiver(this);//初始化广播接受者

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it offers no interface to bind to.
        return null;
    }

    /**
     * TCP连接失败
     */
    @Override
    public void onConnectionFailed(UcsReason reason) {
        // Expects a non-null reason, since its code and message are read here before any state is
        // reset.
        CustomLog.v("onConnectionFailed ... code:" + reason.getReason() + "  reason:" + reason.getMsg()
                + "  loginFlag:" + UserData.loginFlag);
       //把正在tcp连接标志置回false（连接失败，可以进行新连接）
        synchronized (ConnectionManager.connectLock) {
            // Cleared under the same lock ConnectionManager uses, so a new connect attempt can
            // start.
            ConnectionManager.tcpConnecting = false;
        }
        //取消重连定时器
        synchronized (this) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
        //清除鉴权标志
        IGGAuthRequest.clearAuthingFlag();
        //设置TCP断开状态并回调
        if (NetWorkTools.isNetWorkConnect(mContext)) {
            // The status code depends on whether the device is online: 300109 is sent with a
            // network, 300602 without one.
            ListenerManager.getInstance().dispatchSdkStatus(
                    new UcsReason().setReason(300109).setMsg("tcp 连接失败"));
        }else{
            ListenerManager.getInstance().dispatchSdkStatus(
                    new UcsReason().setReason(300602).setMsg("网络断开"));
        }
       //有网络，且已登录或有token，启动连接重试
        if (NetWorkTools.isNetWorkConnect(mContext)
                && (UserData.loginFlag || !StringUtils.isEmpty(UserData.getLoginToken()))) {
            // Retrying goes on only while a login could follow, meaning the user is logged in or a
            // saved token exists.
            int delay = 0;
           //设置延迟时间
            if (retryCount < retryIntervals.length) {
                delay = retryIntervals[retryCount];
            } else {
                delay = retryIntervals[retryIntervals.length - 1];
            }
            // Example: on the fifth failure retryCount is 4, so delay is retryIntervals[4] = 2 and
            // the task runs 2*30*1000 = 60000 ms from now, at a fixed clock time.
            Date d = new Date(System.currentTimeMillis() + delay * 30 * 1000);
            // The count goes up after the delay is read, so the first failure uses index 0.
            retryCount++;
            // A new Timer is made on each failure; the previous one is cancelled first.
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            retryTimer = new Timer();//重试的定时器
            retryTimer.schedule(new RetryTask(this), d);
        } else {
           //清除定时器，清零重试次数
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
            // Without a network or login data, any pending retry is dropped and the schedule
            // starts again at 30 s on the next failure that qualifies.
            retryCount = 0;
        }
    }

    @Override
    public void onConnectionSuccessful() {
        String loginToken;
        CustomLog.v("ConnectionSuccessful ...");
       //重置正在TCP连接标志
        synchronized (ConnectionManager.connectLock) {
            // Cleared under ConnectionManager.connectLock before the login step, just as in
            // onConnectionFailed.
            ConnectionManager.tcpConnecting = false;
        }
        ListenerManager.getInstance().dispatchSdkStatus(
                new UcsReason().setReason(300108).setMsg("TCP 连接成功"));//回调TCP连接成功
        loginToken = UserData.getLoginToken();
       //连接成功后自动登录，tcp中断重连后，如果登录标志为TRUE,进行登录
        if (UserData.loginFlag) {
            CustomLog.d("TCP网络连接重登陆");
            // With an existing login, IGGAuthBySKRequest is sent. Retry state is cleared only on
            // this path and on the token path, so if neither applies, a pending retry stays
            // scheduled.
            new IGGAuthBySKRequest().onSendMessage();
           //连接重试取消
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
            retryCount = 0;
        } else {
           //如果没登录，但是token不为空，进行登录
            if (!StringUtils.isEmpty(loginToken)) {
                // The token path sends IGGAuthRequest with the token and the bytes of the device
                // id; an empty device id is replaced by a fixed fallback string.
                TelephonyManager tm = (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                String imeistring = tm.getDeviceId(); //imei
                if (StringUtils.isEmpty(imeistring)) {
                    imeistring = "000000000000000";
                }
                new IGGAuthRequest(loginToken, imeistring.getBytes()).onSendMessage();
               //连接重试取消
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                retryCount = 0;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CustomLog.v("onCreate ... ");
        // Crash capture is installed only when UCSManager reports it enabled for this context.
        if (UCSManager.getCrashException(this)) {
           //设定捕捉uncaughtException
            CrashHandler.getInstance().init();
            CustomLog.v("开启崩溃异常捕获...");
        } else {
            CustomLog.v("关闭崩溃异常捕获...");
        }
        VelleRiaCoreService.ccs = this;
        // The connection is closed before SdkInitializer runs, so setup starts without an open
        // socket.
        ConnectionManager.closeConnection();
        SdkInitializer.init(VelleRiaCoreService.ccs);
       //注册广播接收者，用来监听网络连接状态的变化

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver(networkReceiver, filter);
        FileTools.createFolder();

    }

    @Override
    public void onDestroy() {
        // Must pair with registerReceiver in onCreate; Android throws IllegalArgumentException
        // when unregistering a receiver that was never registered.
        unregisterReceiver(networkReceiver);
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // Goes through the synchronized helper, so this change to the field is ordered with
        // ReconnectTask and handleNetworkChange.
        cancelReconnectTimer();
        ConnectionManager.resetConnection();
        ListenerManager.getInstance().notifyServiceDestroy(); // 通知服务已销毁
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, not only the first, so the service listener may be told
        // more than once.
        ListenerManager.getInstance().notifyServiceStart();
        // Asks for the start intent to be redelivered if the process is killed.
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * 网络连接状态发生变化时执行此方法
     *
     * @param intent
     */
    final synchronized void handleNetworkChange(Intent intent) {

        // Stored in mNetworkInfo because ReconnectTask reads it later to decide whether to
        // reconnect.
        mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A broadcast flagged as having no connectivity, or a failed network check, tears down the
        // connection and cancels any pending reconnect before the availability test below runs.
        if ((intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                || !NetWorkTools.isNetWorkConnect(getInstance())) {
            CustomLog.e("网络断开");
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            ConnectionManager.resetConnection();
            ListenerManager.getInstance().dispatchSdkStatus(
                    new UcsReason().setReason(300602).setMsg("网络断开"));
        }

        // With no available active network the method ends here; otherwise, if the TCP link is not
        // ready, it reports 300605 and schedules a reconnect.
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
            return;
        } else {
           //网络连接正常
            CustomLog.e("网络连接成功isConnected:" + ConnectionManager.isReady());
           //如果SDK建立的tcp连接不正常，进行重连
            if (!ConnectionManager.isReady()) {
               //向外回调网络已连接的状态
                ListenerManager.getInstance().dispatchSdkStatus(
                        new UcsReason().setReason(300605).setMsg("网络已连接"));
               //启动重连定时器
                if (reconnectTimer == null) {
                   // 3秒后启动重连
                    CustomLog.e("开启重连定时器");
                    // Only one reconnect is pending at a time: repeated broadcasts within the 3 s
                    // only log, and ReconnectTask clears the field when it runs.
                    reconnectTimer = new Timer();
                    reconnectTimer.schedule(new ReconnectTask(this), 3000);
                } else {
                    CustomLog.e("重连定时器已开启!!!");
                }

            }
        }
    }

    /**
     * 取消重连定时器
     */
    final synchronized void cancelReconnectTimer() {
        // Synchronized on the service, which is the same monitor used by handleNetworkChange and
        // by the block in onConnectionFailed.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Returns the context given to startCurrentService if there is one, else the running service;
     * both are null until one of those has happened.
     */
    public static Context getInstance() {
        if (mContext != null) {
            return mContext;
        }
        return ccs;
    }

    /**
     * Start the core service.
     *
     * @param context
     */
    public static void startCurrentService(Context context) {
        // A null context is ignored and no service is started.
        if (null != context) {
            CustomLog.v("start service ...");
            // Stored before startService, so getInstance can return it once onCreate and the later
            // callbacks run.
            VelleRiaCoreService.mContext = context;

            final Intent serviceIntent = new Intent(context, VelleRiaCoreService.class);
            context.startService(serviceIntent);
        }
    }
}

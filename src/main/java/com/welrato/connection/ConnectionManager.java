/*
 * Drives the TCP link held by SdkInitializer. connect guards against duplicate attempts with
 * tcpConnecting under connectLock and runs a ConnectTask on a new thread. sendPacket packs a
 * request and either queues it on the writer or hands image payloads to a single-thread executor,
 * and it starts a reconnect when the socket is down. The heartbeat (AlarmReceiver) and the
 * heartbeat-timeout reconnect (MsgBackReceiver) are AlarmManager broadcasts; reset, close and a
 * heartbeat reply cancel them. In this class, only clearConnectionState resets tcpConnecting, and
 * until it does, every connect call returns early.
 */
package com.welrato.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welrato.data.UcsReason;
import com.welrato.data.UserData;
import com.welrato.listener.ListenerManager;
import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.CustomLog;
import com.welrato.tools.NetWorkTools;
import com.welrato.tools.StringUtils;
import com.welrato.tools.tcp.packet.DataPacket;
import com.welrato.tools.tcp.packet.IGGAuthRequest;
import com.welrato.tools.tcp.packet.IGGBaseRequest;
import com.welrato.tools.tcp.packet.PackContent;
import com.welrato.tools.tcp.receiver.AlarmReceiver;
import com.welrato.tools.tcp.receiver.MsgBackReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *tcp连接相关管理
 */
public class ConnectionManager{

    /**
     * Checked and set under connectLock in connect, but resetConnection reads it without the lock.
     */
    public static boolean tcpConnecting = false;
    public static Object connectLock = new Object();
    /**
     * One thread, so image uploads run one after another and never overlap.
     */
    private static final ExecutorService imgSendExecutor = Executors.newSingleThreadExecutor();
    /**
     * 60 000 ms: the first beat fires one interval after startHeartbeat, and the next ones follow
     * every 60 s.
     */
    private static final int HEARTBEAT_INTERVAL = 60 * 1000;

    /**
     * Returns null when the socket is down or packing fails. Otherwise it returns the packed
     * content, even when its buffer is null and nothing was sent.
     */
    public static PackContent sendPacket(int action, IGGBaseRequest request){
        if(SdkInitializer.getInstance().isConnected()){
            DataPacket tcpPacket = new TcpPacket();
            PackContent packContent = (PackContent) request.packet(action,request,new PackContent(),0,"");
            if(packContent == null){
                return null;
            }
            tcpPacket.buf = packContent.pack_content;
            if(tcpPacket.buf != null){
                // A non-empty tImgPackSize marks an image whose buffer must go out in pieces, one
                // per "@@@"-separated size, on a separate thread; images go one after another, as
                // they share the one image-send state.
                if(!"".equals(packContent.tImgPackSize)){
                    String[] tImgSize_array = packContent.tImgPackSize.split("@@@");
                    // The split sizes and packet are captured for the executor thread; the caller
                    // gets packContent back before any piece is sent. Example: "800@@@800@@@300"
                    // gives three sizes.
                    imgSendExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 2: 开始上传图片分包
                            UserData.saveImgSendState(2);
                            new ImageUploadTask(tImgSize_array, tcpPacket).run();
                        }
                    });
                }else{
                    // Only queued on the writer thread; a write error later is not reported back
                    // to this caller.
                    SdkInitializer.getInstance().send(tcpPacket);
                }
            }else{
                CustomLog.e("content.pack_content is null");
            }
            return packContent;
        }else{
            // Reconnects only when the network is up and there is a login flag or a saved token.
            // After a kick clears both, sends just log and return null.
            CustomLog.d("SOCKET is closed");
            //重连
            if(NetWorkTools.isNetWorkConnect(VelleRiaCoreService.getInstance())
                    && (UserData.loginFlag ||!StringUtils.isEmpty(UserData.getLoginToken()))){
                CustomLog.d("TCP 开始重连");
                connect();
            }else{
                CustomLog.e("sendPacket loginFlag:" +
                        ""+UserData.loginFlag + "token:" + StringUtils.isEmpty(UserData.getLoginToken()));
            }
            return null;
        }
    }

    /**
     * 发送voip包
     * @param content data
     * @return boolean 是否发送成功
     */
    public static boolean sendVoipPacket(byte[] content){
        // Copies content into a fresh buffer before queuing, so the caller may reuse its array;
        // content must not be null.
        if(SdkInitializer.getInstance().isConnected()){
            DataPacket tcpPacket = new VoipPacket();
            tcpPacket.buf = new byte[content.length];
            System.arraycopy(content, 0, tcpPacket.buf, 0, content.length);
            SdkInitializer.getInstance().send(tcpPacket);
            return true;
        }else{
            CustomLog.e("sendPacket voip socket 断开!!!!");
            return false;
        }
    }

    /**
     * Requires an open socket, a writer that is not closing and a reader that is not reconnecting.
     * A missing writer or reader counts as not ready.
     */
    public static boolean isReady() {
        return SdkInitializer.getInstance().isConnected()
                && (SdkInitializer.getInstance().socketWriter != null
                        ? !SdkInitializer.getInstance().socketWriter.closing : false)   //socket正在准备关闭
                && (SdkInitializer.getInstance().socketReader != null
                        ? !SdkInitializer.getInstance().socketReader.reconnecting : false); //socket重连标志
    }

    /**
     * 重置连接
     */
    public static void resetConnection() {
        // The alarms are always cancelled, but the socket is left alone while a connect is in
        // progress, so this does not close the socket a running ConnectTask is opening.
        stopHeartbeat();
        stopReconnect();
        System.out.println("tcpConnectiong:" + tcpConnecting);
        if (tcpConnecting) {
            return;
        }
        SdkInitializer.getInstance().disconnect();
    }

    /**
     * Unlike resetConnection, this always disconnects, even during a connect.
     */
    public static void closeConnection() {
        stopHeartbeat();
        stopReconnect();
        SdkInitializer.getInstance().disconnect();
    }

    /**
     * 连接
     */
    public static void connect() {
        // Check-and-set under one lock, so only one of two concurrent callers starts a
        // ConnectTask.
        synchronized (connectLock) {
            if (tcpConnecting || isReady()) {
                CustomLog.d("tcp 正在连接中,不需要再连接");
                return;
            }
            if (SdkInitializer.getInstance().isConnected()) {
                // The socket is open but not ready (writer closing or reader reconnecting), so it
                // is dropped first. tcpConnecting is still false at this point, so resetConnection
                // really disconnects.
                resetConnection();
            }
            tcpConnecting = true;
        }
        // 发送socket连接中通知
        ListenerManager.getInstance().dispatchSdkStatus(
                new UcsReason().setReason(300110).setMsg("TCP 连接中"));
        CustomLog.d("TCP 连接中");
        // Returns at once; the outcome arrives later through the connection listener.
        new Thread(new ConnectTask()).start();
    }

    public static void reconnectAfterDelay(){
        // The 3 s sleep runs on the caller's thread while holding the class monitor. Two callers
        // therefore fire after about 3 s and 6 s, and the second usually finds a connect already
        // running and returns. An interrupt skips the reconnect.
        synchronized (ConnectionManager.class) {
            try {
                Thread.sleep(3000);
                if (NetWorkTools.isNetWorkConnect(VelleRiaCoreService.getInstance())
                        && (UserData.loginFlag ||
                        !StringUtils.isEmpty(UserData.getLoginToken()))) {
                    CustomLog.d("TCP 开始重连");
                    connect();
                } else {
                    CustomLog.e("reAutoLogin loginFlag:" +
                            "" + UserData.loginFlag + "token:" + StringUtils.isEmpty(UserData.getLoginToken()));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 心跳闹钟(AlarmReceiver)和心跳超时重连闹钟(MsgBackReceiver)

    private static PendingIntent alarm(Class<?> receiver) {
        // Null while the core service is not running, which makes start and cancel no-ops. The
        // same request code 0 and explicit intent give an equal PendingIntent, so cancel matches
        // the alarm set before.
        Context context = VelleRiaCoreService.getInstance();
        if (context == null) {
            return null;
        }
        Intent i = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancel(Class<?> receiver) {
        PendingIntent sender = alarm(receiver);
        if (sender != null) {
            AlarmManager am = (AlarmManager) VelleRiaCoreService.getInstance().getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    static void startHeartbeat() {
        PendingIntent sender = alarm(AlarmReceiver.class);
        if (sender != null) {
            AlarmManager am = (AlarmManager) VelleRiaCoreService.getInstance().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP, so beats also fire while the device is asleep.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_INTERVAL,
                    HEARTBEAT_INTERVAL, sender);
        }
    }

    static void stopHeartbeat() {
        cancel(AlarmReceiver.class);
    }

    /**
     * 取消心跳超时重连, 收到心跳应答时也调用
     */
    public static void stopReconnect() {
        cancel(MsgBackReceiver.class);
    }

    /**
     * Disconnects without cancelling the heartbeat or reconnect alarms, unlike closeConnection.
     */
    public static void closeSocketConnection() {
        SdkInitializer.getInstance().disconnect();
    }

    /**
     * 清除连接中、鉴权中标志; 登录标志和token保留, 用于重连后重新登录
     */
    public static void clearConnectionState() {
        // Lets the next connect proceed and allows a new auth request; loginFlag and the token are
        // kept.
        synchronized (connectLock) {
            tcpConnecting = false;
        }
        IGGAuthRequest.clearAuthingFlag();
    }
}

/*
 * Keeps one shared registry of SDK callbacks and fans events out to them. Login, re-login and
 * SDK-status listeners are held in lists, and each list is guarded by synchronizing on the list
 * itself. TCP receivers are held in a map keyed by a tag the caller picks, and a single service
 * listener gets start and destroy notices. Callers reach the registry through getInstance() and
 * register with the add or register methods. The connection and service code then call the
 * dispatch and notify methods, which call each listener in list order on the calling thread.
 */
package com.welrato.listener;

import com.welrato.data.UcsReason;
import com.welrato.tools.CustomLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 监听器管理类，用于管理所有回调监听器并提供注册，注销，广播等功能
 *
 */
public class ListenerManager{

    /**
     * Lazily created by getInstance(); the field is public and volatile, and callers should go
     * through getInstance() rather than read it directly.
     */
    public static volatile ListenerManager instance;

    /**
     * Holds ILoginListener entries; add, remove and dispatchLogin all lock on this list, so a
     * registration from another thread waits until a running dispatch finishes.
     */
    private List loginListeners = new ArrayList();

 // 用于保存注册的服务层回调接口
    private IServiceListener serviceListener;
    /**
     * Maps a tag to one ITcpRecvListener; registering again under the same tag replaces the
     * earlier listener.
     */
    private Map tcpRecvListeners = new HashMap();
    private List reLoginListeners = new ArrayList();
    private List sdkStatusListeners = new ArrayList();
 // 获取单例对象
    public static ListenerManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one; the volatile
        // field makes the finished object visible to other threads.
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance == null) {
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 登录结果回调方法
     *
     * @param reason
     */
    public final void dispatchLogin(UcsReason reason) {
        // Each listener is followed by a 100 ms pause, so with three listeners the loop holds the
        // list lock for about 300 ms and blocks add and remove for that time.
        synchronized (loginListeners) {
            for (int i = 0; i < loginListeners.size(); i++) {
                ((ILoginListener) loginListeners.get(i)).onLogin(reason);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is printed and its status restored; the loop carries on with the
                    // next listener, without further pauses.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * 注册登录监听器
     */
    public final void addLoginListener(ILoginListener onLoginListener) {
        synchronized (loginListeners) {
            loginListeners.add(onLoginListener);

        }
    }

    /**
     * 注册重登陆监听器
     */
    public final void addReLoginListener(IReLoginListener reLoginListener) {
        synchronized (reLoginListeners) {
            reLoginListeners.add(reLoginListener);

        }
    }

    public final void addSdkStatusListener(ISdkStatusListener sdkStatusListener) {
        synchronized (sdkStatusListeners) {
            sdkStatusListeners.add(sdkStatusListener);
        }
    }

    /**
     * 调用onServiceStart回调方法
     */
    public final void notifyServiceStart() {

        if (serviceListener != null) {
            serviceListener.onServiceStart();
        }
    }

    /**
     * 设置service的监听器
     *
     * @param serviceListener
     */
    public final void setServiceListener(IServiceListener serviceListener) {
        // A null argument is ignored, so once set, the service listener can be replaced but not
        // cleared through this method.
        if (serviceListener != null) {
            this.serviceListener = serviceListener;
        }
    }

    /**
     * 注册监听器
     *
     * @param tcpRecvListener
     */
    public final void registerTcpListener(String UniqueTag, ITcpRecvListener tcpRecvListener) {
        // A duplicate tag is only logged; the put below still overwrites the earlier listener.
        if (tcpRecvListeners.containsKey(UniqueTag)) {
            CustomLog.d(UniqueTag + "已经存在");
        }
        tcpRecvListeners.put(UniqueTag, tcpRecvListener);
    }

    /**
     * 将收到的消息分发给对应的回调接口
     */
    public final void dispatchTcpMessage(String uniqueTag, int responseId, byte[] data) {
        // A message whose tag has no registered listener is dropped without any log.
        if (tcpRecvListeners.containsKey(uniqueTag)) {
            ((ITcpRecvListener) tcpRecvListeners.get(uniqueTag)).onRecvMessage(responseId, data);
        }
    }

    /**
     * 重连回调方法
     *
     * @param reason
     */
    public final void dispatchReLogin(UcsReason reason) {
        // Unlike dispatchLogin, this loop has no pause between listeners.
        synchronized (reLoginListeners) {
            for (int i = 0; i < reLoginListeners.size(); i++) {
                ((IReLoginListener) reLoginListeners.get(i)).onReLogin(reason);
            }
        }
    }

    /**
     * 注销登录监听器
     *
     */
    public final void removeLoginListener(ILoginListener onLoginListener) {
        synchronized (loginListeners) {
            // Removes the first entry equal to the argument; a listener that was never registered
            // leaves the list unchanged.
            loginListeners.remove(onLoginListener);
        }

    }

    public final void removeSdkStatusListener(ISdkStatusListener sdkStatusListener) {
        synchronized (sdkStatusListeners) {
            sdkStatusListeners.remove(sdkStatusListener);
        }

    }

    /**
     * 调用服务监听器的onServiceDestory()方法
     *
     */
    public final void notifyServiceDestroy() {
        // Does nothing if no service listener was ever set.
        if (serviceListener != null) {
            serviceListener.onServiceDestory();
        }
    }

    public final void dispatchSdkStatus(UcsReason reason) {
        synchronized (sdkStatusListeners) {

            // The core service calls this for TCP and network state changes, each carrying a
            // numeric reason code and a message.
            for (int i = 0; i < sdkStatusListeners.size(); i++) {
                ((ISdkStatusListener) sdkStatusListeners.get(i)).onSdkStatus(reason);
            }
        }
    }

}

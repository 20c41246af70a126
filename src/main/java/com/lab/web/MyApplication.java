/*
 * Application object that sets up process-wide state when the app starts and keeps a small shared
 * registry. onCreate publishes the static instance, stores portrait-oriented screen size and scale
 * into AppInfo, installs the crash handler, loads the saved user profile from the limi2_sp
 * preferences, creates the camera cache folder and configures the image loader and notification
 * manager. Download threads are kept in a lazily built map keyed by message id. getUserInfo
 * fetches the profile from the server and saves it back to preferences. Only after that succeeds
 * does it log in to the IM service and record the user locally.
 */
package com.lab.web;

import android.app.NotificationManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.common.AppInfo;
import com.lab.web.common.Constants;
import com.lab.web.common.file.SharePreferenceUtil;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.lab.web.data.UserInfoData;
import com.lab.web.im.db.UserInfoDBManager;
import com.lab.web.im.db.domain.UserInfo;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.velleRia.IMApplication;
import com.welrato.data.UcsReason;
import com.welrato.listener.ILoginListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends IMApplication {
    public static final String SP_FILE_NAME = "limi2_sp";
    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    public static MyApplication instance;

    public ArrayList<GroupsData> groupsData;
    public ArrayList<PersonalData> personalAllData;

    public List<String> hideHeaderList = new ArrayList<String>();
    private SharePreferenceUtil mSpUtil;

    /**
     * Replaced in onCreate by the profile stored in preferences, and again by getUserInfo when the
     * server answers.
     */
    public UserInfoData userInfoData = new UserInfoData();
    /**
     * Null until the first putThread; getThread and removeThread return null while it is.
     */
    private Map<String, Thread> downLoadThreads;

    public String targetId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        getScreenWH();

        ExceptionHandler crashHandler = ExceptionHandler.getInstance();
        crashHandler.init(getApplicationContext());
        mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
        userInfoData = mSpUtil.getMyInfoData();

        MobclickAgent.openActivityDurationTrack(false);

        // BaseActivity reads camera photos (head_icon.jpg) from this folder and writes thumbnails
        // into it, so the folder is made here before any capture.
        String cameraRootFile = Constants.baseRoot + "/cache/Camera/";
        File directory = new File(cameraRootFile);
        if (!directory.exists()) {
            directory.mkdirs();
        }


        // 初始化ImageLoader配置
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .diskCacheSize(30 * 1024 * 1024).build();
        // The configuration built above gives three loader threads, a frequency-limited memory
        // cache of 2 * 1024 * 1024 bytes holding one size per image, and a 30 MB disk cache.
        ImageLoader.getInstance().init(config);

        // Kept in a static so getNotificationManager can hand it out; that method returns null
        // until this line has run.
        nm = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE); // 通知管理器


    }

    public static synchronized MyApplication getInstance() {
        return instance;

    }

    /**
     * 取得屏幕的尺寸
     */
    private void getScreenWH() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Orientation is normalised so the smaller side becomes the width. A 1920 x 1080 landscape
        // display gives screenWidth 1080 and screenHeight 1920; a square one takes the else branch
        // with equal values.
        if (dm.widthPixels < dm.heightPixels) {
            AppInfo.screenWidth = dm.widthPixels;// 实际的像素，不是屏幕尺寸
            AppInfo.screenHeight = dm.heightPixels;
        } else {

            AppInfo.screenHeight = dm.widthPixels;// 实际的像素，不是屏幕尺寸
            AppInfo.screenWidth = dm.heightPixels;
        }

        AppInfo.density = dm.density;

        float ratio_width = AppInfo.screenWidth / AppInfo.defaultScreenWidth;
        float ratio_height = AppInfo.screenHeight / AppInfo.defaultScreenWidth;
        // After the swap screenHeight is never below screenWidth, so for a positive
        // defaultScreenWidth the minimum is the width ratio.
        AppInfo.ratio = Math.min(ratio_width, ratio_height);

        System.out.println("width : " + AppInfo.screenWidth + "  height : "+ AppInfo.screenHeight);


    }


    /**
     * 获取 SharePreferenceUtil
     *
     * @return
     */
    public synchronized SharePreferenceUtil getSpUtil() {
        // Recreates the helper only if it is missing; onCreate normally sets it already, and both
        // use the same file name.
        if (mSpUtil == null) {
            mSpUtil = new SharePreferenceUtil(this, SP_FILE_NAME);
        }

        return mSpUtil;
    }

    /**
     * 记录该网络连接线程
     *
     * @param msgId
     * @param t
     */
    public synchronized void putThread(String msgId, Thread t) {
        if (downLoadThreads == null) {
            downLoadThreads = Collections.synchronizedMap(new HashMap<String, Thread>());
        }
        // A second put with the same msgId replaces the earlier thread.
        downLoadThreads.put(msgId, t);
        Log.i("yitaitai", "putThread msgId = " + msgId);
    }

    /**
     * 查询该网络连接线程
     *
     * @param msgId
     * @return
     */
    public synchronized Thread getThread(String msgId) {
        Thread result = null;
        if (msgId != null && downLoadThreads != null) {
            Log.i("yitaitai", "getThread msgId = " + msgId);
            result = downLoadThreads.get(msgId);
        }
        return result;
    }

    /**
     * 移除该网络连接线程
     *
     * @param msgId
     * @return
     */
    public synchronized Thread removeThread(String msgId) {
        Thread result = null;
        // Returns the removed thread, or null for a null id, an absent key or no registry yet.
        if (msgId != null && downLoadThreads != null && downLoadThreads.containsKey(msgId)) {
            Log.i("yitaitai", "removeThread msgId = " + msgId);
            result = downLoadThreads.remove(msgId);
        }
        return result;
    }

    public static NotificationManager nm;

    public static NotificationManager getNotificationManager() {
        return nm;
    }

    public void getUserInfo(final String clientUserId) {

        Map<String, Object> params = AppInfo.getCommonParams();
        params.put("UserId", clientUserId);

        String url = "FUserInfo/GetUserPersonalInfo";

        // The request is asynchronous; userInfoData changes only later, inside the callback.
        NetManager.Instance().JSONRequestData(getApplicationContext(), url, params, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing IsBizSuccess or PersonalInfo key throws JSONException. It is
                        // caught below and only printed, so the stored profile is left as it was.
                        boolean IsBizSuccess = jsonObject.getBoolean("IsBizSuccess");
                        if (IsBizSuccess) {

                            Gson gson = new Gson();

                            String personalInfo = jsonObject.getJSONObject("PersonalInfo").toString();

                            Type userType = new TypeToken<UserInfoData>() {
                            }.getType();
                            userInfoData = gson.fromJson(personalInfo, userType);

                            final String id = YunZhiXunIM.readClientUserId(getApplicationContext());
                            if (userInfoData == null) {
                                userInfoData = new UserInfoData();
                            }
                            // The client user id comes from the locally stored IM value and
                            // overwrites whatever the server sent. The profile is saved after
                            // that, so the next onCreate reloads it.
                            userInfoData.ClientUserId = id;
                            mSpUtil.setMyInfoData(userInfoData);

                            // Login runs only after a successful profile fetch; the local user
                            // record is written only on the success code.
                            YunZhiXunIM.login(YunZhiXunIM.readImToken(getApplicationContext()), new ILoginListener() {
                                @Override
                                public void onLogin(UcsReason ucsReason) {
                                    // 300107: 登录成功
                                    if (ucsReason.getReason() == 300107) {
                                        Log.d("YZX", "login success");
                                        UserInfo userBean = new UserInfo(userInfoData.Phone, userInfoData.NickName, 1, 1);
                                        UserInfoDBManager.getInstance().insert(userBean, YunZhiXunIM.readImToken(getApplicationContext()));
                                    } else {
                                        Log.d("YZX", "login fail errorCode = " + ucsReason.getReason() + ",errorMsg = " + ucsReason.getMsg());
                                    }
                                }
                            });

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }
}

package com.lab.web.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyAsyncHandler;
import com.jockeyjs.JockeyHandler;
import com.jockeyjs.JockeyImpl;
import com.lab.pullrefresh.library.PullToRefreshBase;
import com.lab.pullrefresh.library.PullToRefreshWebView;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.activity.publish.PublishActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.common.BASE64Encoder;
import com.lab.web.common.Common;
import com.lab.web.common.Constants;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.PublishParmData;
import com.lab.web.data.SeralizableMap;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lab.tonglu.com.sharelib.ImageHelper;
import lab.tonglu.com.sharelib.ShareHelper;
import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TitleLayout.ClickEvent so that buttons in a header built by createTitle report their
 * taps to titleClickListener on this same view.
 */
public class MyWebView extends PullToRefreshWebView implements TitleLayout.ClickEvent {
    /**
     * Cast to Activity and to BaseActivity in many places, so any context other than a
     * BaseActivity fails at the first such cast.
     */
    private Context mContext;
    /**
     * Optional screen shown when a load fails; if none was set, onReceivedError looks up
     * R.id.error_page in the hosting activity.
     */
    private View mErrorView;
    /**
     * Shared by the progress dialogs of updateBirthday and uploadImgToService. It is also closed
     * when a page finishes or an image resource loads, so a new request replaces the previous
     * reference.
     */
    private Dialog mDialog;
    private WebView mWebView;
    /**
     * Map handed to the page in the DepictIndexNextStep event sent after a search/searchaddpd page
     * finishes loading.
     */
    private Map<String, Object> mParamMap;
    /**
     * Shared instance from JockeyImpl.getDefault(), configured on mWebView in initJockey; every
     * handler and send in this class goes through it.
     */
    private Jockey jockey;
    private MyWebViewListener mListener;
    /**
     * Header last built from page data. It reaches the listener only when it has at least one
     * child view.
     */
    private RelativeLayout mMainTitleLayout;
    private boolean mIsLoadTitle;
    /**
     * Set from the isLoginReload flag of the WebLoad event; ReLoadViewReceiver reloads only while
     * it is true.
     */
    public boolean mIsLoginReload;
    private SelectPicPopupWindow mPopupWindow;

    /**
     * Pending file-chooser callback; ChooseFileCallMethod delivers to it at most once and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;

    private NotifyBackHomeListener mBackHomeListener;
    /**
     * Formats the pull-refresh label as month-day hour:minute in the device's default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Either a path such as site/index appended to the host, or a full URL. It is also the suffix
     * of every event name registered in setJockeyEvents and of every event sent back.
     */
    private String mSubUrl;
    private boolean mIsHideBackView = false;
    /**
     * Set by ShowLoginWeb and DidPay. It is returned to the host after login and opened in a new
     * page after a successful payment.
     */
    private String mCallbackUrl = null;
    /**
     * False until the first pull-down refresh, which does a full loadUrl. Every later refresh only
     * reloads the current page.
     */
    private boolean isHasLoaded = false;

    /**
     * Broadcast action for ReLoadViewReceiver; any sender must use this exact string, spelling
     * included.
     */
    public static final String ACTION_RELOAD_VIEW = "ation.reload.view";
    private ReLoadViewReceiver reLoadViewReceiver = null;
    /**
     * Time in milliseconds when the Sendsms event arrived; getSmsInPhone ignores inbox messages
     * dated earlier than this.
     */
    private long mCallDate;
    private final Uri SMS_URI_INBOX = Uri.parse("content://sms/inbox");
    private SmsObserver mSmsObserver;
    private SMSReceiver mSmsReceiver;

    /**
     * Sender filter for the SMS scan: a message matches when this text contains the sender's
     * address.
     */
    private String mListenerPhone = "";
    /**
     * Body filter for the SMS scan: a message matches when its body contains this text, so an
     * empty value lets every recent message match.
     */
    private String mMsgContent = "";
    /**
     * Makes sure SendsmsCallback is sent at most once per Sendsms request, even when both the
     * observer and the receiver fire.
     */
    private boolean mIsReadSms = false;
    private boolean isLoadCurPage;
    /**
     * Server-side folder name taken from DidUploadImg and sent with the next uploadImgToService
     * call.
     */
    private String EnumPathName;

    /**
     * The one- and two-argument constructors chain down to this one. Each level stores the context
     * and runs init, so the web view is set up on every construction path.
     */
    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public MyWebView(Context context) {
        this(context, null);
        mContext = context;
        init();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        init();
    }

    /**
     * Must run after construction, because jockey is assigned in init. The path given here is
     * baked into every handler's event name at this moment, so a later LoadUrl with another path
     * does not re-key the handlers.
     */
    public void initData(MyWebViewListener listener, String subUrl) {
        mListener = listener;
        mSubUrl = subUrl;
        setJockeyEvents();
    }

    public void setParam(Map<String, Object> param) {
        mParamMap = param;
    }

    public void setBackHomeListener(NotifyBackHomeListener listener) {
        mBackHomeListener = listener;
    }

    /**
     * A non-empty argument replaces mSubUrl, while null or empty keeps the current page.
     * AppInfo.PreUrl gets the raw argument either way, so LoadUrl(null) sets it to null.
     * doPullRefreshing then triggers onPullDownToRefresh, which loads the first time and reloads
     * afterwards.
     */
    public void LoadUrl(String subUrl) {
        AppInfo.PreUrl = subUrl;
        if (!TextUtils.isEmpty(subUrl)) {
            mSubUrl = subUrl;
        }
        doPullRefreshing(true, 0);
    }

    /**
     * Forwards the stored header only when it is non-empty and a listener exists. This lets a
     * header built while this view was not current be shown later.
     */
    public void setTitleLayout() {
        if (mMainTitleLayout != null && mMainTitleLayout.getChildCount() > 0) {
            if (mListener != null) {
                mListener.updateTitle(mMainTitleLayout);
            }
        }
    }

    /**
     * Replaces the stored header and immediately offers it to the listener under the same rules.
     */
    public void setTitleLayout(RelativeLayout relativeLayout) {
        mMainTitleLayout = relativeLayout;
        setTitleLayout();
    }

    /**
     * False when no dialog has ever been created.
     */
    public boolean isShowDialog() {
        boolean isShowing = false;
        if (mDialog != null) {
            isShowing = mDialog.isShowing();
        }
        return isShowing;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Configures the refreshable WebView for JavaScript, wide viewport, DOM storage, database, app
     * cache and geolocation, then wires Jockey and the pull-down handler.
     */
    private void init() {
        mWebView = getRefreshableView();
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);

        // Geolocation permissions are stored in the app-private "database" directory.
        String dir = mContext.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(dir);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);
        // App cache limit of 1024 * 1024 * 8 = 8,388,608 bytes, stored in the app's cache
        // directory.
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = mContext.getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // An explicit database path is set only below KitKat, using the file path of the app
        // database named xwpf.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File databasePath = mContext.getDatabasePath("xwpf");
            settings.setDatabasePath(databasePath.getPath());
        }

        initJockey();
        setOnRefreshListener(new OnRefreshListener<WebView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
                // The first pull-down builds the full URL and loads it; later pulls call reload,
                // so a changed mSubUrl alone does not load a new page.
                if (!isHasLoaded) {
                    isHasLoaded = true;
                    String url;
                    if (mSubUrl != null && (mSubUrl.contains("http://") || mSubUrl.contains("https://"))) {
                        url = mSubUrl;
                    } else {
                        url = "http://web.example/" + mSubUrl;
                    }
                    System.out.println(url);
                    if (mWebView != null) {
                        mWebView.loadUrl(url);
                    }
                } else if (mWebView != null) {
                    mWebView.reload();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {

            }
        });

    }

    private void clearWebViewCache() {
        //清理Webview缓存数据库
        try {
            mContext.deleteDatabase("webview.db");
            mContext.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //WebView 缓存文件
        String appCachePath = mContext.getApplicationContext().getCacheDir().getAbsolutePath();
        File appCacheDir = new File(appCachePath);

        String dir = mContext.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        File webviewCacheDir = new File(dir);
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * Deletes depth-first: a directory's children are removed before the directory itself, because
     * File.delete does not remove a non-empty directory. A path that does not exist is only
     * logged.
     */
    public void deleteFile(File file) {
        Log.i("yitaitai", "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // Runs for files too; a second delete of a file that is already gone just returns
            // false.
            file.delete();
        } else {
            Log.e("yitaitai", "delete file no exists " + file.getAbsolutePath());
        }
    }

    public void setErrorView(View view) {
        mErrorView = view;
    }

    /**
     * The WebViewClient is handed to Jockey after jockey.configure(mWebView), not set on the
     * WebView directly. The chrome client, by contrast, is set straight on mWebView.
     */
    public void initJockey() {
        jockey = JockeyImpl.getDefault();
        jockey.configure(mWebView);
        jockey.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mDialog != null) {
                    mDialog.cancel();
                }
                System.out.println("webview load finish!!");
                Map<Object, Object> obj = new HashMap<Object, Object>();
                obj.put("url", mSubUrl);
                if ("site/index".equals(mSubUrl)) {
                    obj.put("versionCode", AppInfo.getCurVersionCode(mContext));
                }
                System.out.println("send WebLoadCallback-" + mSubUrl);
                jockey.send("WebLoadCallback-" + mSubUrl, view, obj);
                // Pages whose path contains search/searchaddpd also receive mParamMap 100 ms later
                // as DepictIndexNextStep, through a Handler on the current thread.
                if (mSubUrl.contains("search/searchaddpd")) {
                    Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jockey.send("DepictIndexNextStep-" + mSubUrl, view, mParamMap);
                        }
                    }, 100);
                }
                // Ends the pull animation and stamps the label with the current time.
                onPullDownRefreshComplete();
                setLastUpdateTime();
                mWebView.invalidate();
                // hideHeaderList is filled by DidInit. If the finished URL contains any listed
                // fragment, the listener receives a null header.
                for (String hideUrl : MyApplication.getInstance().hideHeaderList) {
                    if (url.contains(hideUrl) && mListener != null) {
                        mListener.updateTitle(null);
                    }
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d("zhang", url);
                if (url.contains(".jpeg") || url.contains(".png") || url.contains(".ico")) {
                    onPullDownRefreshComplete();
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mWebView.setVisibility(View.GONE);
                if (mErrorView == null) {
                    mErrorView = ((Activity) mContext).findViewById(R.id.error_page);
                }
                mErrorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mErrorView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        LoadUrl(null);
                    }
                });
                mErrorView.setVisibility(View.VISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mWebView.setVisibility(View.VISIBLE);
                if (url.contains("http://web.example")) {
                    String subUrl;
                    subUrl = url.replace("http://web.example/", "");
                    if (subUrl.contains("&returnUrl")) {
                        subUrl = subUrl.substring(0, subUrl.indexOf("&returnUrl"));
                    }
                    if (subUrl.contains("?returnUrl")) {
                        subUrl = subUrl.substring(0, subUrl.indexOf("?returnUrl"));
                    }
                    if (subUrl.contains("?redirect_url")) {
                        subUrl = subUrl.substring(0, subUrl.indexOf("?redirect_url"));
                    }
                    try {
                        // Decodes percent-escapes so the result compares equal to paths stored in
                        // AppInfo.PreUrl.
                        subUrl = URLDecoder.decode(subUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // A link to the page last loaded through LoadUrl is swallowed, so no second
                    // activity is stacked for the same page.
                    if (subUrl.equals(AppInfo.PreUrl)) {
                        return true;
                    }
                    System.out.println("内跳转：" + subUrl);
                    // Every other same-host link opens its own BaseActivity with the decoded path
                    // as url, using request code 2.
                    Intent intent = new Intent();
                    intent.putExtra("url", subUrl);
                    intent.setClass(mContext, BaseActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 2);

                    return true;
                }
                if (url.contains("http://")) {
                    System.out.println("外部链接：" + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ((Activity) mContext).startActivity(intent);
                    return true;
                }
                if (url.startsWith("webviewplus://")) {
                    Log.d("yitaitai", "webviewplus");
                    try {
                        String json = URLDecoder.decode(url.replace("webviewplus://", ""), "utf-8");
                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<Object, Object>>() {
                        }.getType();
                        Map<Object, Object> jsonMap = gson.fromJson(json, type);
                        String action = jsonMap.get("action").toString();
                        Map<Object, Object> payloadMap = (Map<Object, Object>) jsonMap.get("data");
                        if ("title".equals(action)) {
                            createTitle(payloadMap);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        // Replaces JavaScript alerts with toasts and grants location requests.
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback
                    callback) {
                // Grants location to every requesting origin; retain false means the grant is not
                // remembered for later requests.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        };
        mWebView.setWebChromeClient(chromeClient);
    }

    /**
     * Builds a native header from the payload's header map and wires its clicks back to this view.
     * The listener is updated only if this view is the activity's current web view; otherwise the
     * header is stored for setTitleLayout. A payload without a header clears the title.
     */
    private void createTitle(Map<Object, Object> payload) {
        if (payload.get("header") != null) {
            TitleLayout titleLayout = new TitleLayout(mContext, (Map<Object, Object>) payload.get("header"));
            titleLayout.setTitleClickEvent(this);
            if (mIsHideBackView && titleLayout.getBackView() != null) {
                titleLayout.getBackView().setVisibility(View.GONE);
            }
            mMainTitleLayout = titleLayout;
            MyWebView curWebView = ((BaseActivity) mContext).getCurWebView();
            if (mMainTitleLayout.getChildCount() > 0 && curWebView == this) {
                if (mListener != null) {
                    mListener.updateTitle(mMainTitleLayout);
                }
            }
        } else {
            if (mListener != null) {
                mListener.updateTitle(null);
            }
        }
    }


    /**
     * Each event name is a base name plus "-" plus mSubUrl as it is at this moment. A page at
     * site/index must therefore send WebLoad-site/index, and it receives replies such as
     * WebLoadCallback-site/index.
     */
    private void setJockeyEvents() {
        jockey.on("image", new JockeyAsyncHandler() {
            protected void doPerform(Map<Object, Object> payload) {

            }
        });
        jockey.on("save", new JockeyHandler() {
            protected void doPerform(Map<Object, Object> payload) {

            }
        });
        jockey.on("get", new JockeyHandler() {
            protected void doPerform(Map<Object, Object> payload) {

            }
        });

        // Adds a contact from the payload's name and number; the success toast appears only if the
        // contact row was created.
        jockey.on("addContact-" + mSubUrl, new JockeyHandler() {
            protected void doPerform(Map<Object, Object> payload) {
                if (payload != null) {
                    String name = (String) payload.get("name");
                    String phone = (String) payload.get("number");
                    Uri uri = insertContact(mContext, name, phone);
                    if (uri != null) {
                        Toast.makeText(mContext, "成功保存商家手机号至联系人！", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        jockey.on("DidCall-" + mSubUrl, new JockeyHandler() {
            protected void doPerform(Map<Object, Object> payload) {
                if (payload != null) {
                    System.out.println("DidCall-" + mSubUrl + " params " + payload);
                    String tel = (String) payload.get("number");
                    if (tel != null) {
                        Uri uri = Uri.parse("tel:" + tel);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        ((Activity) mContext).startActivity(intent);
                    }
                }
            }
        });

        // Sent by the page at startup. closePullRefresh turns off pull-to-refresh, isLoginReload
        // subscribes this view to reload broadcasts, and the same payload may carry the header.
        jockey.on("WebLoad-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                if (payload != null) {
                    System.out.println("WebLoad-" + mSubUrl + " params " + payload);
                    boolean closePullRefresh = AppInfo.ParseBoolean(payload.get("closePullRefresh"));
                    System.out.println("closePullRefresh  " + closePullRefresh);
                    if (closePullRefresh) {
                        setPullRefreshEnabled(false);
                    }
                    mIsLoginReload = AppInfo.ParseBoolean(payload.get("isLoginReload"));
                    if (mIsLoginReload) {
                        System.out.println("注册广播 登录状态改变 更新页面事件：" + mSubUrl);
                        RegisterReLoadView();
                    }

                    createTitle(payload);

                }
            }
        });

        // Replaces the app-wide hideHeaderList. Each data item whose isHeaderHidden is true adds
        // its url, and a missing data list leaves the list empty.
        jockey.on("DidInit-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidInit-" + mSubUrl + " params " + payload);
                MyApplication.getInstance().hideHeaderList.clear();
                List<Object> data = (List<Object>) payload.get("data");
                for (int i = 0; data != null && i < data.size(); i++) {
                    Map<Object, Object> item = (Map<Object, Object>) data.get(i);
                    boolean isHideHeader = AppInfo.ParseBoolean(item.get("isHeaderHidden"));
                    if (isHideHeader) {
                        MyApplication.getInstance().hideHeaderList.add((String) item.get("url"));
                    }
                }
            }
        });

        // Overwrites the global login flag with the page's LoginStatus value.
        jockey.on("LoginStatus-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("LoginStatus-" + mSubUrl + " params " + payload);
                AppInfo.isLogin = AppInfo.ParseBoolean(payload.get("LoginStatus"));
            }
        });
        // With isShowNative true, opens a native screen by class name. For example, value Order
        // resolves to com.lab.web.activity.natives.OrderActivity, and the whole payload is passed
        // as "data". Otherwise the url opens in a new BaseActivity.
        jockey.on("ShowWeb-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("ShowWeb-" + mSubUrl + " params " + payload);
                boolean IsPushNative = AppInfo.ParseBoolean(payload.get("isShowNative"));
                if (IsPushNative) {
                    String value = (String) payload.get("value");
                    try {
                        Class activityClass = Class.forName("com.lab.web.activity.natives." + value + "Activity");
                        Intent intent = new Intent(mContext, activityClass);
                        SeralizableMap dataMap = new SeralizableMap();
                        dataMap.setMap(payload);
                        intent.putExtra("data", dataMap);
                        ((Activity) mContext).startActivityForResult(intent, 2);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "未换到该类", Toast.LENGTH_LONG).show();
                    }
                } else {
                    String url = (String) payload.get("url");
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    intent.setClass(mContext, BaseActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 2);
                }
            }
        });
        // Keeps callbackUrl on this view for getCallbackUrl and HideLoginWeb, then opens the login
        // page in a new BaseActivity with request code 2.
        jockey.on("ShowLoginWeb-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("ShowLoginWeb-login/index params " + payload);
                mCallbackUrl = (String) payload.get("callbackUrl");
                System.out.println("显示登录页面的回调地址：" + mCallbackUrl);
                Intent intent = new Intent();
                intent.putExtra("url", (String) payload.get("url"));
                intent.setClass(mContext, BaseActivity.class);
                ((Activity) mContext).startActivityForResult(intent, 2);
            }
        });
        // Clears the stored user id and resets the cart count to zero. AppInfo.isLogin is left
        // unchanged.
        jockey.on("DidLogout-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidLogout-" + mSubUrl + " params " + payload);
                MyApplication.getInstance().getSpUtil().setUserId(null);
                MyApplication.getInstance().getSpUtil().setNowCompleteLogin(true);
                AppInfo.shopcartNum = 0;
            }
        });
        // Closes the login activity with RESULT_OK, code 1, result 1 and the stored callbackUrl.
        // PreUrl is cleared so the next same-host link is not swallowed as a repeat.
        jockey.on("HideLoginWeb-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("HideLoginWeb-" + mSubUrl + " params " + payload);

                Toast.makeText(mContext, "登录成功！", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("code", 1);
                intent.putExtra("callbackUrl", MyWebView.this.mCallbackUrl);
                intent.putExtra("result", 1);
                ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity) mContext).finish();
                AppInfo.PreUrl = "";
            }
        });
        jockey.on("ShowModal-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("ShowModal-" + mSubUrl + " params " + payload);
                String text = (String) payload.get("text");
                System.out.println("Toast：" + text);
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });

        // A negative index from the page is clamped to 0. FLAG_ACTIVITY_CLEAR_TOP returns to an
        // existing MainMultiActivity and removes the activities above it.
        jockey.on("ShowFooter-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("ShowFooter-" + mSubUrl + " params " + payload);
                AppInfo.PreUrl = "";
                int index = AppInfo.ParseInteger(payload.get("index"));
                if (index < 0) {
                    index = 0;
                }
                Intent intent = new Intent();
                intent.putExtra("index", index);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(mContext, MainMultiActivity.class);
                ((Activity) mContext).startActivity(intent);
            }
        });

        // Same return to MainMultiActivity as ShowFooter, but always with tab index 3.
        jockey.on("RegisterSuccess-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                Intent intent = new Intent();
                intent.putExtra("index", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(mContext, MainMultiActivity.class);
                ((Activity) mContext).startActivity(intent);
            }
        });

        // Identical to RegisterSuccess: returns to tab index 3 with CLEAR_TOP.
        jockey.on("BackHomeUser-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                Intent intent = new Intent();
                intent.putExtra("index", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(mContext, MainMultiActivity.class);
                ((Activity) mContext).startActivity(intent);
            }
        });
        // Closes the activity with code 2. The payload is wrapped in a SeralizableMap as result,
        // and the result is null when the page sent no payload.
        jockey.on("DidBackAndReload-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("on ClosePage!!! ");
                SeralizableMap resultMap = null;
                if (payload != null) {
                    resultMap = new SeralizableMap();
                    resultMap.setMap(payload);
                }
                Intent intent = new Intent();
                intent.putExtra("code", 2);
                intent.putExtra("result", resultMap);
                ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                ((Activity) mContext).finish();
                AppInfo.PreUrl = "";
            }
        });

        // Stores the cart count when number is present and shows a warning toast otherwise. The
        // listener's showRiceBag runs in both cases.
        jockey.on("DidCartAnimation-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidCartAnimation-" + mSubUrl + " params " + payload);
                System.out.println("购物车数量：" + payload.get("number"));
                if (payload.get("number") != null) {
                    AppInfo.shopcartNum = AppInfo.ParseInteger(payload.get("number"));
                } else {
                    Toast.makeText(mContext, "购物车数量异常！", Toast.LENGTH_SHORT).show();
                }
                if (mListener != null) {
                    mListener.showRiceBag();
                }
            }
        });
        // Stores callbackUrl on this view and in AppInfo along with the order id. Only the
        // ALiPayType type starts a payment, through getAlipayInfo.
        jockey.on("DidPay-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidPay-" + mSubUrl + " params " + payload);
                String type = (String) payload.get("type");
                String s = (String) payload.get("orderName");
                String orderId = (String) payload.get("orderId");
                double orderPrice = AppInfo.ParseDouble(payload.get("orderPrice"));
                AppInfo.cutOutTwoNum(orderPrice);

                String userId = (String) payload.get("UserId");
                mCallbackUrl = (String) payload.get("callbackUrl");
                AppInfo.callbackUrl = mCallbackUrl;
                AppInfo.orderId = orderId;
                if ("ALiPayType".equals(type)) {
                    //支付宝支付
                    getAlipayInfo(userId, orderId);
                } else if ("WeChatPay".equals(type)) {
                    //微信支付
                }

            }
        });
        // A number is always stored as the cart count and passed to the listener.
        jockey.on("DidCartNumber-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidCartNumber-" + mSubUrl + " params " + payload);
                System.out.println("购物车数量：" + payload.get("number"));
                AppInfo.shopcartNum = AppInfo.ParseInteger(payload.get("number"));
                if (mListener != null) {
                    mListener.shopcartNum(AppInfo.shopcartNum);
                }
            }
        });
        // Any non-null UserId is turned into text with + "". The login flag is set to true even
        // when UserId is missing.
        jockey.on("DidUserId-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidUserId-" + mSubUrl + " params " + payload);
                String userId = payload.get("UserId") != null ? payload.get("UserId") + "" : null;
                AppInfo.isLogin = true;
                if (userId != null) {
                    MyApplication.getInstance().getSpUtil().setUserId(userId);
                    MyApplication.getInstance().getSpUtil().setNowCompleteLogin(true);
                }
            }
        });
        jockey.on("ToggleTitle-" + mSubUrl, new JockeyHandler() {

            @Override
            protected void doPerform(Map<Object, Object> payload) {
                if (mListener != null) {
                    mListener.toggleTitle();
                }
            }
        });
        // Delegates to share with the page's title, text, image and link.
        jockey.on("DidShare-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                share(payload);
            }
        });
        // Finishes the activity without setting a result and clears PreUrl.
        jockey.on("DidBack-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                ((Activity) mContext).finish();
                AppInfo.PreUrl = "";
            }
        });
        // Echoes the same payload back as DidImageCallback after 500 ms.
        jockey.on("DidImage-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jockey.send("DidImageCallback-" + mSubUrl, mWebView, payload);
                    }
                }, 500);

            }
        });

        // Opens a date picker set to the page's curDate and keeps userId for the upload. Resetting
        // isUpdateBirthday lets exactly one date choice reach updateBirthday.
        jockey.on("DateChoose-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                mUserId = (String) payload.get("userId");
                String dateTime = (String) payload.get("curDate");
                final Date date = AppInfo.StringToDateShort(dateTime);
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.setTime(date);

                isUpdateBirthday = false;
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        dateListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Logs an analytics event by tag, and adds the label only when it is not empty.
        jockey.on("EventUmeng-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                String event = (String) payload.get("tag");
                String label = (String) payload.get("label");
                if (AppInfo.isEmpty(label)) {
                    MobclickAgent.onEvent(mContext, event);
                } else {
                    MobclickAgent.onEvent(mContext, event, label);
                }
            }
        });
        // Logs an analytics event with a key-value map; a payload of the wrong shape is ignored.
        jockey.on("KVEventUmeng-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                try {
                    String event = (String) payload.get("tag");
                    Map<String, String> map = (Map<String, String>) payload.get("map");
                    MobclickAgent.onEvent(mContext, event, map);
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
        // Keeps the folder name and opens the picture chooser with a null callback. Nothing is
        // delivered through ChooseFileCallMethod on this path; EnumPathName is read later by
        // uploadImgToService.
        jockey.on("DidUploadImg-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                System.out.println("DidUserId-" + mSubUrl + " params " + payload);
                EnumPathName = (String) payload.get("EnumPathName");
                ChooseFile(null);
            }
        });

        // Reloads the current page through the same pull-refresh path as a manual pull.
        jockey.on("DidReload-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                LoadUrl(null);
            }
        });

        // Starts watching for an incoming verification SMS. The sender and body filters and the
        // start time are reset on every request, but the inbox observer and SMS receiver are
        // registered only once, until AutoGetSmsCode or unRegisterReLoad releases them.
        jockey.on("Sendsms-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                mIsReadSms = false;
                System.out.println("Sendsms-" + mSubUrl + " params " + payload);
                mListenerPhone = (String) payload.get("tel");
                mMsgContent = (String) payload.get("content");
                mCallDate = new Date().getTime();
                if (mSmsObserver == null) {
                    mSmsObserver = new SmsObserver(smsHandler);
                    mContext.getContentResolver().registerContentObserver(SMS_URI_INBOX, true, mSmsObserver);
                    mSmsReceiver = new SMSReceiver();
                    mContext.registerReceiver(mSmsReceiver, new IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION));
                }
            }
        });
        // Stores the user id and the page-supplied IM tokens, then asks the application to load
        // that user's profile.
        jockey.on("DidNativeLogin-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {

                String userId = (String) payload.get("UserId");
                String imToken = (String) payload.get("LoginToken");
                String clientUserId = (String) payload.get("ClientUserId");
                MyApplication.getInstance().getSpUtil().setUserId(userId);
                YunZhiXunIM.writeUserId(mContext, userId);
                YunZhiXunIM.writeImToken(mContext, imToken);
                YunZhiXunIM.writeClientUserId(mContext, clientUserId);
                MyApplication.getInstance().getUserInfo(userId);
            }
        });
        // Shows or hides the soft keyboard through BaseActivity, according to showKeyBoard.
        jockey.on("KeyBoard-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                boolean isShowKeyboard = AppInfo.ParseBoolean(payload.get("showKeyBoard"));
                if (isShowKeyboard) {
                    ((BaseActivity) mContext).showKeyboard(500);
                } else {
                    ((BaseActivity) mContext).hideKeyboard();
                }
            }
        });
        // Opens PublishActivity with the answer data under request code 21, so its result is told
        // apart from the code-2 page results.
        jockey.on("DidPublishAnswer-" + mSubUrl, new JockeyHandler() {
            @Override
            protected void doPerform(Map<Object, Object> payload) {
                PublishParmData data = new PublishParmData();
                data.answerid = AppInfo.ParseInteger(payload.get("answerid"));
                data.topicId = (String) payload.get("TopicId");
                data.content = (String) payload.get("content");
                data.roundtableId = (String) payload.get("roundtableid");
                data.relationtype = AppInfo.ParseInteger(payload.get("relationtype"));

                Intent intent = new Intent();
                intent.putExtra("data", data);
                intent.setClass(mContext, PublishActivity.class);
                ((Activity) mContext).startActivityForResult(intent, 21);
            }
        });
    }


    /**
     * The guard lets only the first onDateSet reach updateBirthday until DateChoose resets it. The
     * month is zero-based and nothing is zero-padded, so monthOfYear 4 with day 5 gives month 5
     * and day 5 in the year-month-day text.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!isUpdateBirthday) {
                isUpdateBirthday = true;
                String chooseDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                System.out.println(chooseDate);
                updateBirthday(mUserId, chooseDate);
            }
        }
    };

    /**
     * User id taken from the last DateChoose event and used by dateListener.
     */
    String mUserId = "";
    boolean isUpdateBirthday = false;

    /**
     * Posts the new birthday to FUserInfo/UserInfoUpdate behind a cancelable progress dialog. When
     * IsBizSuccess is true the page gets DateChooseCallback with the same date text. A null
     * response counts as a failure and shows a toast.
     */
    private void updateBirthday(String userId, final String date) {
        mDialog = ProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.loading), true, true);
        String subUrl = "FUserInfo/UserInfoUpdate";
        Map<String, Object> params = AppInfo.getCommonParams();
        params.put("UserId", userId);
        params.put("Birthday", date);
        NetManager.Instance().JSONRequestData(mContext, subUrl, params, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                if (response != null) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            Map<Object, Object> obj = new HashMap<Object, Object>();
                            obj.put("date", date);
                            jockey.send("DateChooseCallback-" + mSubUrl, mWebView, obj);
                        } else {
                            Toast.makeText(mContext, "修改生日失败！", Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    Toast.makeText(mContext, "更新失败!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void uploadImgToService(String path) {
        if (!AppInfo.isEmpty(path)) {
            mDialog = ProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.loading), true, true);
            String subUrl = "File/ImageNewUpload";
            Map<String, Object> params = AppInfo.getCommonParams();
            params.put("EnumPathName", EnumPathName);
            File file = new File(path);
            params.put("EnumImgSuffix", Common.getFileType(file));

            byte[] bt = Common.getBytesFromFile(file);

            // A null byte array means the file could not be read, so the dialog is closed and no
            // request is sent.
            if (bt == null) {
                Toast.makeText(mContext, "请重新选择图片！", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }

            } else {
                params.put("Files", BASE64Encoder.encode(bt));
                NetManager.Instance().ImgJSONRequestData(mContext, subUrl, params, new NetManager.ResultCallback() {
                    @Override
                    public void resultData(String response) {
                        if (response != null) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                                if (isBizSuccess) {
                                    String servicePath = responseObj.getString("FileName");
                                    Map<Object, Object> obj = new HashMap<Object, Object>();
                                    obj.put("data", servicePath);
                                    obj.put("src", "http://img.example/" + servicePath);
                                    jockey.send("UploadImgCallback-" + mSubUrl, mWebView, obj);
                                } else {
                                    Toast.makeText(mContext, "上传图片失败！", Toast.LENGTH_SHORT).show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            Toast.makeText(mContext, "更新失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }


    /**
     * Tells the page its publish button was tapped.
     */
    public void publishClick() {
        jockey.send("PublishClick-" + mSubUrl, mWebView);
    }

    private JSONObject MapToJson(Map<Object, Object> map) {
        JSONObject object = null;
        Gson gson = new Gson();
        try {
            object = new JSONObject(gson.toJson(map));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        setLastUpdatedLabel(text);
    }

    /**
     * Zero gives an empty label; any other value is formatted with mDateFormat.
     */
    private String formatDateTime(long time) {
        return (0 == time) ? "" : mDateFormat.format(new Date(time));
    }

    /**
     * Routes a header tap by the button's value. An empty value sends ClickButtonCallback with the
     * button's params. ArrowDown flips the icon and sends UpdateLoadAnswerDetail, and any other
     * value is sent as its own event name with the params.
     */
    @Override
    public void titleClickListener(View v, final Map<Object, Object> childMap) {
        String value = (String) childMap.get("value");
        Map<Object, Object> params = (Map<Object, Object>) childMap.get("params");

        if (!TextUtils.isEmpty(value)) {
            if ("ArrowDown".equals(value)) {

                IconFontView textView = (IconFontView) v;
                Map<String, Object> map = new HashMap<String, Object>();
                boolean type = true;
                // The tag must already hold an Integer. A tag of 100 switches to the up arrow,
                // sets 101 and sends type false; any other tag switches back to the down arrow,
                // sets 100 and sends type true.
                if ((Integer) textView.getTag() == 100) {
                    type = false;
                    textView.setTag(101);
                    Drawable drawable = mContext.getResources().getDrawable(R.mipmap.icon_arrow_up_solid);
                    // Arrow bounds are 12.8 by 6.4 dp, converted to pixels, keeping the icon at a
                    // 2:1 ratio.
                    drawable.setBounds(new Rect(0, 0, AppInfo.dipTopx(mContext, 12.8f), AppInfo.dipTopx(mContext, 6.4f)));
                    textView.setCompoundDrawables(null, null, null, drawable);
                    textView.setCompoundDrawablePadding(0);
                } else {
                    type = true;
                    v.setTag(100);
                    Drawable drawable = mContext.getResources().getDrawable(R.mipmap.icon_arrow_down_solid);
                    drawable.setBounds(new Rect(0, 0, AppInfo.dipTopx(mContext, 12.8f), AppInfo.dipTopx(mContext, 6.4f)));
                    textView.setCompoundDrawables(null, null, null, drawable);
                    textView.setCompoundDrawablePadding(0);
                }
                map.put("type", type);
                jockey.send("UpdateLoadAnswerDetail-" + mSubUrl, mWebView, map);

            } else {
                jockey.send(value + "-" + mSubUrl, mWebView, params);
            }
        } else {
            jockey.send("ClickButtonCallback-" + mSubUrl, mWebView, params);
            System.out.println("send ClickButtonCallback：" + params);
        }
    }

    private void share(Map<Object, Object> payload) {
        // A shareTo of QQ selects QQ; every other value, including a missing one, shares to a
        // WeChat session with the default head bitmap.
        ShareHelper.share(mContext, "QQ".equals(payload.get("shareTo")) ? ShareHelper.ShareTo.QQ : ShareHelper.ShareTo.WXSESSION,
                (String) payload.get("title"), (String) payload.get("text"), (String) payload.get("imageUrl"),
                (String) payload.get("link"), ImageHelper.getdefaultBitmap(mContext, R.mipmap.nor_head));
    }

    public String getCallbackUrl() {
        return mCallbackUrl;
    }

    /**
     * Called by the host after a login activity returns. It passes the result code and callback
     * URL back to the page as ShowLoginWebCallback.
     */
    public void clickLoginCompletion(int resultCode, String callbackUrl) {
        System.out.println("callbackUrl : " + callbackUrl);
        Map<Object, Object> obj = new HashMap<Object, Object>();
        obj.put("result", resultCode);
        obj.put("callbackUrl", callbackUrl);
        jockey.send("ShowLoginWebCallback-" + mSubUrl, mWebView, obj);
        System.out.println("send ShowLoginWebCallback-" + mSubUrl + " params " + obj);
    }

    /**
     * Sends data returned by a child page to this page as CallbackData.
     */
    public void PageBackCallback(Map<Object, Object> params) {
        System.out.println("send CallbackData " + params);
        jockey.send("CallbackData-" + mSubUrl, mWebView, params);
    }


    /**
     * 设置标题栏是否显示返回按钮，默认显示
     *
     * @param isHideBackView
     */
    public void setIsHideBackView(boolean isHideBackView) {
        mIsHideBackView = isHideBackView;
    }

    /**
     * Stores the callback and shows the photo popup at the bottom of R.id.main_layout. Closing the
     * popup hands null to any callback that is still pending, so the page is not left waiting.
     */
    public void ChooseFile(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        mPopupWindow = new SelectPicPopupWindow((Activity) mContext, itemsOnClick);
        mPopupWindow.setDismissWindowListener(new SelectPicPopupWindow.DismissWindowListener() {
            @Override
            public void dismissEvent() {
                Log.d("zhang", "popwindow dissmiss listener");
                ChooseFileCallMethod(null);
            }
        });
        mPopupWindow.showAtLocation((View) ((Activity) mContext).findViewById(R.id.main_layout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // The popup is dismissed before the chosen action starts.
        public void onClick(View v) {
            String fileName;
            String path;
            mPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo://拍照
                    new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    // The camera always writes to head_icon.jpg under Constants.baseRoot
                    // /cache/Camera/, so each new photo replaces the last one; request code 4
                    // marks it.
                    fileName = "head_icon.jpg";
                    path = Constants.baseRoot + "/cache/Camera/";
                    File out = new File(path, fileName);
                    Uri uri = Uri.fromFile(out);

                    //跳转到调用系统相机
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    ((Activity) mContext).startActivityForResult(intent, 4);
                    break;
                case R.id.btn_pick_photo: //打开图库
                    // The gallery uses OPEN_DOCUMENT from KitKat onward and GET_CONTENT before it,
                    // limited to image types, under request code 3.
                    Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent2.addCategory(Intent.CATEGORY_OPENABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent2.setAction("android.intent.action.OPEN_DOCUMENT");
                    } else {
                        intent2.setAction(Intent.ACTION_GET_CONTENT);
                    }

                    intent2.setType("image/*");
                    ((Activity) mContext).startActivityForResult(Intent.createChooser(intent2, "选择图片"), 3);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Delivers at most once: the callback is cleared after receiving a result or null, and later
     * calls do nothing until ChooseFile stores a new one.
     */
    public void ChooseFileCallMethod(Uri result) {
        if (null != mUploadMessage) {
            if (null != result) {
                mUploadMessage.onReceiveValue(result);
            } else {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        }
    }

    /**
     * Asks FMainOrderInfo/AndroidAlipayGet for the payment string of this order. On success Data.p
     * is handed to GoAlipay; a business failure shows the server's BizErrorMsg.
     */
    private void getAlipayInfo(String userId, String orderId) {
        String subUrl = "FMainOrderInfo/AndroidAlipayGet";
        Map<String, Object> params = AppInfo.getCommonParams();
        params.put("UserID", userId);
        params.put("MainOrderId", orderId);
        params.put("PayType", 1);

        NetManager.Instance().JSONRequestData(mContext, subUrl, params, new NetManager.ResultCallback() {

            @Override
            public void resultData(String response) {
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            JSONObject JsonData = responseObj.getJSONObject("Data");
                            String orderInfo = JsonData.getString("p");
                            GoAlipay(orderInfo);
                        } else {
                            Toast.makeText(mContext, responseObj.getString("BizErrorMsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "数据加载失败!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * AliPay.pay blocks until the user finishes, so it runs on its own thread. Its result is
     * posted with what 1 to mHandler, which runs on the thread that built this view.
     */
    private void GoAlipay(final String info) {
        try {
            System.out.println("start pay");
            // start the pay.
            System.out.println("info = " + info);

            final String orderInfo = info;

            Thread payThread = new Thread() {
                public void run() {
                    AliPay alipay = new AliPay((Activity) mContext, mHandler);
                    String result = alipay.pay(orderInfo);

                    System.out.println("支付宝返回结果： " + result);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            payThread.start();

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Failure calling remote service",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the payment result on the UI thread. It takes the text between resultStatus={ and
     * the first }, so resultStatus={9000};memo={} yields 9000. Only that status opens mCallbackUrl
     * in a new BaseActivity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    if (result != null) {
                        int start = result.indexOf("resultStatus={");
                        int end = result.indexOf("}");
                        String statuString = result.substring(start, end);
                        String resultStatus = statuString.replace("resultStatus={", "");
                        System.out.println("resultStatus = " + resultStatus);
                        if ("9000".equals(resultStatus)) {
                            System.out.println("支付完成！！" + mCallbackUrl);
                            Intent intent = new Intent();
                            intent.putExtra("url", mCallbackUrl);
                            intent.setClass(mContext, BaseActivity.class);
                            ((Activity) mContext).startActivityForResult(intent, 2);
                        }
                    }
                    break;
                default:
                    // Only reached for message codes other than 1.
                    Toast.makeText(mContext, "支付失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    /**
     * Registers the reload receiver once; later calls do nothing while it is registered.
     */
    public void RegisterReLoadView() {
        if (reLoadViewReceiver == null) {
            reLoadViewReceiver = new ReLoadViewReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RELOAD_VIEW);
            mContext.registerReceiver(reLoadViewReceiver, filter);
        }
    }

    /**
     * Releases the reload receiver and any SMS observer or receiver still registered on mContext.
     * Calling it again is harmless because each field is cleared after unregistering.
     */
    public void unRegisterReLoad() {
        System.out.println("注销更新页面事件！！");
        if (reLoadViewReceiver != null) {
            mContext.unregisterReceiver(reLoadViewReceiver);
            reLoadViewReceiver = null;
        }
        if (mSmsObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
            mSmsObserver = null;
        }
        if (mSmsReceiver != null) {
            mContext.unregisterReceiver(mSmsReceiver);
            mSmsReceiver = null;
        }
    }


    /**
     * Walks the inbox newest first and returns the first non-empty body dated at or after
     * mCallDate whose sender is contained in mListenerPhone, or whose body contains mMsgContent.
     * It returns null when nothing matches.
     */
    private String getSmsInPhone() {
        String smsbody = null;
        ContentResolver cr = mContext.getContentResolver();
        String[] projection = new String[]{"_id", "address", "person", "body", "date", "type"};
        Cursor cur = cr.query(SMS_URI_INBOX, projection, null, null, "date desc"); // 倒序排列

        if (cur.moveToFirst()) {
            int phoneNumberColumn = cur.getColumnIndex("address");
            int smsbodyColumn = cur.getColumnIndex("body");
            int dateColumn = cur.getColumnIndex("date");
            do {
                Log.d("zhang", cur.getString(phoneNumberColumn) + "\n" + Long.parseLong(cur.getString(dateColumn)));
                String phoneNumber = cur.getString(phoneNumberColumn);
                String content = cur.getString(smsbodyColumn);
                if (((mListenerPhone != null && mListenerPhone.contains(phoneNumber)) || (content != null && content.contains
                        (mMsgContent))) && mCallDate <= Long.parseLong(cur.getString(dateColumn))) {
                    smsbody = content;
                    if (!TextUtils.isEmpty(smsbody)) {
                        break;
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return smsbody;
    }

    /**
     * On the first matching SMS it sends the full body to the page as SendsmsCallback and
     * unregisters both watchers. mIsReadSms blocks any repeat until the next Sendsms event.
     */
    private void AutoGetSmsCode() {
        if (!mIsReadSms) {
            String content = getSmsInPhone();
            if (!AppInfo.isEmpty(content)) {
                mIsReadSms = true;
                Log.d("yitaitai", "sms content received");
                Map<Object, Object> obj = new HashMap<Object, Object>();
                obj.put("smscontent", content);
                jockey.send("SendsmsCallback-" + mSubUrl, mWebView, obj);
                if (mSmsObserver != null) {
                    mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
                    mSmsObserver = null;
                }
                if (mSmsReceiver != null) {
                    mContext.unregisterReceiver(mSmsReceiver);
                    mSmsReceiver = null;
                }
            }
        }
    }

    /**
     * Each incoming-SMS broadcast triggers a fresh inbox scan; it works together with SmsObserver,
     * and mIsReadSms stops a second send.
     */
    class SMSReceiver extends BroadcastReceiver {

        public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                AutoGetSmsCode();
            }
        }
    }

    /**
     * Rescans the inbox whenever its content changes.
     */
    class SmsObserver extends ContentObserver {

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AutoGetSmsCode();
        }
    }

    /**
     * Empty handler whose only role is to give SmsObserver callbacks the looper of the thread that
     * built this view.
     */
    public Handler smsHandler = new Handler() {

    };

    /**
     * Uses the Contacts.People provider: it inserts the person first, then a mobile-number row
     * under that person's phones directory. It returns the person's URI.
     */
    private Uri insertContact(Context context, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(Contacts.People.NAME, name);
        Uri uri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);

        Uri numberUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
        values.clear();
        values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
        values.put(Contacts.People.Phones.NUMBER, phone);
        context.getContentResolver().insert(numberUri, values);

        return uri;
    }

    /**
     * Callbacks to the hosting screen for header changes and cart updates.
     */
    public interface MyWebViewListener {
        public void clearTitle();

        public void updateTitle(RelativeLayout titleLayout);

        public void toggleTitle();

        public void showRiceBag();

        public void shopcartNum(int shopcartNum);
    }

    public interface NotifyBackHomeListener {
        public void backHome();
    }

    /**
     * Tells the page to switch to the tab at the given index.
     */
    public void changePage(int index) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put("index", index);
        jockey.send("ChangePage-" + mSubUrl, mWebView, map);
    }

    /**
     * Reloads through LoadUrl(null) on ACTION_RELOAD_VIEW, but only while the page has asked for
     * login reloads.
     */
    public class ReLoadViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("收到广播！！" + mSubUrl + "  " + mIsLoginReload);
            if (intent.getAction().equals(ACTION_RELOAD_VIEW) && mIsLoginReload) {
                System.out.println("登录状态改变时，刷新页面");
                LoadUrl(null);
            }

        }

    }
}

/*
 * Activity that hosts one web page and handles its native side. onCreate reads url, title and an
 * optional parameter map from the launching intent and builds the base layout. When a url is
 * given, it loads it into the main web view and makes that the current view. MyWebView calls back
 * into it to swap the title bar, update the cart badge and play the add-to-cart animation.
 * onActivityResult routes login, refresh, camera and gallery results to the current web view,
 * thumbnailing chosen images before upload, and the back key walks web history before closing.
 */
package com.lab.web.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.common.AppInfo;
import com.lab.web.common.ArcTranslateAnimation;
import com.lab.web.common.Constants;
import com.lab.web.common.ImageHelper;
import com.lab.web.common.update.UpdateAppReceiver;
import com.lab.web.data.SeralizableMap;
import com.lab.web.data.SerializeableMap;
import com.lab.web.view.IconFontView;
import com.lab.web.view.MyWebView;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends BaseFragmentActivity implements MyWebView.MyWebViewListener {
    /**
     * Action for the update receiver registered in onResume and removed in onPause.
     */
    public static final String ACTION_UPDATE_APP_CHECKED = "ation.update.wholesale.app.check";

    protected FrameLayout mTitleLayout;
    protected FrameLayout mTabLayout;
    protected FrameLayout mContentLayout;
    protected FrameLayout mNavigationLayout;
    protected MyWebView mCurWebView;
    protected MyWebView mMainWebView;

    /**
     * Set only through setCurWebView. Codes 2 and 21 in onActivityResult reload it, and onResume
     * compares it with member/myinformation.
     */
    protected String mCurUrl;

    /**
     * Non-null only between onResume and onPause; onPause nulls it so it is never unregistered
     * twice.
     */
    private UpdateAppReceiver updateAppReceiver = null;
    /**
     * Cached badge view found by id title_bar_shopcart_num; updateTitle clears it when a new title
     * brings its own badge.
     */
    protected TextView mShopcartNumView;

    protected IconFontView mBackView;
    protected TextView mTitleView;
    protected Context myContext;
    /**
     * Reused by showDialog; closeDialog drops it after cancelling a shown one.
     */
    protected ProgressDialog dialog;
    /**
     * Stays null unless the intent carries a param extra; it is passed to the main web view as is.
     */
    private Map<String, Object> paramMap;
    private String url, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read first because initView, called below, copies title into the header.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        if (getIntent().hasExtra("param")) {
            // The extra must be a SerializeableMap; any other type fails the cast with
            // ClassCastException.
            SerializeableMap myMap = (SerializeableMap) getIntent().getSerializableExtra("param");
            paramMap = myMap.getMap();

        }

        super.onCreate(savedInstanceState);
        myContext = this;

        setContentView(R.layout.activity_base);

        initView();


        // With no url the main web view is not loaded and mCurWebView stays null. The null checks
        // in back handling, reloading and result handling then skip the web view.
        if (!TextUtils.isEmpty(url)) {
            mMainWebView.setVisibility(View.VISIBLE);
            mMainWebView.LoadUrl(url);
            setCurWebView(mMainWebView, url);
            mMainWebView.initData(this, url);

            mMainWebView.setParam(paramMap);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume : " + mCurUrl);

        // The badge shows for any count of 0 or more, so 0 displays as "0" here, unlike in
        // shopcartNum; a negative count hides it.
        if (mShopcartNumView != null) {
            if (AppInfo.shopcartNum >= 0) {
                System.out.println("onResume shopcartNum " + AppInfo.shopcartNum);

                mShopcartNumView.setVisibility(View.VISIBLE);
                mShopcartNumView.setText("" + AppInfo.shopcartNum);
            } else {
                mShopcartNumView.setVisibility(View.GONE);
            }
        }

        //注册广播接收器
        updateAppReceiver = new UpdateAppReceiver();
        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.addAction(ACTION_UPDATE_APP_CHECKED);
        registerReceiver(updateAppReceiver, updateIntentFilter);

        if ("member/myinformation".equals(mCurUrl)) {
            System.out.println("回调，防止阻塞！");

            // When the profile page resumes, any pending file request of the web view is answered
            // with null.
            if (mCurWebView != null) {
                mCurWebView.ChooseFileCallMethod(null);
            }
        }

        MobclickAgent.onResume(myContext);
        // The page name comes from AppInfo.getPageByUrl(url) both in onPageStart here and in
        // onPageEnd in onPause, so the two calls pair up. With no url there is no page tracking.
        if (!AppInfo.isEmpty(url)) {
            MobclickAgent.onPageStart(AppInfo.getPageByUrl(url));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (updateAppReceiver != null) {
            unregisterReceiver(updateAppReceiver);
            updateAppReceiver = null;
        }

        MobclickAgent.onPause(myContext);
        if (!AppInfo.isEmpty(url)) {
            MobclickAgent.onPageEnd(AppInfo.getPageByUrl(url));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("onStop BaseActivity =  " + url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy BaseActivity =  " + url);
        if (mMainWebView != null) {
            mMainWebView.unRegisterReLoad();
        }
        // The content container is emptied before the current web view's inner view is destroyed.
        if (mCurWebView != null) {
            mContentLayout.removeAllViews();
            mCurWebView.getRefreshableView().destroy();
        }


    }

    protected void initView() {
        mTitleLayout = (FrameLayout) findViewById(R.id.base_title_container);
        mTabLayout = (FrameLayout) findViewById(R.id.base_tab_container);
        mContentLayout = (FrameLayout) findViewById(R.id.base_content_container);
        mNavigationLayout = (FrameLayout) findViewById(R.id.base_navigation_container);
        mMainWebView = (MyWebView) findViewById(R.id.base_main_webview);

        mBackView = (IconFontView) findViewById(R.id.base_back);
        mTitleView = (TextView) findViewById(R.id.base_title);
        if (title != null) {
            mTitleView.setText(title);
        }

        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // PreUrl is cleared before closing; onKeyDown also reaches this by clicking the
                // same view.
                AppInfo.PreUrl = "";
                finish();
            }
        });
    }

    @Override
    public void updateTitle(RelativeLayout titleLayout) {
        // A null layout hides the bar instead of clearing it, leaving its old children in place.
        if (titleLayout != null) {
            System.out.println("update Title!!!");
            mTitleLayout.setVisibility(View.VISIBLE);
            mTitleLayout.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mTitleLayout.addView(titleLayout, params);
            // The badge follows the cart of the title now shown: shopcartNum finds it again and
            // shows the current count, or a later one.
            if (titleLayout.findViewById(R.id.title_bar_shopcart_num) != null) {
                mShopcartNumView = null;
                shopcartNum(AppInfo.shopcartNum);
            }

            // A one-dp line in line_bg_color is added after the title, at the bottom, so the bar
            // ends up with two children: the title, then the line.
            FrameLayout.LayoutParams view_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppInfo.dipTopx(myContext, 1));
            view_params.gravity = Gravity.BOTTOM;

            View view = new View(myContext);
            view.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
            mTitleLayout.addView(view, view_params);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void toggleTitle() {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both become VISIBLE.
        if (mTitleLayout.getVisibility() == View.VISIBLE) {
            mTitleLayout.setVisibility(View.GONE);
        } else {
            mTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearTitle() {
        // With exactly two children (the title plus the divider updateTitle adds), only index 0,
        // the title, is removed and the divider stays. Any other count clears the bar.
        if (mTitleLayout.getChildCount() == 2) {
            mTitleLayout.removeViewAt(0);
        } else {
            mTitleLayout.removeAllViews();
        }
    }

    /**
     * Called with the main view in onCreate and by web views that become current; the url stored
     * here is what later reloads use.
     */
    public void setCurWebView(final MyWebView webView, String url) {
        System.out.println("cur page" + webView);
        mCurWebView = webView;
        mCurUrl = url;
    }

    public MyWebView getCurWebView() {
        return mCurWebView;
    }

    public void reloadPage() {
        if (mCurWebView != null) {
            mCurWebView.LoadUrl("");
        }
    }

    /**
     * 显示提示内容
     *
     * @param context
     * @param str
     */

    public void showToast(Context context, final String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示提示内容
     *
     * @param context
     * @param resId
     */

    public void showToast(Context context, final int resId) {
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    public void showDialog(Context content, final String str) {
        try {
            // The dialog is created once and reused, so the context argument only matters on the
            // first call after closeDialog. Any exception is swallowed, and the caller gets no
            // sign of it.
            if (dialog == null) {
                dialog = new ProgressDialog(content);
            }
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(str);

            dialog.show();
        } catch (Exception e) {
        }
    }

    public void closeDialog() {
        // 产生异常，如果之前没有dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled in order. A pending file request is answered with null, then web history
        // is stepped back, then the header back button is clicked (clearing PreUrl and finishing),
        // then a view with id 1. Only if none of these applies does the default run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IconFontView view = (IconFontView) findViewById(R.id.base_back);
            IconFontView titleBackView = (IconFontView) findViewById(1);
            if (mCurWebView != null) {
                mCurWebView.ChooseFileCallMethod(null);
            }
            if (goBack()) {
                return true;
            }
            if (view != null) {
                mBackView.performClick();
                return true;
            }
            if (titleBackView != null) {
                titleBackView.performClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean goBack() {
        boolean result = false;
        // True only when the current web view can step back, in which case one history entry is
        // popped.
        if (mCurWebView != null && mCurWebView.getRefreshableView().canGoBack()) {
            result = true;
            mCurWebView.getRefreshableView().goBack();
        }

        return result;
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("BaseActivity onActivityResult!!! " + mCurUrl);
        // Request 2 needs both data and RESULT_OK. The code extra defaults to 0 when absent, which
        // falls into the result-map branch.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 2) {

                int code = data.getIntExtra("code", 0);
                System.out.println("code = " + code);
                if (code == 1) {
                    System.out.println("登录成功，进行页面刷新！");
                    if (mCurWebView != null) {
                        String url = mCurWebView.getCallbackUrl();
                        mCurWebView.clickLoginCompletion(1, url);
                    }

                    System.out.println("发送广播。。。");
                    // The ation.reload.view broadcast goes out on code 1 even when there is no
                    // current web view.
                    Intent intent = new Intent();
                    intent.setAction("ation.reload.view");
                    getApplicationContext().sendBroadcast(intent);
                } else if (code == 2) {
                    System.out.println("重新刷新！");
                    if (mCurWebView != null) {
                        mCurWebView.LoadUrl(mCurUrl);
                    }
                } else {

                    // A missing result extra leaves the page untouched.
                    SeralizableMap myMap = (SeralizableMap) data.getSerializableExtra("result");
                    if (myMap != null) {
                        Map<Object, Object> map = myMap.getMap();
                        mCurWebView.PageBackCallback(map);
                    }
                }
            }
        }

        if (resultCode == RESULT_OK) {
            // 4: 拍照返回
            if (requestCode == 4) {

                // The camera is expected to have written head_icon.jpg into the folder
                // MyApplication creates. If that file is absent, the web view's file request is
                // answered with null.
                String imagePath = Constants.baseRoot + "/cache/Camera/" + "head_icon.jpg";
                System.out.println("路径：" + imagePath);

                File file = new File(imagePath);
                if (!file.exists()) {

                    if (mCurWebView != null) {
                        mCurWebView.ChooseFileCallMethod(null);
                    }
                } else {

                    ScaleImageBeforeCommit(imagePath);
                }
            // 3: 相册选图返回
            } else if (requestCode == 3) {
                // Without data the pending file request gets null instead of an upload.
                if (data != null) {
                    Uri uri = data.getData();
                    // The non-standard URI path is tried first. An empty result falls back to a
                    // lookup through the activity, and either path then goes to thumbnailing.
                    String imagePath = ImageHelper.getAbsolutePathFromNoStandardUri(uri);
                    if (AppInfo.isEmpty(imagePath) ) {
                        imagePath = ImageHelper.getAbsoluteImagePath((Activity) myContext, uri);
                    }
                    System.out.println("路径：" + imagePath);
                    ScaleImageBeforeCommit(imagePath);
                } else {

                    if (mCurWebView != null) {
                        mCurWebView.ChooseFileCallMethod(null);
                    }
                }
            }

        }


        // Request 21 reloads the current url on RESULT_OK whether or not data came back.
        if (resultCode == Activity.RESULT_OK && requestCode == 21) {

            System.out.println("重新刷新！");
            if (mCurWebView != null) {
                mCurWebView.LoadUrl(mCurUrl);
            }
        }

    }

    private void ScaleImageBeforeCommit(String path) {
        // For a source whose name AppInfo.getFileName gives as a.jpg, the thumbnail is written to
        // baseRoot/cache/Camera/thumb_a.jpg, so later picks with the same name overwrite it.
        String head_thumb_name = AppInfo.getFileName(path);
        head_thumb_name = "thumb_" + head_thumb_name;
        String head_thumb = Constants.baseRoot + "/cache/Camera/" + head_thumb_name;
        try {
            // If thumbnailing fails, nothing is uploaded and the user is asked for another image.
            ImageHelper.createImageThumbnail(myContext, path, head_thumb, 800, 90);
        } catch (IOException e) {
            e.printStackTrace();
            showToast(myContext, "请重新选择图片！");
            return;
        }

        // Only the thumbnail path is uploaded, never the original image.
        if (mCurWebView != null) {
            mCurWebView.uploadImgToService(head_thumb);
        }
    }

    /**
     * 显示键盘
     *
     * @param delay
     */
    public void showKeyboard(long delay) {
        // The task runs once on a Timer thread after delay milliseconds, and only when a view
        // holds the focus then.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer inside its only task ends its background thread after this
                // run.
                timer.cancel();
                View v = getCurrentFocus();
                if (v == null) {
                    return;
                }
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(v, 0);
            }
        }, delay);
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Does nothing when no view has focus; hideKeyBoard below behaves the same.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyBoard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void showRiceBag() {

        // MyWebView's add-to-cart callback; it only runs the animation.
        setAnim();
    }

    public void setAnim() {
        System.out.println("baseActivity Anim !!!!!!!!!!!");

        // A transparent full-screen overlay is added to the decor view, so the icon can move over
        // the whole window, title bar included.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        final FrameLayout animParentView = new FrameLayout(this);
        FrameLayout.LayoutParams rLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        animParentView.setLayoutParams(rLp);
        animParentView.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animParentView);

        final ImageView animView = new ImageView(this);
        animView.setImageResource(R.drawable.add_shopcart_anim_icon);
        animParentView.addView(animView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        animView.setLayoutParams(lp);

        ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.2f, 0.8f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // CycleInterpolator(1) maps time t to sin(2πt), so over the 500 ms the scale runs 0.8 to
        // 1.2 to 0.8 to 0.4 and back to 0.8 instead of growing once.
        scaleAnim.setInterpolator(new CycleInterpolator(1.0f));
        scaleAnim.setDuration(500);

        animView.startAnimation(scaleAnim);

        // The second stage starts only when this pulse ends.
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int height = myContext.getResources().getDimensionPixelSize(R.dimen.title_height);

                Animation arcAnim = new ArcTranslateAnimation(0, AppInfo.screenWidth / 2 - (height / 2) - AppInfo.dipTopx(myContext, 5),
                        0, height - (AppInfo.screenHeight / 2), 0, -AppInfo.screenHeight / 2);

                arcAnim.setRepeatCount(0);
                arcAnim.setFillAfter(true);

                // The icon shrinks from full size to a tenth about its centre while the arc moves
                // it. The set starts 300 ms late and gives both children its 1000 ms duration.
                Animation scaleAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setFillAfter(true);

                AnimationSet set = new AnimationSet(false);
                set.setInterpolator(new AccelerateInterpolator());
                set.setFillAfter(false);
                set.addAnimation(scaleAnim);
                set.addAnimation(arcAnim);
                set.setStartOffset(300);
                set.setDuration(1000);


                animView.startAnimation(set);
                set.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Toast.makeText(myContext, "商品已成功加入购物车！", Toast.LENGTH_SHORT).show();

                        // The icon leaves its overlay, and the transparent animParentView the
                        // decor view.
                        animParentView.removeView(animView);
                        rootView.removeView(animParentView);

                        // The badge is looked up again if not cached and shows AppInfo.shopcartNum
                        // as it stands, even 0 or a negative value.
                        if (mShopcartNumView == null) {
                            mShopcartNumView = (TextView) findViewById(R.id.title_bar_shopcart_num);
                        }
                        if (mShopcartNumView != null) {
                            mShopcartNumView.setVisibility(View.VISIBLE);
                            mShopcartNumView.setText("" + AppInfo.shopcartNum);
                        }
                    }
                });

            }
        });

    }

    @Override
    public void shopcartNum(int num) {

        // Only positive counts are applied; 0 or a negative count leaves the badge as it is. If
        // the badge is not cached it is looked up, and when the current title has none, nothing
        // happens and the cache stays null.
        if (num > 0) {
            if (mShopcartNumView == null) {
                View view = findViewById(R.id.title_bar_shopcart_num);
                if (view != null) {
                    mShopcartNumView = (TextView) view;
                    mShopcartNumView.setVisibility(View.VISIBLE);
                    mShopcartNumView.setText("" + num);
                }
            } else {
                mShopcartNumView.setText("" + num);
            }
        }


    }


}

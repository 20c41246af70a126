/*
 * Hosts one MyWebView page whose address comes from the "url" argument, inside a layout that also
 * has tab, content and navigation containers for subclasses to fill. onCreateView finds the views,
 * prepares the web view and then calls the initView hook, while the page itself is loaded later in
 * onActivityCreated. In onAttach the host activity is taken as a BackHomeListener, and the web
 * view's back-home notice reaches it through backHome. onResume and onPause report page start and
 * end to Umeng analytics under the same page name.
 */
package com.lab.web.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lab.web.activity.BaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.view.MyWebView;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment implements MyWebView.NotifyBackHomeListener {

    protected Context mContext;
    protected Activity mActivity;
    protected FrameLayout mContentLayout;
    protected MyWebView mMainWebView;
    protected FrameLayout mTabLayout;
    protected FrameLayout mNavLayout;

    private String url;
    private BackHomeListener mCallBack;

    public interface BackHomeListener {
        void backHome();
    }

    private String[] mResetUrl = {"index.php?r=my/index"};

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();

        // Without arguments url stays null, and then the web view is neither initialized nor
        // loaded.
        Bundle data = getArguments();
        if (data != null)
            url = data.getString("url");
        View view = inflater.inflate(R.layout.fragment_base, null);

        mTabLayout = (FrameLayout) view.findViewById(R.id.fragment_tab_container);
        mContentLayout = (FrameLayout) view.findViewById(R.id.fragment_content_container);
        mNavLayout = (FrameLayout) view.findViewById(R.id.fragment_navigation_container);
        mMainWebView = (MyWebView) view.findViewById(R.id.fragment_main_webview);


        View errorView = view.findViewById(R.id.error_page);
        mMainWebView.setErrorView(errorView);

        if (url != null) {
            // The cast requires the host activity to be a BaseActivity; only a null url skips
            // this, so an empty url is still initialized here and is skipped only for loading in
            // onActivityCreated.
            mMainWebView.initData((BaseActivity) mActivity, url);
            mMainWebView.setBackHomeListener(this);
        }

        // Called last so a subclass override can use every container and the prepared web view.
        initView();
        return view;
    }

    protected void initView(){}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!TextUtils.isEmpty(url)) {
            mMainWebView.LoadUrl(url);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement BackHomeListener the cast fails, mCallBack stays
            // null and backHome does nothing.
            mCallBack = (BackHomeListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        System.out.println("onStart Fragment =  " + url);
    }

    @Override
    public void onResume() {
        super.onResume();

        System.out.println("onResume Fragment =  " + url);

        if (!AppInfo.isEmpty(url)) {
            // Paired with onPageEnd in onPause, which uses the same page name from getPageByUrl,
            // so each started page is also ended.
            MobclickAgent.onPageStart(AppInfo.getPageByUrl(url));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!AppInfo.isEmpty(url)) {
            MobclickAgent.onPageEnd(AppInfo.getPageByUrl(url));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        System.out.println("onStop Fragment =  " + url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        System.out.println("onDestroyView Fragment =  " + url);
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy Fragment =  " + url);
        // Released before super.onDestroy while the web view reference is still set.
        mMainWebView.unRegisterReLoad();
        super.onDestroy();
    }

    public void ResetLoadPage(){
    }

    public void updateTitle() {
        mMainWebView.setTitleLayout();
    }

    public void setHideBackView() {
        // Guarded because this can be called before onCreateView has found the web view.
        if (mMainWebView != null){
            mMainWebView.setIsHideBackView(true);
        }
    }

    public MyWebView getWebView() {
        return mMainWebView;
    }

    @Override
    public void backHome() {
        if (mCallBack != null) {
            mCallBack.backHome();
        }
    }

}

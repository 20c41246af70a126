/*
 * Hosts a top or bottom navigation bar built from the "tab" or "footer" list in the serialized map
 * passed as the "data" extra, with one web fragment per item. Each item supplies a url, an
 * optional analytics event and a checked flag; the checked item is shown first, and other
 * fragments stay unattached until their tab is first picked. Switching tabs hides the added
 * fragments, adds or shows the target, and posts mBindWebView so the shown fragment's web view and
 * url reach setCurWebView.
 */
package com.lab.web.activity.natives;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lab.web.activity.BaseActivity;
import com.lab.web.common.AppInfo;
import com.lab.web.data.SeralizableMap;
import com.lab.web.fragment.BaseFragment;
import com.lab.web.view.NavView;
import com.tonglu.lab.yitaitai.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavigationActivity extends BaseActivity {

    /**
     * Navigation config from the "data" extra; stays null if the extra is absent.
     */
    private Map<Object, Object> mData = null;
    /**
     * 0 means no navigation list was found, 1 a top bar from "tab", 2 a bottom bar from "footer";
     * "tab" wins when both exist.
     */
    private int mType;
    private NavView mNavView;
    private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
    private FragmentManager mFragmentManager;
    private BaseFragment mCurFragment;
    private List<String> mUrls = new ArrayList<>();
    /**
     * Position shown first: the last item whose checked flag parses true, or 0 if none does.
     */
    private int index = 0;
    /**
     * Analytics event names keyed by item position; items without one have no entry.
     */
    private SparseArray<String> mUmengEvents = new SparseArray<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mData is filled before super.onCreate, so it is already set if base setup calls
        // initView.
        SeralizableMap seralizableMap = (SeralizableMap) getIntent().getSerializableExtra("data");
        if (seralizableMap != null) {
            mData = seralizableMap.getMap();
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initView() {
        super.initView();
        List<Object> navItems = (List<Object>) mData.get("tab");
        if (navItems != null) {
            mType = 1;
        } else {
            navItems = (List<Object>) mData.get("footer");
            if (navItems != null) {
                mType = 2;
            }
        }
        if (mType == 0) {
            Toast.makeText(myContext, "无导航栏数据", Toast.LENGTH_SHORT).show();
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            if (mType == 1) {
                mNavView = new NavView(myContext, navItems, NavView.NavType.TOP);
                mTabLayout.addView(mNavView, params);
            } else if (mType == 2) {
                mNavView = new NavView(myContext, navItems, NavView.NavType.BOTTOM);
                mNavigationLayout.addView(mNavView, params);
            }

            // mFragments, mUrls and the item positions stay aligned by index, which the tab
            // listener and mBindWebView rely on.
            for (int i = 0; i < navItems.size(); i++) {
                mFragments.add(new BaseFragment());

                Map<Object, Object> childMap = (Map<Object, Object>) navItems.get(i);
                String url = (String) childMap.get("url");
                mUrls.add(url);

                String uEvent = (String) childMap.get("EventUmeng");
                if (!AppInfo.isEmpty(uEvent)) {
                    mUmengEvents.put(i, uEvent);
                }

                boolean checked = AppInfo.ParseBoolean(childMap.get("checked"));
                if (checked) {
                    index = i;
                }
            }
            mNavView.setChoosePos(index);
            mNavView.show();
            mFragmentManager = getSupportFragmentManager();
            Bundle data = new Bundle();
            data.putString("url", mUrls.get(index));
            mFragments.get(index).setArguments(data);
            // Only the selected fragment is added now, with its url as the "url" argument; the
            // rest wait until picked.
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(R.id.base_content_container, mFragments.get(index));
            ft.commit();
            mCurFragment = mFragments.get(index);
            mNavigationLayout.post(mBindWebView);
            mNavView.setOnCheckedChangeListener(new NavView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, int pos) {
                    String uEvent = mUmengEvents.get(pos);
                    if (!AppInfo.isEmpty(uEvent)) {
                        // Fires the item's event through MobclickAgent on each pick, including
                        // re-picking the current tab.
                        MobclickAgent.onEvent(myContext, uEvent);
                    }
                    BaseFragment to = mFragments.get(pos);
                    FragmentTransaction ft = obtainFragmentTransaction(pos);
                    // Every added fragment is hidden first, so only the target is visible after
                    // the commit.
                    for (Fragment fragment : mFragments) {
                        if (fragment.isAdded()) {
                            ft.hide(fragment);
                        }
                    }
                    // Re-picking the current tab builds the hide steps but never commits them, so
                    // nothing changes.
                    if (mCurFragment != to) {
                        if (!to.isAdded()) {    // 先判断是否被add过
                            // A fragment gets its url argument just before its first add, never
                            // again.
                            Bundle data = new Bundle();
                            data.putString("url", mUrls.get(pos));
                            mFragments.get(pos).setArguments(data);
                            ft.hide(mCurFragment).add(R.id.base_content_container, to).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
                        } else {
                            // commitAllowingStateLoss lets the switch commit even after the
                            // activity state has been saved; updateTitle runs only for reshown
                            // fragments, not newly added ones.
                            ft.hide(mCurFragment).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
                            to.updateTitle();
                        }
                        mCurFragment = to;
                        mNavigationLayout.post(mBindWebView);
                    }
                }
            });
        }
    }

    // Binds the shown fragment's web view once its transaction has run, so its page gets the title.
    private Runnable mBindWebView = new Runnable() {
        @Override
        public void run() {
            // indexOf recovers the current fragment's position, which looks up its url.
            setCurWebView(mCurFragment.getWebView(), mUrls.get(mFragments.indexOf(mCurFragment)));
        }
    };

    /**
     * The index is ignored; each call just starts a new transaction.
     */
    private FragmentTransaction obtainFragmentTransaction(int index) {
        return mFragmentManager.beginTransaction();
    }
}

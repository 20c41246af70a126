/*
 * Puts a fixed title and a four-entry top tab bar in BaseFragment's tab container, and switches
 * the web view's page when another tab is chosen. initView runs from BaseFragment.onCreateView,
 * after the web view and containers exist. The chosen tab index is kept in mChoosePos and in
 * stored preferences, so the same tab is selected the next time the view is made.
 */
package com.lab.web.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.view.NavView;
import com.lab.web.view.TitleLayout;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFragment extends BaseFragment {
    private TitleLayout mTitleLayout;
    private int mChoosePos = 0;

    @Override
    protected void initView() {
        super.initView();

        // Gson reads this lenient JSON with its unquoted key into the nested map that TitleLayout
        // takes.
        String headerStr = "{center: [{ text: \"发现\" }]}";
        Gson gson = new Gson();
        Map<Object, Object> headerMap = gson.fromJson(headerStr,
                new TypeToken<Map<Object, Object>>() {
                }.getType());

        mTitleLayout = new TitleLayout(mContext, headerMap);
        ((BaseActivity) mActivity).updateTitle(mTitleLayout);

        // The sub-tab chosen before is selected again when the tab is made.
        mChoosePos = MyApplication.getInstance().getSpUtil().getFindChooseIndex();

        String[] tabStrs = {"推荐", "圆桌", "学习", "收藏"};
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < tabStrs.length; ++i) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", tabStrs[i]);
            list.add(map);
        }

        // Each tab is a map with a single "text" entry; positions 0 to 3 follow the order of
        // tabStrs.
        NavView navView = new NavView(mContext, list, NavView.NavType.TOP);

        navView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        navView.setChoosePos(mChoosePos);
        navView.setIsShowBottomLine(true);
        navView.show();

        mTabLayout.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        mTabLayout.addView(navView, params);

        navView.setOnCheckedChangeListener(new NavView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, int pos) {
                // Choosing the current tab again does nothing; a new position is saved and passed
                // to changePage.
                if (mChoosePos != pos) {
                    mChoosePos = pos;
                    MyApplication.getInstance().getSpUtil().setFindChooseIndex(pos);
                    getWebView().changePage(pos);
                }
            }
        });

    }

    @Override
    public void updateTitle() {
        ((BaseActivity) mActivity).updateTitle(mTitleLayout);
    }
}

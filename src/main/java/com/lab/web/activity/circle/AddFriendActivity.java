/*
 * Shows an add-friend screen: a list header holds five entry rows (phone book, QQ share, WXSESSION
 * share, scan and all hot users) above a list of hot users fetched from the server. onCreate sets
 * the layout and sends the request, and its callback replaces mData with the parsed list and gives
 * the adapter at most its first six entries. Tapping a hot user opens that user's homepage by
 * indexing mData, while the all-users row passes the whole of mData on to HotUserActivity.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.natives.ScanActivity;
import com.lab.web.adapter.HotUserAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.HotUserData;
import com.tonglu.lab.yitaitai.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.sharelib.ImageHelper;
import lab.tonglu.com.sharelib.ShareHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends IMBaseActivity implements View.OnClickListener{
private ListView mListView;
    private HotUserAdapter mAdapter;
    /**
     * Holds every hot user from the last successful fetch. It stays an empty list until then, so
     * tapping the all-users row before the response arrives passes an empty list.
     */
    private ArrayList<HotUserData> mData=new ArrayList<>();
    private LinearLayout mTelLayout;
    private LinearLayout mQQLayout;
    private LinearLayout mWXLayout;
    private LinearLayout mScanLayout;
    private LinearLayout mHotUserLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        // The response callback calls mAdapter, so the adapter must exist by the time a result
        // comes back.
        getHotUsers();

    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("添加好友");
        mListView = (ListView) findViewById(R.id.common_list);
        mListView.setDivider(null);
        // The header is inflated with no parent and added as list row 0, which shifts every
        // hot-user row down by one.
        View headerView=getLayoutInflater().inflate(R.layout.view_add_frident_header,null);
        mListView.addHeaderView(headerView);

        mAdapter = new HotUserAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mTelLayout= (LinearLayout) headerView.findViewById(R.id.add_frident_l_tel);
        mTelLayout.setOnClickListener(this);
        mQQLayout=(LinearLayout) headerView.findViewById(R.id.add_frident_l_qq);
        mQQLayout.setOnClickListener(this);
        mWXLayout=(LinearLayout) headerView.findViewById(R.id.add_frident_l_wx);
        mWXLayout.setOnClickListener(this);
        mScanLayout=(LinearLayout) headerView.findViewById(R.id.add_frident_l_scan);
        mScanLayout.setOnClickListener(this);
        mHotUserLayout=(LinearLayout) headerView.findViewById(R.id.add_frident_hot_all_user);
        mHotUserLayout.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if(position>0) {
                    Intent intent = new Intent();
                    // Subtracting one maps the list row to mData. The adapter shows a prefix of
                    // mData, so row 1 is mData[0] and row 6 is mData[5].
                    intent.putExtra("url", "site/homepage?personid=" + mData.get(position - 1).UserId);
                    intent.setClass(mContext, BaseActivity.class);
                    // Started for a result with request code 2.
                    startActivityForResult(intent, 2);
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.add_frident_l_tel:
                intent.setClass(mContext,PhoneBookActivity.class);
                startActivity(intent);
                break;
            case R.id.add_frident_l_qq:
                // The QQ and WXSESSION cases send the same title, text, the user's own photo, an
                // invite address ending in the current user id and a default head bitmap. Only the
                // share target differs.
                ShareHelper.share(mContext, ShareHelper.ShareTo.QQ, "来自益太太的朋友邀请", "邀请你一起加入益太太，一个分享经验的母婴、妈妈互动社群。", MyApplication.getInstance().getSpUtil().getMyInfoData().Photo,
                        "http://invite.example/login/recommend?userid="+MyApplication.getInstance().getSpUtil().getUserId(), ImageHelper.getdefaultBitmap(mContext, R.mipmap.nor_head));
                break;

            case R.id.add_frident_l_wx:
                ShareHelper.share(mContext, ShareHelper.ShareTo.WXSESSION, "来自益太太的朋友邀请", "邀请你一起加入益太太，一个分享经验的母婴、妈妈互动社群。", MyApplication.getInstance().getSpUtil().getMyInfoData().Photo,
                        "http://invite.example/login/recommend?userid="+MyApplication.getInstance().getSpUtil().getUserId(), ImageHelper.getdefaultBitmap(mContext, R.mipmap.nor_head));
                break;
            case R.id.add_frident_l_scan:
                intent.setClass(mContext, ScanActivity.class);
                startActivity(intent);
                break;
            case R.id.add_frident_hot_all_user:
                intent.setClass(mContext,HotUserActivity.class);
                // Passes the full fetched list, not just the six rows shown here.
                intent.putParcelableArrayListExtra("data",mData);
                startActivity(intent);
                break;
        }
    }

    private void getHotUsers(){
        // The loading dialog shows until the callback runs.
        showDialog(mContext, "数据加载中...");
        Map<String,Object> param= AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        NetManager.Instance().JSONRequestData(mContext, "FHot/FGetHotUserList", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                // The dialog is closed first, so it also goes away when the result is null, the
                // business flag is false or parsing throws.
                closeDialog();
                if (result!=null){
                    try {
                        JSONObject object=new JSONObject(result);
                        boolean isbiz=object.getBoolean("IsBizSuccess");
                        if (isbiz){
                            String response=object.getJSONArray("Models").toString();
                            Gson gson=new Gson();
                            Type type=new TypeToken<List<HotUserData>>(){}.getType();
                            // Replaces the field with a new list object, so later reads of mData,
                            // including the all-users intent, see the fetched users.
                            mData=gson.fromJson(response,type);
                            // The adapter gets a subList view backed by mData. With 10 users it
                            // shows entries 0 to 5, and with 4 users it shows all four.
                            mAdapter.setData(mData.subList(0,Math.min(6,mData.size())));
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged, and the list keeps its earlier
                        // contents.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}

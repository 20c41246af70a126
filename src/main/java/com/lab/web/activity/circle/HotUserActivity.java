/*
 * Lists recommended users passed in under the extra "data" and opens a tapped user's home page in
 * BaseActivity. The list must be read before setContentView, because initView, which that call
 * runs, hands it to HotUserAdapter.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lab.web.activity.BaseActivity;
import com.lab.web.adapter.HotUserAdapter;
import com.lab.web.data.HotUserData;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;

public class HotUserActivity extends IMBaseActivity {
	private ListView mListView;
	private HotUserAdapter mAdapter;
	private ArrayList<HotUserData> mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mData = getIntent().getParcelableArrayListExtra("data");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_list);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("热门推荐");
		mListView = (ListView) findViewById(R.id.common_list);
		mListView.setDivider(null);
		mAdapter = new HotUserAdapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The path carries the tapped user's UserId as personid.
				intent.putExtra("url", "site/homepage?personid="
						+ mData.get(position).UserId);
				intent.setClass(mContext, BaseActivity.class);
				// Request code 2 is passed, but neither this class nor IMBaseActivity overrides
				// onActivityResult.
				HotUserActivity.this.startActivityForResult(intent, 2);
			}
		});
	}
}

/*
 * Shows the nearby-people layout under the title 附近的人 and adds no behaviour beyond its base
 * screen.
 */
package com.lab.web.activity.circle;

import android.os.Bundle;

import com.tonglu.lab.yitaitai.R;

public class NearPersonalActivity extends IMBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_personal);
	}

	@Override
	protected void initView() {
		super.initView();
		mTitleView.setText("附近的人");
	}

}

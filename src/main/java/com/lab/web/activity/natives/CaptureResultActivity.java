/*
 * Shows the text of a scanned code, passed in the "result" extra, under a scan-result title.
 */
package com.lab.web.activity.natives;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.lab.web.activity.circle.IMBaseActivity;
import com.tonglu.lab.yitaitai.R;

/**
 * Scan
 */

public class CaptureResultActivity extends IMBaseActivity {
    private String mResult;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves mResult null, and the text view then shows empty text.
        mResult = getIntent().getStringExtra("result");
        System.out.println("" + mResult);
        setContentView(R.layout.activity_scan_result);
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("扫码结果");
        mTextView = (TextView) findViewById(R.id.scan_result);
        // Lets any link spans in the shown result respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(mResult);
    }
}

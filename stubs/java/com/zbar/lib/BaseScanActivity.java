/*
 * Stand-in for the zbar scanner library's BaseScanActivity: no camera, a plain empty screen.
 * The stand-in camera hands in what it decoded through onDecoded(text), null for a code it
 * could not read.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class BaseScanActivity extends Activity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(new FrameLayout(this));
    }

    public void onDecoded(String text) {
        scanResultCallback(text);
    }

    protected abstract void scanResultCallback(String result);
}

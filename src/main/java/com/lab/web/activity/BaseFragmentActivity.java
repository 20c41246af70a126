package com.lab.web.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 支持 Fragment 的基础 Activity
 */
public class BaseFragmentActivity extends FragmentActivity {
}

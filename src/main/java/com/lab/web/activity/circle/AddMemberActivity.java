/*
 * Declares an empty activity that inherits all its behavior from BaseActivity.
 */
package com.lab.web.activity.circle;

import com.lab.web.activity.BaseActivity;

public class AddMemberActivity extends BaseActivity {
}

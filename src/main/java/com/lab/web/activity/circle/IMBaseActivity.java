/*
 * Base for the circle screens that wraps each screen's layout in a shared frame with a back
 * button, title, right-side image and text, and an empty-state area. setContentView(int) inflates
 * the layout and passes it to setContentView(View). That method installs the frame, adds the view
 * to base_content_container and then calls initView. Subclasses override initView to fill the
 * title bar, so anything it uses must be set before setContentView. The class also offers a
 * reusable progress dialog, toasts, a one-button alert and keyboard hiding.
 */
package com.lab.web.activity.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.view.IconFontView;
import com.lab.web.view.OneButtonDialog;
import com.tonglu.lab.yitaitai.R;

public class IMBaseActivity extends FragmentActivity {
	/**
	 * Set to this activity in onCreate and used by subclasses in initView and callbacks, so
	 * super.onCreate must run before setContentView.
	 */
	protected Context mContext;
	protected TextView mTitleView;
	protected IconFontView mBackView;
	protected ImageView mRightView;
	protected TextView mRightTextView;
	protected LinearLayout mEmptyLayout;
	protected ImageView mEmptyImgView;
	protected TextView mEmptyTxtView;
	/**
	 * Shared by showDialog and closeDialog; it is null after a close, so the next show builds a
	 * new one.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public void setContentView(int layoutResID) {
		// This content is replaced straight away, because setContentView(View) installs
		// activity_im_base in its place.
		super.setContentView(layoutResID);
		View view = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		// Every call puts in a fresh frame, so only the last view passed in is shown.
		super.setContentView(R.layout.activity_im_base);

		FrameLayout mainView = (FrameLayout) findViewById(R.id.base_content_container);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mainView.addView(view, params);

		// initView runs here, after the frame exists, so its findViewById calls find the title bar
		// views.
		initView();
	}

	protected void initView() {
		mBackView = (IconFontView) findViewById(R.id.imbtn_back);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mRightView = (ImageView) findViewById(R.id.right_img);
		// The right image and text start hidden; screens that need them make them visible in their
		// own initView.
		mRightView.setVisibility(View.GONE);
		mRightTextView = (TextView) findViewById(R.id.right_txt);
		mRightTextView.setVisibility(View.GONE);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mEmptyImgView = (ImageView) findViewById(R.id.empty_img);
		mEmptyTxtView = (TextView) findViewById(R.id.empty_text);
		mBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is a plain finish with no result, so callers using startActivityForResult
				// get RESULT_CANCELED.
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {

		// The Back key goes through the back view's click, so overriding that click also changes
		// hardware Back.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			mBackView.performClick();
			return true;
		}
		return super.onKeyDown(keyCoder, event);
	}

	public void showToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public void showToast(Context context, int resId) {
		Toast.makeText(context, context.getResources().getString(resId),
				Toast.LENGTH_SHORT).show();
	}

	public void showDialog(Context context, String str) {
		// Any exception while building or showing the dialog is swallowed, and the screen carries
		// on without it.
		try {
			// An existing dialog is reused with the new message.
			if (dialog == null) {
				dialog = new ProgressDialog(context);
			}
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(str);
			dialog.show();
		} catch (Exception e) {
		}
	}

	public void closeDialog() {
		// Only a showing dialog is cancelled and cleared; a dialog that was dismissed some other
		// way is kept for reuse.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			dialog = null;
		}
	}

	public void showAlertDialog(String msg) {
		// This local dialog is separate from the progress dialog field, and its title is set after
		// show.
		OneButtonDialog dialog = new OneButtonDialog(mContext);
		dialog.show();
		dialog.setTitleStr(msg);
	}
	
	protected void hideKeyBoard() {
		// Does nothing when no view has focus, because the window token comes from the focused
		// view.
		if (IMBaseActivity.this.getCurrentFocus() != null) {
			((InputMethodManager) IMBaseActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(IMBaseActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}

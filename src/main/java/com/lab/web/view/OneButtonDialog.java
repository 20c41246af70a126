/*
 * Inflates dialog_one_button in onCreate, binds the title and confirm views, and sets the window
 * width to three quarters of the screen; the setters then change those views' text or the confirm
 * action.
 */
package com.lab.web.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tonglu.lab.yitaitai.R;

/**
 * Message dialog with a single confirm button, which dismisses it unless a listener replaces that.
 * As with MyDialog, the views are bound in onCreate, so the setters work only after show().
 */
public class OneButtonDialog extends Dialog {

    private TextView mTitleView;
    private TextView mConfirmView;
    private Context mContext;

    public OneButtonDialog(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_one_button);
        mTitleView = (TextView) findViewById(R.id.one_button_title);
        mConfirmView = (TextView) findViewById(R.id.one_button_confirm);
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // A 1080 px wide screen gives an 810 px dialog; the height stays as the style and layout
        // set it.
        lp.width = (int) (dm.widthPixels * 0.75);
        // setAttributes applies the changed width back to the window.
        dialogWindow.setAttributes(lp);
    }

    public void setTitleStr(String title) {
        mTitleView.setText(title);
    }

    public void setConfirmText(String text) {
        mConfirmView.setText(text);
    }

    public void setConfirmClickListener(View.OnClickListener l) {
        // Replaces the default dismiss action, so the new listener must dismiss the dialog itself
        // if it should close.
        mConfirmView.setOnClickListener(l);
    }
}

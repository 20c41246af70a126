/*
 * Dialog with a title, an edit field, and cancel and confirm text buttons, using the MyDialog
 * style and three quarters of the screen width. Its views are looked up in onCreate, which runs
 * when the dialog is first shown, so the setters and getEditText dereference null fields until
 * then. Callers therefore show the dialog first and then configure it. Cancel dismisses by default
 * until its listener is replaced; confirm does nothing until a listener is set.
 */
package com.lab.web.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tonglu.lab.yitaitai.R;

public class MyDialog extends Dialog {

    private TextView mTitleView;
    private EditText mEditText;
    private TextView mCancelView, mConfirmView;
    private Context mContext;

    public MyDialog(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base);
        initView();
        // Runs after setContentView so the window exists with its content before its attributes
        // are changed.
        setDialogAttr();
    }

    private void initView(){
        mTitleView = (TextView) findViewById(R.id.dialog_tv);
        mEditText = (EditText) findViewById(R.id.dialog_et);
        mCancelView = (TextView) findViewById(R.id.dialog_tv_cencel);
        mConfirmView = (TextView) findViewById(R.id.dialog_tv_sure);
        // Default handler; setCancelClickListener replaces it, so a replacement must call dismiss
        // itself if the dialog should close.
        mCancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setDialogAttr (){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Only the width is changed: a 1080 px wide screen gives 810 px, and the height is left as
        // the style sets it.
        lp.width = (int) (dm.widthPixels * 0.75);
        dialogWindow.setAttributes(lp);
    }

    public void setTitleStr(String title){
        mTitleView.setText(title);
    }

    public void setEditHint(String title){
        // Setting a hint is what makes the edit field visible.
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setHint(title);
    }

    public String getEditText(){
        return mEditText.getText().toString();
    }

    public void setEditTextMaxLen(int len) {
        // Replaces any filters already on the field with a single limit of len characters.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
    }

    public void setConfirmText(String text){
        mConfirmView.setText(text);
    }

    public void setCancelText(String text){
        mCancelView.setText(text);
    }

    public void setCancelClickListener(View.OnClickListener l){
        mCancelView.setOnClickListener(l);
    }

    public void setConfirmClickListener(View.OnClickListener l){
        mConfirmView.setOnClickListener(l);
    }

}

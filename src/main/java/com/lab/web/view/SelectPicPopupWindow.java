/*
 * Inflates select_pic_popup into a full-width, content-high popup whose take-photo and pick-photo
 * buttons share the one click listener passed in, so that listener must tell them apart by view
 * id. Cancel, an outside touch and any other dismiss all run through the same OnDismissListener,
 * which forwards to the DismissWindowListener set after construction.
 */
package com.lab.web.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tonglu.lab.yitaitai.R;

/**
 * Bottom sheet to take a photo or pick one; both buttons go to the listener passed in, cancel and
 * a touch outside dismiss it, and every dismiss calls DismissWindowListener.dismissEvent.
 */
public class SelectPicPopupWindow extends PopupWindow {

    public interface DismissWindowListener {
        void dismissEvent();
    }

    private DismissWindowListener mDismissWindowListener;

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        // The last argument makes the popup focusable, so it receives key events such as back
        // while it is shown.
        super(context.getLayoutInflater().inflate(R.layout.select_pic_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A background drawable is required on older platforms for outside touches and the back
        // key to dismiss a PopupWindow, and a fully transparent one leaves the inflated layout's
        // own look unchanged.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // The listener can only be supplied after the constructor returns, so it may still
                // be null when a dismiss happens.
                if (mDismissWindowListener != null) {
                    mDismissWindowListener.dismissEvent();
                }
            }
        });
    }

    public void setDismissWindowListener(DismissWindowListener listener) {
        mDismissWindowListener = listener;
    }
}

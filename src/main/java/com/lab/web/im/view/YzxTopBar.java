/*
 * Title bar that inflates the view_topbar layout, adds it to itself, and offers setters for the
 * title, the back-button handler, a right-side image with its click handler, and the background
 * colour. By default the back view casts the context to Activity and finishes it, so a bar built
 * with any other context fails on that tap unless setBackBtnOnclickListener replaces the handler
 * first.
 */
package com.lab.web.im.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lab.web.view.IconFontView;
import com.tonglu.lab.yitaitai.R;

public class YzxTopBar extends RelativeLayout {

    private Context mContext;
    private LayoutInflater layoutInflater;
    private View myView;
    private IconFontView mBackView;
    private TextView mTitleView;
    private ImageView mRightImage1View;

    public YzxTopBar( final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        // A null root means layout_ attributes on the layout's root element are ignored, so
        // addView below gives the inflated view default layout params.
        myView = layoutInflater.inflate(R.layout.view_topbar, null);
        mBackView = (IconFontView) myView.findViewById(R.id.imbtn_back);
        mTitleView = (TextView) myView.findViewById(R.id.tv_title);
        mRightImage1View = (ImageView) myView.findViewById(R.id.right_img);
        addView(myView);
        mBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)context).finish();
            }
        });
    }


    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setBackBtnOnclickListener(OnClickListener clickListener) {
        mBackView.setOnClickListener(clickListener);
    }

    /**
     * The image and its click handler are set together, so each call replaces both.
     */
    public void setRightImage(int sourceId, OnClickListener clickListener) {
        mRightImage1View.setImageResource(sourceId);
        mRightImage1View.setOnClickListener(clickListener);
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for anything it cannot parse; the colour goes on the inflated
     * child, not on the bar itself.
     */
    public void setLayoutBackgroudColor(String color) {
        myView.setBackgroundColor(Color.parseColor(color));
    }
}

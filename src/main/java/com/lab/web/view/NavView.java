/*
 * Builds one NavItemView per item map, gives each equal width, and keeps one item checked at a
 * time. Callers set the starting position and call show, which rebuilds every child and checks
 * that position without notifying the listener; a tap, or setCheckedState, checks the item and
 * notifies. In TOP mode items get the two text colors and size 15, and with the bottom line on,
 * dispatchDraw paints a bar half as wide as the checked tab along the bottom edge.
 */
package com.lab.web.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.lab.web.common.AppInfo;
import com.tonglu.lab.yitaitai.R;

import java.util.List;
import java.util.Map;

/**
 * Row of NavItemView, one per item map (keys image, selImage, imgsize, text). TOP is a row of
 * text tabs that may draw a line under the chosen tab; BOTTOM is the icon and label footer.
 */
public class NavView extends LinearLayout {

    public enum NavType {
        TOP, BOTTOM
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, int pos);
    }

    private Context mContext;
    private List<Object> mItems;
    private NavType mType;
    private int mChoosePos = 0;
    private boolean mIsShowBottomLine = false;
    private OnCheckedChangeListener mListener;
    /**
     * Paint for the underline, in the text_color_r color.
     */
    private Paint mLinePaint = new Paint();

    public NavView(Context context, List<Object> items, NavType type) {
        super(context);
        mContext = context;
        mItems = items;
        mType = type;
        setOrientation(LinearLayout.HORIZONTAL);
        mLinePaint.setColor(context.getResources().getColor(R.color.text_color_r));
    }

    public void setChoosePos(int pos) {
        // Only stores the index; it takes effect at the next show and does not redraw.
        mChoosePos = pos;
    }

    public void setIsShowBottomLine(boolean isShowBottomLine) {
        mIsShowBottomLine = isShowBottomLine;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void show() {
        // Clears earlier children so calling show again does not duplicate items.
        removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            // Each entry of mItems must be a Map, since it is cast without a check.
            NavItemView itemView = new NavItemView(mContext, (Map<Object, Object>) mItems.get(i));
            if (mType == NavType.TOP) {
                itemView.updateAttr(mContext.getResources().getColor(R.color.text_color),
                        mContext.getResources().getColor(R.color.text_color_r), 15);
            }
            final int pos = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckedState(pos);
                }
            });
            // Width 0 with weight 1 splits the row evenly among the items.
            addView(itemView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Applies the stored position without calling the listener.
        updateChecked(mChoosePos);
    }

    /**
     * Checks the item at pos and tells the listener, as a tap on it does.
     */
    public void setCheckedState(int pos) {
        updateChecked(pos);
        if (mListener != null) {
            mListener.onCheckedChanged(getChildAt(pos), pos);
        }
    }

    private void updateChecked(int pos) {
        mChoosePos = pos;
        // Unchecks every other child, so at most one stays checked.
        for (int i = 0; i < getChildCount(); i++) {
            ((NavItemView) getChildAt(i)).setChecked(i == pos);
        }
        // Redraws so dispatchDraw moves the underline to the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the bar sits on top of them.
        View child = getChildAt(mChoosePos);
        if (mIsShowBottomLine && child != null) {
            // A 200 px tab starting at x 400 gives a 100 px bar from 450 to 550,
            // AppInfo.dipTopx(2) tall at the bottom edge.
            int lineWidth = child.getWidth() / 2;
            int left = child.getLeft() + (child.getWidth() - lineWidth) / 2;
            canvas.drawRect(left, getHeight() - AppInfo.dipTopx(mContext, 2), left + lineWidth, getHeight(), mLinePaint);
        }
    }
}

/*
 * A vertical LinearLayout that stacks a header above a view built by the subclass's
 * createRefreshableView, and lets a downward drag open the header to start a refresh. The header
 * begins at height 0. Touch handling changes only its LayoutParams height: half the finger travel
 * while dragging, the full header height while refreshing, and 0 when the drag is dropped or the
 * refresh completes. The two touch handlers share mDownY and mIsBeingDragged. mIsRefreshing turns
 * both handlers off from startRefreshing until onPullDownRefreshComplete.
 */
package com.lab.pullrefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header over a refreshable view. Dragging down while the view is at its top opens the header;
 * letting go past the header height starts a refresh, which calls onPullDownToRefresh until
 * onPullDownRefreshComplete closes the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T mRefreshableView;
    private LinearLayout mHeaderLayout;
    private TextView mHintView;
    private TextView mTimeView;
    /**
     * Full open height in pixels, 60dp scaled by density; for example, 120px at density 2.
     */
    private int mHeaderHeight;
    /**
     * Minimum downward travel in pixels before a move counts as a pull, so small jitters still
     * reach the child.
     */
    private int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN; every pull distance is measured from here.
     */
    private float mDownY;
    private boolean mIsBeingDragged = false;
    /**
     * True from startRefreshing until onPullDownRefreshComplete; while true, both touch handlers
     * pass events through.
     */
    private boolean mIsRefreshing = false;
    private boolean mPullRefreshEnabled = true;
    private OnRefreshListener<T> mRefreshListener;
    /**
     * Bound to the main looper, so a delayed startRefreshing runs on the UI thread, where the
     * header views may be changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp converted to pixels once; a later density change is not picked up.
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        mHeaderLayout = new LinearLayout(context);
        mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
        mHeaderLayout.setGravity(Gravity.CENTER);
        mHintView = new TextView(context);
        mHintView.setTextColor(Color.GRAY);
        mHintView.setTextSize(14);
        mTimeView = new TextView(context);
        mTimeView.setTextColor(Color.GRAY);
        mTimeView.setTextSize(12);
        mHeaderLayout.addView(mHintView);
        mHeaderLayout.addView(mTimeView);
        // Added with height 0, so the header takes no space until a drag or refresh sets its
        // height.
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the refreshable view fill whatever height the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so a drag down should open the header. */
    protected abstract boolean isReadyForPullDown();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mTimeView.setText("最后更新：" + label);
    }

    /**
     * Opens the header and starts a refresh after delayMillis, as a pull does.
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        // Runs startRefreshing after delayMillis on the main thread; the header jumps straight to
        // full height.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing();
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        // Clearing the flag first lets the touch handlers track pulls again; collapsing the header
        // to 0 hides it.
        mIsRefreshing = false;
        setHeaderHeight(0);
    }

    private void startRefreshing() {
        mIsRefreshing = true;
        mHintView.setText("正在刷新...");
        // Holds the header at its full height for as long as the refresh runs.
        setHeaderHeight(mHeaderHeight);
        if (mRefreshListener != null) {
            // A null listener still leaves the header open until onPullDownRefreshComplete is
            // called.
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        // Reuses the LayoutParams set in the constructor; setLayoutParams then asks for a new
        // layout.
        LayoutParams params = (LayoutParams) mHeaderLayout.getLayoutParams();
        params.height = height;
        mHeaderLayout.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled or refreshing, events are never intercepted, so the child keeps all
        // touches.
        if (!mPullRefreshEnabled || mIsRefreshing) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only a downward move beyond the slop when the child shows its top;
                // upward moves and scrolled content stay with the child.
                if (ev.getY() - mDownY > mTouchSlop && isReadyForPullDown()) {
                    mIsBeingDragged = true;
                }
                break;
            default:
                // UP, CANCEL and any other action end a drag, so the next gesture starts fresh.
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPullRefreshEnabled || mIsRefreshing) return super.onTouchEvent(ev);
        // Pulls are damped to half the finger travel, and upward travel is clamped to 0. At
        // density 2 the header height is 120px, so a 300px pull gives a distance of 150 and the
        // release hint.
        int distance = (int) Math.max(0, (ev.getY() - mDownY) / 2);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Repeats the intercept check for touches that reach this view directly, not
                // through interception.
                if (!mIsBeingDragged && ev.getY() - mDownY > mTouchSlop && isReadyForPullDown()) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // The hint changes once the damped distance reaches the full header height.
                    mHintView.setText(distance >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                    setHeaderHeight(distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A refresh starts only on a real UP past the header height. A CANCEL, or a
                // shorter pull (200px of travel gives 100 < 120), collapses the header.
                if (mIsBeingDragged && distance >= mHeaderHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                    startRefreshing();
                } else if (mIsBeingDragged) {
                    setHeaderHeight(0);
                }
                mIsBeingDragged = false;
                break;
        }
        // Consumes every event so that the rest of the gesture keeps arriving here.
        return true;
    }
}

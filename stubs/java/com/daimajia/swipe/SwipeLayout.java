/*
 * Stand-in for the AndroidSwipeLayout library's SwipeLayout: a swipe-to-reveal row.
 * The last child is the surface; the bottom view is the one given to addDrag(), else the child
 * before the surface, and lies under the surface's right edge. A horizontal drag slides the surface
 * left to reveal it; released past half its width the row opens, else it closes. A tap on a row
 * nothing else takes is the list's item click (a tap on an open row closes it).
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only `LayDown` exists here; the library's `ShowMode` also has `PullOut`.
     */
    public enum ShowMode {
        LayDown
    }

    /**
     * Only `Right` exists here; the library's `DragEdge` also has `Left`, `Top` and `Bottom`.
     */
    public enum DragEdge {
        Right
    }

    /**
     * Declares only `onOpen` and `onClose`; the library's interface also has `onStartOpen`,
     * `onStartClose`, `onUpdate` and `onHandRelease`.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.LayDown;
    private View dragView;
    private float offset;
    private boolean open;
    private boolean dragging;
    private float downX, downY, downOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    /**
     * The edge argument is ignored and the view becomes the single bottom view, whereas the
     * library keeps a bottom view per edge.
     */
    public void addDrag(DragEdge edge, View child) {
        dragView = child;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * Jumps straight to the open offset, while the library's `open()` animates by default.
     */
    public void open() {
        View bottom = getBottomView();
        if (bottom == null) {
            return;
        }
        setOffset(bottom.getWidth());
        if (!open) {
            open = true;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onOpen(this);
            }
        }
    }

    public void close() {
        setOffset(0);
        if (open) {
            open = false;
            for (SwipeListener l : new ArrayList<SwipeListener>(listeners)) {
                l.onClose(this);
            }
        }
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        if (dragView != null) {
            return dragView;
        }
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    private void setOffset(float value) {
        offset = value;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(-value);
        }
        View bottom = getBottomView();
        if (bottom != null) {
            // hidden while covered, so a tap on a closed row never reaches its buttons
            bottom.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View view = getBottomView();
        if (view != null && view.getParent() == this && showMode == ShowMode.LayDown) {
            int end = right - left - getPaddingRight();
            view.layout(end - view.getMeasuredWidth(), view.getTop(), end, view.getBottom());
        }
        setOffset(open && view != null ? view.getMeasuredWidth() : offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    View bottom = getBottomView();
                    float width = bottom != null ? bottom.getWidth() : 0;
                    setOffset(Math.max(0, Math.min(width, downOffset + downX - ev.getX())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (open) {
                    close();
                } else {
                    performRowClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                dragging = false;
                return true;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
    }

    private boolean checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && getBottomView() != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private void settle() {
        View bottom = getBottomView();
        if (bottom != null && offset > bottom.getWidth() / 2f) {
            open();
        } else {
            close();
        }
    }

    private void performRowClick() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}

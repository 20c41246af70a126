/*
 * Shows the clear icon in the right compound-drawable slot only while the field has focus and
 * holds text, and recomputes this on every text and focus change. A tap released in the right
 * padding area empties the text, which fires the text watcher, hides the icon and reports an empty
 * string to the listener.
 */
package com.lab.web.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right while it has focus and text; a tap on the icon empties
 * it. Every text change goes to the EditTextChangeListener.
 */
public class CleanableEditText extends EditText {

    public interface EditTextChangeListener {
        void editTextChange(View v, String s);
    }

    private Drawable mClearDrawable;
    private EditTextChangeListener mListener;

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses a right drawable from the layout if there is one, otherwise a system clear icon;
        // bounds are set below because setCompoundDrawables uses the drawable's own bounds.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // Square icon 1.2 times the text size, so 40 px text gives a 48 px icon.
        int size = (int) (getTextSize() * 1.2f);
        mClearDrawable.setBounds(0, 0, size, size);
        setClearIconVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // hasFocus is checked so that text set from code while unfocused does not show the
                // icon.
                setClearIconVisible(hasFocus() && s.length() > 0);
                if (mListener != null) {
                    mListener.editTextChange(CleanableEditText.this, s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setEditTextChangeListener(EditTextChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus always hides the icon; gaining it shows the icon only if text is present.
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Counts only the release, and only while an icon is showing; with width 600 and total
        // right padding 70, any x above 530 clears the text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        // The event still goes to EditText so focus and cursor handling continue.
        return super.onTouchEvent(event);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }
}

/*
 * Stacks a full-size ListView and a 24dp letter column in a FrameLayout; the column is pinned
 * right, over the list's edge. setAdapter makes one SectionHeadersAdapter both the list's data and
 * its click handler. Touching a letter asks that adapter where the section starts and selects that
 * row.
 */
package shengyijie.tonglu.com.letterlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView of a SectionHeadersAdapter with a column of section letters on its right; touching a
 * letter scrolls the list to that section.
 */
public class SectionListView extends FrameLayout {

    private ListView mListView;
    private LetterView mLetterView;
    private SectionHeadersAdapter mAdapter;

    public SectionListView(Context context) {
        this(context, null);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLetterView = new LetterView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 24dp becomes pixels through the display density, e.g. 72 px at density 3.
        addView(mLetterView, new LayoutParams((int) (24 * density), LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(SectionHeadersAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(adapter);
    }

    public void setLetterViewData(ArrayList<String> letters) {
        // A copy, so later changes to the caller's list reach the column only through another
        // call.
        mLetterView.mLetters = new ArrayList<String>(letters);
        mLetterView.invalidate();
    }

    private void scrollToLetter(String letter) {
        if (mAdapter == null) return;
        int start = mAdapter.getSectionStart(letter);
        // The first section selects position 0, so list header views stay visible; later sections
        // skip past the header views, and -1 for an unknown letter does nothing.
        if (start == 0) {
            mListView.setSelection(0);
        } else if (start > 0) {
            mListView.setSelection(start + mListView.getHeaderViewsCount());
        }
    }

    private class LetterView extends View {
        private List<String> mLetters = new ArrayList<String>();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterView(Context context) {
            super(context);
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        private float itemHeight() {
            // Letters share the height evenly, capped at 1.6 times the text size, and max(size, 1)
            // avoids dividing by zero: 26 letters in 520 px give 20 px unless the cap is lower.
            return Math.min(getHeight() / (float) Math.max(mLetters.size(), 1), mPaint.getTextSize() * 1.6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float itemHeight = itemHeight();
            // Centers the column vertically; each baseline is its row's bottom raised by half the
            // row's spare height.
            float top = (getHeight() - itemHeight * mLetters.size()) / 2;
            for (int i = 0; i < mLetters.size(); i++) {
                // A null letter is drawn as "#", yet it still matches a section whose header item
                // is null.
                canvas.drawText(mLetters.get(i) == null ? "#" : mLetters.get(i), getWidth() / 2f,
                        top + itemHeight * (i + 1) - (itemHeight - mPaint.getTextSize()) / 2, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float itemHeight = itemHeight();
            float top = (getHeight() - itemHeight * mLetters.size()) / 2;
            int index = (int) Math.floor((event.getY() - top) / itemHeight);
            boolean inLetters = index >= 0 && index < mLetters.size();
            // A down outside the letters is refused, so the touch falls to the list. Once
            // accepted, later events are consumed, and any that lands over a letter scrolls.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !inLetters) return false;
            if (inLetters && event.getAction() != MotionEvent.ACTION_UP) {
                scrollToLetter(mLetters.get(index));
            }
            return true;
        }
    }
}

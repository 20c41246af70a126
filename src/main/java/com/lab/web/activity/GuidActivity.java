/*
 * Shows a swipeable guide built from the list passed in as "srcList", with a row of dots near the
 * bottom marking the current page. initView builds the pager and an empty dot row, then updateUI
 * adds one dot per entry. Taps on dots and page swipes both go through setCurDot, so the dots and
 * the pager stay in step. Dragging past the last page opens MainMultiActivity and closes the
 * guide.
 */
package com.lab.web.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lab.web.adapter.GuidPageAdapter;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;

/**
 * 引导页页面
 */
public class GuidActivity extends BaseActivity {
	private LinearLayout mPointsLL;
	private ViewPager mViewPager;
	private GuidPageAdapter mGuidPageAdapter;
	private ArrayList<View> pointViews = new ArrayList<View>();
	private ArrayList<String> mGuidData = new ArrayList<String>();
	private int mScrollState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
	    // WelcomeActivity fills this extra with one local image path per guide page, and updateUI
	    // reads its size, so the extra is expected to be present.
	    mGuidData = intent.getStringArrayListExtra("srcList");
		super.onCreate(savedInstanceState);
		initView();
    	updateUI();
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mTitleLayout.setVisibility(View.GONE);
		mViewPager = new ViewPager(myContext);
		mGuidPageAdapter = new GuidPageAdapter(myContext);
		mGuidPageAdapter.setData(mGuidData);
		mContentLayout.removeAllViews();

		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The content area is cleared first so the pager fills it alone before the dot row is
		// layered on top.
		mContentLayout.addView(mViewPager, params1);
		mViewPager.setAdapter(mGuidPageAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		
		
		mPointsLL = new LinearLayout(myContext);
		mPointsLL.setGravity(Gravity.CENTER);
		mPointsLL.setOrientation(LinearLayout.HORIZONTAL);
		params1 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.BOTTOM;
		params1.setMargins(0, 0, 0, 40);
		// Added after the pager, so the dots draw over the bottom of the images, 40 pixels up from
		// the edge.
		mContentLayout.addView(mPointsLL, params1);
	}
	
	/**
	 * Adds one 20 by 20 dot per page with 4 pixels on each side. The tag holds the page index that
	 * pointListener reads back, and dot 0 starts highlighted; three entries give tags 0, 1 and 2.
	 */
	private void updateUI() {
		int num = mGuidData.size();
		for(int i=0;i<num;i++){
        	View view = new View(myContext);
        	view.setTag(i);
        	view.setOnClickListener(new pointListener());
        	LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(20, 20);
        	dotParams.leftMargin = 4;
        	dotParams.rightMargin = 4;
	        view.setLayoutParams(dotParams);
	        view.setBackgroundResource(R.drawable.point1);
	        if(i == 0){
	        	view.setBackgroundResource(R.drawable.point2);
	        }
        	pointViews.add(view);
        	mPointsLL.addView(view);
		}
	}
	
    private class pointListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Moving the pager also fires onPageSelected, which highlights the same dot a second
            // time.
            int pos = (Integer) v.getTag();
            setCurDot(pos);
            setCurView(pos);
        }
    }
    
    private void setCurDot(int position) {
        for (View view : pointViews) {
            view.setBackgroundResource(R.drawable.point1);
        }
        // Every dot is reset before one is highlighted, so exactly one shows point2; the size
        // check skips the highlight when there are no pages.
        if ( mGuidData.size() > 0 &&
        		pointViews.size() > 0) {
            pointViews.get(position).setBackgroundResource(R.drawable.point2);
        }
    }
    
    private void setCurView(int position) {
    	mViewPager.setCurrentItem(position, true);
    }
    
    OnPageChangeListener mPageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// A drag on the last page that ends without settling tried to page past it.
			if(state == ViewPager.SCROLL_STATE_IDLE && mScrollState == ViewPager.SCROLL_STATE_DRAGGING
					&& mViewPager.getCurrentItem() == mGuidData.size() - 1){
				// With three pages the last is item 2. A normal swipe goes dragging, settling,
				// idle, so at idle the stored state is settling and nothing happens; only a drag
				// on item 2 that is released with no page change goes straight from dragging to
				// idle.
				Intent intent = new Intent();
				intent.setClass(myContext,MainMultiActivity.class);
				startActivity(intent);
				finish();
			}
			// Stored after the check so the next callback compares against the previous state.
			mScrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
            // Keeps the dots in step with swipes as well as with taps.
            setCurDot(position);
		}
	};
}

/*
 * Shows four web-content pages switched by a radio-button strip that is added to the inherited
 * mTabLayout. Each page receives the "subUrl" argument of this fragment under the key "url". On
 * every tab change an indicator image slides from mStartX to the new slot, and the chosen page
 * replaces the one in fragment_content_container.
 */
package com.lab.web.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lab.web.common.AppInfo;
import com.lab.web.common.MoveBg;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends BaseFragment {

	private ImageView mTabBottomView;
    private LinearLayout mTabBottomLayout;
    /**
     * Number of tabs and pages; also used as the weight sum and as the divisor for the indicator
     * step.
     */
    private int length = 4;
    private int index = 0;
    private String url;
    private FragmentManager mFragmentManager;
    private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
    /**
     * Indicator x position after the last move, used as the start of the next slide animation.
     */
    private int mStartX = 0;
    
	@Override
	protected void initView() {
		super.initView();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// If no arguments were set, url stays null and each page receives a null "url".
			url = bundle.getString("subUrl");
			System.out.println("子类： " + url);
		}
		mFragmentManager = this.getChildFragmentManager();
		
		for (int i = 0; i < length; i ++) {
			mFragments.add(new BaseFragment());
		}
		Bundle urlBundle = new Bundle();
		urlBundle.putString("url", url);
		// Only the first page gets its arguments now; the others get theirs when first selected.
		mFragments.get(index).setArguments(urlBundle);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.add(R.id.fragment_content_container, mFragments.get(index));
		ft.commit();
		
		View view =  LayoutInflater.from(mContext).inflate(R.layout.product_tab, null);
    	mTabLayout.setVisibility(View.VISIBLE);
    	mTabLayout.addView(view);
    	
    	mTabBottomLayout = (LinearLayout)  view.findViewById(R.id.tab_bottom_layout);
        mTabBottomView = (ImageView)  view.findViewById(R.id.tab_bottom_view);
        
        mTabBottomLayout.setWeightSum(length);
        RadioGroup radioGroup = (RadioGroup)  view.findViewById(R.id.product_rg);
        // The initial check happens before the listener is attached, so it triggers no page
        // switch.
        radioGroup.check(radioGroup.getChildAt(index).getId());
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Scans the buttons to turn the checked id into a position i.
				for (int i = 0; i < radioGroup.getChildCount(); i++) {
					if (radioGroup.getChildAt(i).getId() == checkedId) {
						// Integer division comes first: with a 1080-pixel screen and i = 2, 1080 /
						// 4 = 270 and 270 * 2 = 540.
						int endx = AppInfo.screenWidth / length * i;
						MoveBg.moveFrontBg(mTabBottomView, mStartX, endx , 0, 0);
						mStartX = endx;
						FragmentTransaction ft = mFragmentManager.beginTransaction();
						BaseFragment to = mFragments.get(i);
						// Arguments are set only while the page is not attached to a manager.
						if (!to.isAdded()) {
							Bundle urlBundle = new Bundle();
							urlBundle.putString("url", url);
							mFragments.get(i).setArguments(urlBundle);
						} 
						// replace removes whatever page occupies the container, so only one page
						// is attached at a time.
						ft.replace(R.id.fragment_content_container, to);
						ft.commit();
					}
				}
			}
		});
	}

	@Override
	public void updateTitle() {
		// Updates the title layout through the first page's web view, whichever tab is selected.
		mFragments.get(0).getWebView().setTitleLayout();
	}
}

/*
 * Slides a view, such as a tab indicator, from one offset to another in 200 ms; fill-after holds
 * it at the end position once the animation finishes.
 */
package com.lab.web.common;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class MoveBg {

	/**
	 * 滑动选项卡下方的指示条
	 */
	public static void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY, toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}
}

/*
 * Animation that moves a view along a quadratic Bézier curve. It starts at the from deltas and
 * ends at the to deltas, bent toward the control deltas. At each interpolated time,
 * applyTransformation sets only a translation on the matrix.
 */
package com.lab.web.common;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 沿弧线（二次贝塞尔曲线）平移：从 (fromX, fromY) 经控制点 (controlX, controlY) 到 (toX, toY)
 */
public class ArcTranslateAnimation extends Animation {
	private float mFromX;
	private float mToX;
	private float mFromY;
	private float mToY;
	private float mControlX;
	private float mControlY;

	public ArcTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
			float controlXDelta, float controlYDelta) {
		mFromX = fromXDelta;
		mToX = toXDelta;
		mFromY = fromYDelta;
		mToY = toYDelta;
		mControlX = controlXDelta;
		mControlY = controlYDelta;
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		float u = 1 - t;
		// B(t) = u²·from + 2tu·control + t²·to. With from 0, control 100 and to 0, t = 0.5 gives
		// 0.25·0 + 0.5·100 + 0.25·0 = 50, so the path reaches only halfway to the control point.
		float dx = u * u * mFromX + 2 * t * u * mControlX + t * t * mToX;
		float dy = u * u * mFromY + 2 * t * u * mControlY + t * t * mToY;
		// setTranslate replaces the matrix each frame rather than adding to a previous
		// translation.
		transformation.getMatrix().setTranslate(dx, dy);
	}
}

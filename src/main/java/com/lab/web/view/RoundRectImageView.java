/*
 * Clips each draw of the image to a rounded rectangle covering the view, with a corner radius of
 * AppInfo.dipTopx(5).
 */
package com.lab.web.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lab.web.common.AppInfo;

/**
 * ImageView whose picture is clipped to a rectangle with rounded corners.
 */
public class RoundRectImageView extends ImageView {

    private Path mPath = new Path();
    private RectF mRect = new RectF();

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = AppInfo.dipTopx(getContext(), 5);
        mRect.set(0, 0, getWidth(), getHeight());
        // The path and rect are fields reused on every frame; reset drops the previous shape
        // before it is rebuilt at the current size.
        mPath.reset();
        mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // save and restore keep the clip limited to this view's own drawing.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}

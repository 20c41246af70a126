package com.lab.web.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawing its text with the icon font from assets; glyphs missing from the font fall
 * back to the system fonts, so plain labels work too.
 */
public class IconFontView extends TextView {

    /**
     * Loaded once and shared by every instance.
     */
    private static Typeface sTypeface;

    public IconFontView(Context context) {
        super(context);
        init(context);
    }

    public IconFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (sTypeface == null) {
            try {
                sTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
            } catch (RuntimeException e) {
                e.printStackTrace();
                return;
            }
        }
        setTypeface(sTypeface);
    }
}

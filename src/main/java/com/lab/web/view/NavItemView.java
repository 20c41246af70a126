/*
 * Vertical navigation item built from a map: an optional icon-font glyph from "image" above a
 * label from "text", both centred. setChecked switches both to the selected colour, and to the
 * "selImage" glyph when given. With false it switches them back to the normal colour and the
 * "image" glyph. updateAttr replaces both colours and the label size but repaints only the label;
 * the icon takes the new colours on the next setChecked call.
 */
package com.lab.web.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lab.web.common.AppInfo;
import com.tonglu.lab.yitaitai.R;

import java.util.HashMap;
import java.util.Map;

public class NavItemView extends LinearLayout {

    private TextView mTextView;
    private IconFontView mIconView;
    /**
     * Keys read are "image", "selImage", "imgsize" and "text"; the map is used as given, not
     * copied.
     */
    private Map<Object, Object> mData = new HashMap<Object, Object>();
    private Context mContext;
    private int textNorColor, textSelColor;

    public NavItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavItemView(Context context, Map<Object, Object> data) {
        super(context);
        mContext = context;
        mData = data;
        // Colours are resolved before onCreate because it applies textNorColor to both children.
        textNorColor = mContext.getResources().getColor(R.color.text_color);
        textSelColor = mContext.getResources().getColor(R.color.text_color_r);
        onCreate();
    }
     private void onCreate(){
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setPadding(0, AppInfo.dipTopx(mContext, 10), 0, AppInfo.dipTopx(mContext, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        String image = (String) mData.get("image");
        // The icon exists only for a non-empty "image", so mIconView can stay null, which
        // setChecked checks.
        if(!TextUtils.isEmpty(image)){
            if(image !=null) System.out.println(image);
            mIconView = new IconFontView(mContext);
            mIconView.setText(image);
            // Size falls back to 18 sp when "imgsize" is absent, not positive, or fails to parse:
            // "0" gives 18, "24" gives 24, and a throw leaves 0, which the catch also turns into
            // 18.
            int imgsize = 0;
            try {
                imgsize = AppInfo.ParseInteger(mData.get("imgsize"));
                if(imgsize <= 0 ) imgsize =18;
            } catch (Exception e) {
                if(imgsize <= 0 ) imgsize =18;
            }
            mIconView.setTextSize(imgsize);
            mIconView.setTextColor(textNorColor);
            mIconView.setPadding(0,0,0,AppInfo.dipTopx(mContext, 2));
            addView(mIconView, params);
        }

        String text  = (String) mData.get("text");
        mTextView = new TextView(mContext);
        mTextView.setText(text);
        // Label size is fixed at 10 sp here; updateAttr can change it later.
        mTextView.setTextSize(10);
        mTextView.setTextColor(textNorColor);
        addView(mTextView, params);
    }

    public void setChecked(boolean selected){
        if(selected){
            if(mIconView != null){
                mIconView.setTextColor(textSelColor);
                String selImage =  (String) mData.get("selImage");
                // Without a "selImage" entry the current glyph stays and only the colour changes.
                if(selImage != null) mIconView.setText(selImage);
            }
            mTextView.setTextColor(textSelColor);
        }else{
            if(mIconView != null){
                mIconView.setTextColor(textNorColor);
                String image = (String) mData.get("image");
                // Restores the "image" glyph, undoing any "selImage" swap from a selected state.
                mIconView.setText(image);
            }
            mTextView.setTextColor(textNorColor);
        }
    }

    /**
     * Colours are ints as setTextColor takes them, and size is in sp, as setTextSize(float) uses.
     */
    public void updateAttr(int colorNor, int colorSel, int size){
        textNorColor = colorNor;
        textSelColor = colorSel;
        mTextView.setTextColor(colorNor);
        mTextView.setTextSize(size);
    }
}

/*
 * Horizontal segmented tab strip built from a list of maps, each giving a "text" and an optional
 * "checked" flag. Callers build it with the list constructor, which alone sets mContext and the
 * data, optionally set the listener or a start position, then call showView once. showView creates
 * one equal-width button per entry, tagged with its index. setCheckState finds buttons through
 * those index tags, restyles the old and new ones, and stores the new index in mChoosePos. The
 * click handler compares against mChoosePos to ignore taps on the tab already selected.
 */
package com.lab.web.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lab.web.common.AppInfo;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CenterTabView extends LinearLayout {

    /**
     * Every element is cast to Map<Object, Object>, so other element types throw
     * ClassCastException in showView and getTextsWidth.
     */
    List<Object> mListData = new ArrayList<Object>();
    /**
     * Index of the highlighted tab, which is also the Integer tag of its button.
     */
    private int mChoosePos = 0;
    private Context mContext;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view ,int position);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
        mOnCheckedChangeListener = listener;
    }

    public CenterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterTabView(Context context, List<Object> listData) {
        super(context);
        mContext = context;
        mListData = listData;
    }

    /**
     * Only stores the index; it takes effect when showView applies it, and any entry flagged
     * "checked" overrides it.
     */
    public void setChoose(int pos){
        mChoosePos = pos;
    }

    public void showView(){
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.title_tab_bg);
        // The widest label, measured in getTextsWidth, is tripled and then treated as dp, so every
        // button gets the same width: a widest text of 30 gives 90, which dipTopx converts to
        // pixels.
        float itemWidth = getTextsWidth() * 3;
        float width = AppInfo.dipTopx(mContext, itemWidth);
        for(int i = 0; i < mListData.size(); i++){
            Map<Object, Object> childMap = (Map<Object, Object>) mListData.get(i);
            boolean selected =  AppInfo.ParseBoolean(childMap.get("checked"));
            // When several entries are flagged, the last flagged one wins.
            if(selected) mChoosePos = i;
            String text  = (String) childMap.get("text");
            Button button = new Button(mContext);
            button.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            button.setTextColor(mContext.getResources().getColor(R.color.title_tab_color));
            // The tag is an autoboxed Integer; findViewWithTag matches with equals, so
            // setCheckState can look buttons up by int position.
            button.setTag(i);
            LinearLayout.LayoutParams params = new LayoutParams((int)width, LayoutParams.WRAP_CONTENT);
            int pdding = AppInfo.dipTopx(mContext, 2);
            params.setMargins(pdding, pdding, pdding, pdding);
            button.setTextSize(15);
            // String concatenation turns a missing text into the label "null" instead of throwing.
            button.setText(""+text);
            addView(button, params);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    // The listener runs before setCheckState, so during the callback mChoosePos
                    // still holds the previous position.
                    if(mChoosePos != tag){
                        if(mOnCheckedChangeListener != null) mOnCheckedChangeListener.onCheckedChanged(v, tag);
                        setCheckState(tag);
                    }
                }
            });
        }
        // The list must be non-empty and mChoosePos a valid index, because setCheckState
        // dereferences the buttons it looks up.
        setCheckState(mChoosePos);
    }

    /**
     * The old button is reset before the new one is styled, so when pos equals mChoosePos the
     * selected style is applied last and wins.
     */
    public void setCheckState(int pos) {
        Button button = (Button) findViewWithTag(mChoosePos);
        button.setTextColor(mContext.getResources().getColor(R.color.title_tab_color));
        button.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        Button selectButton = (Button) findViewWithTag(pos);
        selectButton.setTextColor(mContext.getResources().getColor(R.color.white));
        selectButton.setBackgroundColor(mContext.getResources().getColor(R.color.title_tab_color));
        mChoosePos = pos;
    }

    private float getTextsWidth() {
        float maxLen = 0;
        // A fresh Paint measures at its default text size, not the 15 sp set on the buttons.
        Paint pFont = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < mListData.size(); i++) {
            Map<Object, Object> childMap = (Map<Object, Object>) mListData.get(i);
            String text  = (String) childMap.get("text");
            float text_w = pFont.measureText(text);
            if (text_w > maxLen) maxLen = text_w;
        }
        return maxLen;
    }

}

/*
 * Builds the whole bar once, in the constructor, from the header map. The left and right lists
 * become horizontal rows pinned to each edge, and the center list becomes either one item or a tab
 * row. Each item is an IconFontView styled by its role. Click listeners read mClickEvent only when
 * clicked, so setTitleClickEvent can be called after construction. Back and cart items take
 * separate branches, and the back view is kept for getBackView.
 */
package com.lab.web.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lab.web.common.AppInfo;
import com.tonglu.lab.yitaitai.R;

import java.util.List;
import java.util.Map;

/**
 * Title bar built from a page header: {left: [...], center: [...], right: [...]}, each a list of
 * item maps with "text", "image" (icon glyph, shown instead of the text), "value", "params" and
 * "type". An item with a value or params hands its click to the ClickEvent with its own map; value
 * "ArrowDown" is a toggle arrow whose tag starts at 100. Type "back" is the back button (id 1,
 * closes the screen) and type "cart" carries the badge title_bar_shopcart_num. Two or more center
 * items become a row of tabs (CenterTabView, keys "text" and "checked").
 */
public class TitleLayout extends RelativeLayout {

    public interface ClickEvent {
        void titleClickListener(View v, Map<Object, Object> childMap);
    }

    /**
     * Used to create every child view and cast to Activity by the back button, so the bar must be
     * built with an Activity context for back to work.
     */
    private Context mContext;
    private ClickEvent mClickEvent;
    /**
     * Set only when an item of type back is built and null otherwise; if several back items exist,
     * the last one built is kept.
     */
    private View mBackView;

    public TitleLayout(Context context, Map<Object, Object> header) {
        super(context);
        mContext = context;
        // Missing or empty lists are skipped, so a header with only a center entry still builds;
        // the casts assume each value is a list of maps.
        addSide((List<Object>) header.get("left"), RelativeLayout.ALIGN_PARENT_LEFT);
        addCenter((List<Object>) header.get("center"));
        addSide((List<Object>) header.get("right"), RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    public void setTitleClickEvent(ClickEvent clickEvent) {
        mClickEvent = clickEvent;
    }

    public View getBackView() {
        return mBackView;
    }

    private void addSide(List<Object> items, int rule) {
        if (items == null || items.isEmpty()) return;
        LinearLayout layout = new LinearLayout(mContext);
        for (Object item : items) {
            // Each side item fills the bar's height so that its vertically centered text lines up
            // across the row.
            layout.addView(createItem((Map<Object, Object>) item, false),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(rule);
        addView(layout, params);
    }

    private void addCenter(final List<Object> items) {
        if (items == null || items.isEmpty()) return;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A single center entry is a plain item; only two or more become tabs.
        if (items.size() == 1) {
            addView(createItem((Map<Object, Object>) items.get(0), true), params);
            return;
        }
        CenterTabView tabView = new CenterTabView(mContext, items);
        tabView.showView();
        tabView.setOnCheckedChangeListener(new CenterTabView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, int position) {
                if (mClickEvent != null) {
                    // The tab position indexes back into the original items list, so the listener
                    // receives the map of the tab that was checked.
                    mClickEvent.titleClickListener(view, (Map<Object, Object>) items.get(position));
                }
            }
        });
        // The tab row wraps its own height instead of filling the bar, and CENTER_IN_PARENT then
        // centers it vertically as well as horizontally.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(tabView, params);
    }

    private View createItem(final Map<Object, Object> item, boolean isCenter) {
        String type = (String) item.get("type");
        String image = (String) item.get("image");
        Object value = item.get("value");
        IconFontView view = new IconFontView(mContext);
        // The 15dp horizontal padding is converted to pixels, which widens the touch area of short
        // labels.
        int padding = AppInfo.dipTopx(mContext, 15f);
        view.setPadding(padding, 0, padding, 0);
        view.setGravity(Gravity.CENTER);
        // Center items (17sp) and the back button (20sp) use the title color; other items are 16sp
        // grey when they show an icon glyph and 13sp blue when they show plain text.
        if (isCenter || "back".equals(type)) {
            view.setTextSize(isCenter ? 17 : 20);
            view.setTextColor(getResources().getColor(R.color.text_color_title));
        } else if (image != null) {
            view.setTextSize(16);
            view.setTextColor(Color.parseColor("#b4b4b4"));
        } else {
            view.setTextSize(13);
            view.setTextColor(Color.parseColor("#00b6e3"));
        }
        // The icon glyph takes priority over the text; an item with neither shows no text.
        view.setText(image != null ? image : (String) item.get("text"));

        // Back items return early, so any value, ArrowDown, params or cart keys they carry are
        // ignored.
        if ("back".equals(type)) {
            // A back item with no image and no text falls back to a "<" character.
            if (view.getText().length() == 0) view.setText("<");
            view.setId(1);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PreUrl is cleared before the screen closes; the cast requires mContext to be
                    // an Activity.
                    AppInfo.PreUrl = "";
                    ((Activity) mContext).finish();
                }
            });
            mBackView = view;
            return view;
        }
        if ("ArrowDown".equals(value)) {
            // setCompoundDrawables uses the bounds set on the drawable, so the 12.8 by 6.4 dp
            // bounds are set before the arrow is placed below the text.
            view.setTag(100);
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_arrow_down_solid);
            drawable.setBounds(new Rect(0, 0, AppInfo.dipTopx(mContext, 12.8f), AppInfo.dipTopx(mContext, 6.4f)));
            view.setCompoundDrawables(null, null, null, drawable);
            view.setCompoundDrawablePadding(0);
        }
        // Items with neither a value nor params stay as unclickable labels.
        if (value != null || item.get("params") != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickEvent != null) mClickEvent.titleClickListener(v, item);
                }
            });
        }
        // Only cart items are wrapped, so for them the returned view is the FrameLayout rather
        // than the IconFontView.
        if (!"cart".equals(type)) return view;

        FrameLayout cartLayout = new FrameLayout(mContext);
        cartLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView numView = new TextView(mContext);
        numView.setId(R.id.title_bar_shopcart_num);
        numView.setTextSize(9);
        numView.setTextColor(Color.WHITE);
        numView.setGravity(Gravity.CENTER);
        numView.setMinWidth(AppInfo.dipTopx(mContext, 15));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(AppInfo.dipTopx(mContext, 8));
        numView.setBackgroundDrawable(bg);
        // The count is read once, when the bar is built: 0 shows "0", a negative count hides the
        // badge, and later changes must go through the view found by title_bar_shopcart_num.
        if (AppInfo.shopcartNum >= 0) {
            numView.setText("" + AppInfo.shopcartNum);
        } else {
            numView.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams numParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Top-right gravity with a 6dp top margin and a 4dp right margin sets the badge over the
        // upper corner of the cart icon.
        numParams.setMargins(0, AppInfo.dipTopx(mContext, 6), AppInfo.dipTopx(mContext, 4), 0);
        cartLayout.addView(numView, numParams);
        return cartLayout;
    }
}

/*
 * Stand-in for the AndroidSwipeLayout library's BaseSwipeAdapter: a list adapter whose rows hold a
 * SwipeLayout. A row is built by generateView() once and filled by fillValues() on every bind.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final List<SwipeLayout> layouts = new ArrayList<SwipeLayout>();
    private Attributes.Mode mode = Attributes.Mode.Single;

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = generateView(position, parent);
            SwipeLayout layout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            if (layout != null) {
                layouts.add(layout);
                layout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout opened) {
                        if (mode == Attributes.Mode.Single) {
                            for (SwipeLayout other : layouts) {
                                if (other != opened) {
                                    other.close();
                                }
                            }
                        }
                    }
                });
            }
        }
        // A recycled row keeps the open state of the row it showed before, whereas the library
        // tracks open rows by position and resets each row on every bind.
        fillValues(position, convertView);
        return convertView;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    public void closeAllItems() {
        for (SwipeLayout layout : layouts) {
            layout.close();
        }
    }
}

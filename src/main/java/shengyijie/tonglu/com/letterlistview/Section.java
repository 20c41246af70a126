package shengyijie.tonglu.com.letterlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * One section of a SectionHeadersAdapter: its rows, plus a header row keyed by getHeaderItem.
 */
public abstract class Section extends BaseAdapter {

    /**
     * Compared with equals against section letters and cast to String on clicks, so it must be a
     * String or null.
     */
    public abstract Object getHeaderItem();

    public abstract View getHeaderView(View convertView, ViewGroup parent);
}

package shengyijie.tonglu.com.letterlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins sections into one list: each section is its header row followed by its own rows. A click
 * on a row goes to the listener with the section's header item and the row's position in the
 * section; header rows and the list's own header views are not passed on.
 */
public class SectionHeadersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Each section takes getCount() + 1 positions, header first. Sizes 2 and 3 give: 0 header, 1-2
     * rows, 3 header, 4-6 rows; 7 in all.
     */
    private List<Section> mSections = new ArrayList<Section>();
    private GroupListViewItemClickListener mListener;

    /**
     * Does not notify observers; call notifyDataSetChanged when the list is already showing.
     */
    public void addSection(Section section) {
        mSections.add(section);
    }

    public void setGroupListViewItemClickListener(GroupListViewItemClickListener listener) {
        mListener = listener;
    }

    /** Adapter position of the header row of the first section whose header item is letter, or -1. */
    int getSectionStart(String letter) {
        // With the sizes above, the second section starts at 2 + 1 = 3. A null letter matches a
        // null header item. Only the first matching section is found.
        int start = 0;
        for (Section section : mSections) {
            Object header = section.getHeaderItem();
            if (header == null ? letter == null : header.equals(letter)) return start;
            start += section.getCount() + 1;
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Section section : mSections) {
            count += section.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : mSections) {
            if (position == 0) return section.getHeaderItem();
            if (position <= section.getCount()) return section.getItem(position - 1);
            position -= section.getCount() + 1;
        }
        // A position past the last section gives null here, view type 1 and a null view.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever a section changes size.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is header rows and type 1 is section rows. The list recycles convertView only
        // within a type, so each getView gets back its own kind of view.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : mSections) {
            if (position == 0) return 0;
            if (position <= section.getCount()) return 1;
            position -= section.getCount() + 1;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Section section : mSections) {
            if (position == 0) return section.getHeaderView(convertView, parent);
            if (position <= section.getCount()) return section.getView(position - 1, convertView, parent);
            position -= section.getCount() + 1;
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Click positions include the ListView's header views; adapter positions do not.
            position -= ((ListView) parent).getHeaderViewsCount();
        }
        if (position < 0) return;
        for (Section section : mSections) {
            // Position 0 of a section is its header row, which is not reported.
            if (position == 0) return;
            if (position <= section.getCount()) {
                if (mListener != null) {
                    mListener.onItemClick(parent, view, (String) section.getHeaderItem(), position - 1);
                }
                return;
            }
            position -= section.getCount() + 1;
        }
    }
}

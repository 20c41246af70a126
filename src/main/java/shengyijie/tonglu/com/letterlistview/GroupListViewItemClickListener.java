/*
 * Callback for a clicked row, given its section header and its index within that section.
 */
package shengyijie.tonglu.com.letterlistview;

import android.view.View;
import android.widget.AdapterView;

public interface GroupListViewItemClickListener {
    void onItemClick(AdapterView<?> parent, View view, String sectionHeader, int positionInSection);
}

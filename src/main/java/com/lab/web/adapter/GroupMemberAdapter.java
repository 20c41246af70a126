/*
 * Binds a list of group members to list rows, each showing a round avatar loaded in the background
 * by the shared image loader and the member's name. The list may be given at construction or later
 * through setData, and with no list the adapter reports zero rows. Each inflated row keeps its
 * child views in a tagged ViewHolder, so recycled rows skip the view lookups.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lab.web.data.GroupMemeberData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference, so setData does not redraw anything by itself; the caller must still call
     * notifyDataSetChanged.
     */
    private List<GroupMemeberData> mData;

    private DisplayImageOptions options;


    public GroupMemberAdapter(Context context) {
        mContext = context;

        init();
    }

    public GroupMemberAdapter(Context context, List<GroupMemeberData> data) {
        mContext = context;
        mData = data;

        init();
    }

    public void setData(List<GroupMemeberData> data) {
        mData = data;
    }

    /**
     * Built once per adapter and shared by every row: the default head image shows while loading,
     * for an empty URI and on failure, and bitmaps are cached in memory and on disk, decoded as
     * RGB_565 and downsampled by a whole-number factor to save memory.
     */
    private void init() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nor_head)
                .showImageForEmptyUri(R.mipmap.nor_head)
                .showImageOnFail(R.mipmap.nor_head)
                .cacheInMemory(true) // 是否缓存在内存中
                .cacheOnDisk(true) // 是否缓存在磁盘中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public GroupMemeberData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the row slot, not the member.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null root means the item layout's own root layout parameters are
            // not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_member, null);
            holder = new ViewHolder();

            holder.imageView = (CircleImageView) convertView.findViewById(R.id.item_group_Member_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_group_Member_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GroupMemeberData item = mData.get(position);
        ImageLoader.getInstance().displayImage(item.MemberUsePhoto,holder.imageView, options);
        // Appending "" turns a null name into the text "null" instead of passing null to setText.
        holder.nameView.setText(item.MemberUserName + "");

        return convertView;
    }

    private class ViewHolder {
        CircleImageView imageView;
        TextView nameView;
    }
}

/*
 * List adapter for the user's chat groups. Each row shows the group image, the name and the member
 * count. Rows reuse a ViewHolder kept in the view tag, and images load through the image loader
 * with a default group head for the loading, empty and failed cases.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lab.web.common.AppInfo;
import com.lab.web.data.ChatGroupData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import java.util.List;

/**
 * 我的群聊列表：群头像、群名称和人数
 */
public class MyGroupAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Stays null until setData; getCount then reports 0.
     */
    private List<ChatGroupData> mData;

    private DisplayImageOptions options;

    public MyGroupAdapter(Context context) {
        mContext = context;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nor_group_head)
                .showImageForEmptyUri(R.mipmap.nor_group_head)
                .showImageOnFail(R.mipmap.nor_group_head)
                .cacheInMemory(true) // 是否缓存在内存中
                .cacheOnDisk(true) // 是否缓存在磁盘中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * Does not notify the list, so the caller must call notifyDataSetChanged after setting data.
     */
    public void setData(List<ChatGroupData> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public ChatGroupData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_group, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_my_group_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_my_group_name);
            holder.countView = (TextView) convertView.findViewById(R.id.item_my_group_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatGroupData item = mData.get(position);
        // Prefers GroupPhoto and falls back to Photo when GroupPhoto is null or empty.
        String photo = AppInfo.isEmpty(item.GroupPhoto) ? item.Photo : item.GroupPhoto;
        ImageLoader.getInstance().displayImage(photo, holder.imageView, options);
        holder.nameView.setText(item.GroupName + "");
        // A count of "12" shows as "(12人)"; a null or empty count shows nothing.
        holder.countView.setText(AppInfo.isEmpty(item.GroupCount) ? "" : "(" + item.GroupCount + "人)");

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView countView;
    }
}

/*
 * Adapter that shows one round avatar per selected contact, taken from the caller's PersonalData
 * list. Each cell is inflated once and its CircleImageView kept as the view tag. The image loader
 * fills it from ContactUserPhoto, with a default head while loading, on an empty URI or on
 * failure.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lab.web.data.PersonalData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * 已选中联系人头像（横向一行的 GridView）
 */
public class ChoosedPersonalAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the caller's list by reference; later changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<PersonalData> mData;

    private DisplayImageOptions options;

    public ChoosedPersonalAdapter(Context context, ArrayList<PersonalData> data) {
        mContext = context;
        mData = data;

        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4. IN_SAMPLE_INT scales images
        // down by an integer sample factor to save memory.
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
        // A null list gives an empty grid instead of an exception.
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public PersonalData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CircleImageView imageView;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choosed_personal, null);
            imageView = (CircleImageView) convertView.findViewById(R.id.item_choosed_personal_head);
            // The row has only the avatar, so the image view itself serves as the tag, with no
            // holder.
            convertView.setTag(imageView);
        } else {
            imageView = (CircleImageView) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(mData.get(position).ContactUserPhoto, imageView, options);

        return convertView;
    }
}

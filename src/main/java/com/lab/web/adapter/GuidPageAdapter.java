/*
 * Pager adapter for the guide pages. Each position gets a full-size ImageView decoded from the
 * local file path at that index. The view itself is the page key, and it is removed from the
 * container when the pager discards the page.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 引导页：每页一张全屏图片（本地文件路径）
 */
public class GuidPageAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Starts empty, so the pager shows no pages until setData is called.
     */
    private ArrayList<String> mData = new ArrayList<String>();

    public GuidPageAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<String> data) {
        mData = data;
        // Tells the pager to read getCount again after the list is swapped.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decodes the whole file each time a page is created. BitmapFactory returns null for a
        // missing or undecodable file, which leaves that page blank.
        imageView.setImageBitmap(BitmapFactory.decodeFile(mData.get(position)));
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

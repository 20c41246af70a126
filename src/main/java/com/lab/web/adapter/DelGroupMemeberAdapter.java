/*
 * Lists group members for removal, one row per GroupMemeberData with photo, name and a check box
 * that mirrors isChoose. The signed-in user's row is found by comparing MemberUserId with the user
 * id from the app's stored settings, and that row gets the can't-check icon. The adapter only
 * draws state. Choosing members means changing isChoose on the items and redrawing the list.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.data.GroupMemeberData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DelGroupMemeberAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * May be null, in which case getCount reports 0; getItem and getView assume it is set.
     */
    private List<GroupMemeberData> mData;
    private DisplayImageOptions options;

    public DelGroupMemeberAdapter(Context context) {
        mContext = context;
        init();
    }

    public DelGroupMemeberAdapter(Context context, List<GroupMemeberData> data) {
        mContext = context;
        mData = data;
        init();
    }

    /**
     * Swaps the list reference only; the caller must trigger a redraw.
     */
    public void setData(List<GroupMemeberData> data) {
        mData = data;
    }

    private void init() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nor_head) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.nor_head) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.nor_head) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build(); // 创建配置过的DisplayImageOption对象
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public GroupMemeberData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_del_group_member, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_group_member_check);
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.item_group_member_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_group_member_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupMemeberData data = mData.get(position);
        ImageLoader.getInstance().displayImage(data.MemberUsePhoto, holder.imageView, options);
        holder.nameView.setText(""+data.MemberUserName);
        // Read on every bind. MemberUserId must be non-null because equals is called on it, while
        // a null stored id simply matches no row.
        String myUserId = MyApplication.getInstance().getSpUtil().getUserId();
        if (data.MemberUserId.equals(myUserId)) {
            // Both branches set an icon because a recycled row may still carry the other one.
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.mipmap.icon_cant_check));
        } else {
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.check_bg));
        }
        // Reapplied on every bind so a reused row shows this member's own selection.
        holder.checkBox.setChecked(data.isChoose);
        return convertView;
    }

    private class ViewHolder {
        CheckBox checkBox;
        CircleImageView imageView;
        TextView nameView;
    }
}

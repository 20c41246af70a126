/*
 * Supplies one lettered section of a contact picker list: a header text plus one row per
 * PersonalData with photo, name and a check box. The letter list asks the Section for its header
 * and rows, and an empty section returns a blank View so it shows no label. The check box only
 * mirrors isChoose and isInGroup, and nothing here writes back to the items. Selection must
 * therefore be changed on the PersonalData objects and the list redrawn.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lab.web.common.AppInfo;
import com.lab.web.data.PersonalData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import shengyijie.tonglu.com.letterlistview.Section;

public class AddChooseMemberAdapter extends Section {

    private Context mContext;
    private String mHeaderStr;
    /**
     * Backing rows; may be null until setData, in which case getCount reports 0.
     */
    private List<PersonalData> mData;
    private DisplayImageOptions options;

    public AddChooseMemberAdapter(Context context) {
        mContext = context;
        init();
    }

    public AddChooseMemberAdapter(Context context, List<PersonalData> data, String headerStr) {
        mContext = context;
        mData = data;
        mHeaderStr = headerStr;
        init();
    }

    /**
     * Swaps the list reference only and does not redraw anything itself.
     */
    public void setData(List<PersonalData> data) {
        mData = data;
    }

    /**
     * Shared by every row: the default head image covers loading, an empty URI and failure, and
     * RGB_565 with in-sample scaling keeps decoded bitmaps small.
     */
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
    public Object getHeaderItem() {
        return this.mHeaderStr;
    }

    @Override
    public View getHeaderView(View view, ViewGroup viewGroup) {
        View headerView = null;

        // With zero rows, including a null list, a blank View replaces the header text.
        if (getCount() != 0) {
            TextView textView = new TextView(mContext);
            headerView = textView;

            textView.setBackgroundColor(mContext.getResources().getColor(R.color.bg));
            // Padding is given in dp and converted to pixels: 10 on the left, 2 at top and bottom,
            // none on the right.
            textView.setPadding(AppInfo.dipTopx(mContext, 10), AppInfo.dipTopx(mContext, 2), 0, AppInfo.dipTopx(mContext, 2));
            textView.setTextColor(mContext.getResources().getColor(R.color.text_color_title));
            textView.setText(mHeaderStr);
            textView.setTextSize(13);
        } else {
            headerView = new View(mContext);
        }
        return headerView;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public PersonalData getItem(int position) {
        // Needs a non-null list and a position below getCount.
        return mData.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_add_choose_member, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_add_choose_member_check);
            holder.headView = (CircleImageView) convertView.findViewById(R.id.item_add_choose_member_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_add_choose_member_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PersonalData  data = getItem(position);
        ImageLoader.getInstance().displayImage(data.ContactUserPhoto, holder.headView, options);
        holder.nameView.setText(""+data.ContactUserName);
        // Contacts already in the group get the can't-check icon; both branches set an icon
        // because a recycled row may carry the other one.
        if (data.isInGroup) {
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.mipmap.icon_cant_check));
        } else {
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.check_bg));
        }
        // Set on every bind so a reused row never keeps the previous contact's checked state.
        holder.checkBox.setChecked(data.isChoose);
        return convertView;
    }

    private class ViewHolder {
        CheckBox checkBox;
        CircleImageView headView;
        TextView nameView;
    }
}

/*
 * Displays contact groups in an expandable list. Each group row shows the group's name, an expand
 * arrow and a count, and each child row shows a contact's photo, remark name and user name. There
 * is no selection state and no listener. The adapter only reads GroupsData and its Contacts lists,
 * so changes made through setData, or to those lists, appear once the list is redrawn.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ContactGroupExAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * May be null, which gives zero groups; every other lookup assumes it is set.
     */
    private List<GroupsData> mData;
    private DisplayImageOptions options;

    public ContactGroupExAdapter(Context context) {
        mContext = context;
        init();
    }

    public ContactGroupExAdapter(Context context, List<GroupsData> data) {
        mContext = context;
        mData = data;
        init();
    }

    public void setData(List<GroupsData> data) {
        mData = data;
    }

    /**
     * Every child row uses these options, with the default head image for loading, an empty URI
     * and failure, and images cached in memory and on disk.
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
    public int getGroupCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose Contacts list is null counts as having no children.
        List<PersonalData> subData = mData.get(groupPosition).Contacts;
        return subData != null ? subData.size() : 0;
    }

    @Override
    public GroupsData getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public PersonalData getChild(int groupPosition, int childPosition) {
        // Needs a non-null Contacts list and a childPosition below getChildrenCount for that
        // group.
        return mData.get(groupPosition).Contacts.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so child ids repeat across groups: the second child of every group
        // has id 1.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact_group, null);
            holder = new GroupViewHolder();
            holder.arrowView = (ImageView) convertView.findViewById(R.id.item_contact_group_arrow);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_contact_group_name);
            holder.numView = (TextView) convertView.findViewById(R.id.item_contact_group_num);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Chosen on every bind from isExpanded, so a recycled row never keeps another group's
        // arrow.
        if (isExpanded) {
            holder.arrowView.setImageResource(R.mipmap.icon_contact_header_arrow_down);
        } else {
            holder.arrowView.setImageResource(R.mipmap.icon_contact_header_arrow);
        }

        GroupsData data = mData.get(groupPosition);
        holder.nameView.setText(""+data.GroupName);
        // ContactCount followed by the number of loaded children: ContactCount 2 with 4 contacts
        // gives "2/4".
        holder.numView.setText(data.ContactCount+"/"+getChildrenCount(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PersonalViewHolder holder = null;
        // Inflates only when no recycled view is offered; the holder in the tag saves repeated
        // view lookups on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal, null);
            holder = new PersonalViewHolder();
            holder.headView = (CircleImageView) convertView.findViewById(R.id.item_personal_head);
            holder.remarkNameView = (TextView) convertView.findViewById(R.id.item_personal_remark_name);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_personal_name);
            convertView.setTag(holder);
        } else {
            holder = (PersonalViewHolder) convertView.getTag();
        }
        PersonalData data =  getChild(groupPosition, childPosition);
        ImageLoader.getInstance().displayImage(data.ContactUserPhoto, holder.headView, options);
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // throwing.
        holder.remarkNameView.setText(""+data.ContactRemarkName);
        holder.nameView.setText(""+data.ContactUserName);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupViewHolder {
        ImageView arrowView;
        TextView nameView;
        TextView numView;
    }

    private class PersonalViewHolder {
        CircleImageView headView;
        TextView nameView;
        TextView remarkNameView;
    }
}

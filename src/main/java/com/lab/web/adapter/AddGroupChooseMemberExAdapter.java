/*
 * Backs an expandable picker where each group row has a check box for the whole group, and each
 * child row shows a contact with its own check box. A group check change is written into
 * GroupsData.isChoose and then passed, with the group position, to the optional
 * CheckChangeInterface listener so the host can react. Child rows only reflect isChoose and
 * isInGroup from the data. Groups with isAllInGroup set show the can't-check icon and ignore taps.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class AddGroupChooseMemberExAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<GroupsData> mData;
    private DisplayImageOptions options;
    /**
     * Optional; when null, group check changes still update the data but nothing is notified.
     */
    private CheckChangeInterface mCheckChangeListener;

    public void setCheckChangeListener(CheckChangeInterface listener) {
        mCheckChangeListener = listener;
    }

    public AddGroupChooseMemberExAdapter(Context context) {
        mContext = context;
        init();
    }

    public AddGroupChooseMemberExAdapter(Context context, List<GroupsData> data) {
        mContext = context;
        mData = data;
        init();
    }

    public void setData(List<GroupsData> data) {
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
    public int getGroupCount() {
        return mData != null ? mData.size() : 0;
    }

    /**
     * Needs mData to be non-null; a group whose Contacts list is null counts as having no
     * children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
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
        // Ids are positions, so child ids repeat across groups: the first child of every group has
        // id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_add_choose_group, null);
            holder = new GroupViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_contact_group_check);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.item_contact_group_arrow);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_contact_group_name);
            holder.numView = (TextView) convertView.findViewById(R.id.item_contact_group_num);
            convertView.setTag(holder);
            // the current group position is kept on the name view so the listener follows recycled views
            holder.nameView.setTag(groupPosition);
            // The listener is attached once per inflated view. It also fires when setChecked at
            // the end of this method changes the state during binding. Binding a group therefore
            // writes its own isChoose back and can notify the listener.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int position = (int) holder.nameView.getTag();
                    mData.get(position).isChoose = isChecked;
                    if (mCheckChangeListener != null) {
                        mCheckChangeListener.checkChange(position, isChecked);
                    }
                }
            });
        } else {
            holder = (GroupViewHolder) convertView.getTag();
            // Must be updated before setChecked below; otherwise a state change during binding
            // would be written to the group this view showed before.
            holder.nameView.setTag(groupPosition);
        }

        // Chosen on every bind from isExpanded, so a reused row never keeps another group's arrow.
        if (isExpanded) {
            holder.arrowView.setImageResource(R.mipmap.icon_contact_header_arrow_down);
        } else {
            holder.arrowView.setImageResource(R.mipmap.icon_contact_header_arrow);
        }

        GroupsData data = mData.get(groupPosition);
        holder.nameView.setText(""+data.GroupName);
        // Shows ContactCount, then the number of loaded children: ContactCount 3 with 5 contacts
        // gives "3/5".
        holder.numView.setText(data.ContactCount+"/"+getChildrenCount(groupPosition));
        // The check mark here is the check box's left compound drawable, not its button drawable.
        // The replacement takes the old left drawable's bounds to keep its size, and the other
        // three sides are kept.
        Drawable[]  drawables =holder.checkBox.getCompoundDrawables();
        // setClickable is set in both branches because views are recycled, so a reused row must
        // not stay locked or unlocked from a previous group.
        if (data.isAllInGroup) {
            Drawable drawable = mContext.getResources().getDrawable(R.mipmap.icon_cant_check);
            drawable.setBounds(drawables[0].getBounds());
            holder.checkBox.setCompoundDrawables(drawable,drawables[1],drawables[2],drawables[3]);
            holder.checkBox.setClickable(false);
        } else {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.check_bg);
            drawable.setBounds(drawables[0].getBounds());
            holder.checkBox.setCompoundDrawables(drawable,drawables[1],drawables[2],drawables[3]);
            holder.checkBox.setClickable(true);
        }
        holder.checkBox.setChecked(data.isChoose);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PersonalViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_add_choose_member, null);
            holder = new PersonalViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_add_choose_member_check);
            holder.headView = (CircleImageView) convertView.findViewById(R.id.item_add_choose_member_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_add_choose_member_name);
            convertView.setTag(holder);
        } else {
            holder = (PersonalViewHolder) convertView.getTag();
        }
        PersonalData  data = getChild(groupPosition, childPosition);
        ImageLoader.getInstance().displayImage(data.ContactUserPhoto, holder.headView, options);
        holder.nameView.setText(""+data.ContactUserName);
        // Contacts already in the group show the can't-check icon; both branches set an icon
        // because rows are reused.
        if (data.isInGroup) {
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.mipmap.icon_cant_check));
        } else {
            holder.checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.check_bg));
        }
        // Reapplied on every bind so a reused row shows this contact's own selection.
        holder.checkBox.setChecked(data.isChoose);
        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class PersonalViewHolder {
        CheckBox checkBox;
        CircleImageView headView;
        TextView nameView;
    }

    private class GroupViewHolder {
        CheckBox checkBox;
        ImageView arrowView;
        TextView nameView;
        TextView numView;
    }

    /**
     * Callback for group check changes, given the group position and the new checked state.
     */
    public interface CheckChangeInterface{
        void checkChange(int groupPosition, boolean isChecked);
    }
}

/*
 * Lists chat conversations in swipeable rows that reveal pin and delete actions, with pinned rows
 * drawn on a different background. The swipe base class builds a row once with generateView, which
 * inflates the layout and tags it with a ViewHolder. It then fills the row with fillValues on each
 * bind. The field topNum counts pinned conversations. It is recounted from the list when data is
 * set or a pin is toggled, lowered by one when a pinned row is deleted, and can be overwritten
 * through setTopNum. Pin toggles pass the list to IMManager.sortConversationList. A delete calls
 * delConversationInfo on the item before removing it from the list.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.lab.web.data.ChatMessageData;
import com.lab.web.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.IMManager;

import java.util.List;

public class MessageAdapter extends BaseSwipeAdapter {
    private Context mContext;
    private List<ChatMessageData> mData;

    /**
     * Stays 0 with the one-argument constructor, which sets no data.
     */
    private int topNum = 0;


    private DisplayImageOptions options;


    public MessageAdapter(Context context) {
        mContext = context;

        init();
    }

    public MessageAdapter(Context context, List<ChatMessageData> data, String headerStr) {
        mContext = context;
        mData = data;
        topNum = countTopNum(mData);

        init();
    }

    public void setData(List<ChatMessageData> data) {
        mData = data;
        // Recounted on every new list, so setData must be given a non-null list, because
        // countTopNum iterates it.
        topNum = countTopNum(mData);
    }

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

    public void setTopNum(int topNum) {
        this.topNum = topNum;
    }

    public int getTopNum() {
        return topNum;
    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public ChatMessageData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container id, which generateView also uses to find the
        // SwipeLayout in item_message.
        return R.id.swipe;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_message, null);


        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

        // In LayDown mode the action views stay in place underneath while the top surface slides
        // off them.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
        });
        ViewHolder holder = new ViewHolder();

        holder.messageLayout = (LinearLayout) v.findViewById(R.id.item_message_layout);
        holder.imageView = (RoundRectImageView) v.findViewById(R.id.item_message_img);
        holder.nameView = (TextView) v.findViewById(R.id.item_message_name);
        holder.contentView = (TextView) v.findViewById(R.id.item_message_content);
        holder.dateView = (TextView) v.findViewById(R.id.item_message_date);
        holder.numView = (TextView) v.findViewById(R.id.item_message_num);

        holder.topView = (TextView) v.findViewById(R.id.item_message_top);
        holder.delView = (TextView) v.findViewById(R.id.item_message_del);

        v.setTag(holder);
        return v;
    }

    @Override
    public void fillValues(final int position, View convertView) {

        // The cast depends on generateView having tagged this view with a ViewHolder.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        ChatMessageData item = mData.get(position);
        ImageLoader.getInstance().displayImage(item.Photo, holder.imageView, options);
        holder.nameView.setText(item.getConversationTitle() + "");
        holder.contentView.setText(item.getDraftMsg() + "");
        holder.dateView.setText(item.FormatLastTime + "");


        // The badge appears only for a positive unread count; for example 3 shows "3", while 0
        // hides the badge.
        if (item.getMsgUnRead() > 0) {
            holder.numView.setVisibility(View.VISIBLE);
            holder.numView.setText(item.getMsgUnRead() + "");
        } else {
            holder.numView.setVisibility(View.GONE);
        }

        // Pinned rows show the unpin label on a bg-coloured background, and other rows show the
        // pin label on white. Both branches set both values, so recycled rows carry over no stale
        // state.
        if (item.getIsTop( )) {
            holder.topView.setText("取消置顶");
            holder.messageLayout.setBackgroundColor(mContext.getResources().getColor(R.color.bg));
        } else {
            holder.topView.setText("置顶");
            holder.messageLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        holder.topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin flag is read from the list at click time, not from the bound item, then
                // inverted on the same object.
                boolean isTop = mData.get(position).getIsTop( );

                mData.get(position).setIsTop(!isTop);

                IMManager.getInstance(mContext).sortConversationList(mData);

                // topNum is recounted over the whole list instead of adjusted by one, so it
                // matches the list after the re-sort.
                topNum = countTopNum(mData);

                // Open swipe rows are closed before the redraw so that no row stays revealed once
                // its contents change.
                closeAllItems();
                notifyDataSetChanged();

            }
        });
        holder.delView.findViewById(R.id.item_message_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessageData data = mData.get(position);

                data.delConversationInfo();
                // The lock is on the list object itself, so it only excludes other code that also
                // synchronizes on mData.
                synchronized (mData) {
                    mData.remove(position);
                }

                closeAllItems();
                notifyDataSetChanged();

                // Uses the removed item's own flag, so deleting a pinned conversation lowers the
                // count by one, and the guard keeps topNum from going below 0.
                if (data.getIsTop( ) && topNum > 0) {
                    topNum--;
                }
            }
        });
    }

    private class ViewHolder {
        LinearLayout messageLayout;

        RoundRectImageView imageView;
        TextView nameView;
        TextView contentView;
        TextView dateView;
        TextView numView;

        TextView topView;
        TextView delView;
    }

    /**
     * Counts pinned items by a full scan; for example a list pinned, unpinned, pinned gives 2. An
     * empty list gives 0.
     */
    public int countTopNum(List<ChatMessageData> datas) {
        int num = 0;
        for (ChatMessageData item : datas) {
            if (item.getIsTop( )) {
                num++;
            }
        }
        return num;
    }
}

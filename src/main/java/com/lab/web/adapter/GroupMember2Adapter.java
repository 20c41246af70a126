/*
 * Lists group members with a follow button on every row except the signed-in user's own. A tap on
 * the follow area calls attention. It flips IsAttentioned at once so the label changes without
 * waiting, then sends the follow action to the server through NetManager. The flag is flipped back
 * when the reply is missing, is not valid JSON, or lacks a true IsBizSuccess. Rows are redrawn
 * through notifyDataSetChanged after each flip.
 */
package com.lab.web.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupMemeberData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember2Adapter extends BaseAdapter {

    private Context mContext;
    /**
     * May be null, giving zero rows; attention and getView assume it is set.
     */
    private List<GroupMemeberData> mData;
    private DisplayImageOptions options;

    public GroupMember2Adapter(Context context) {
        mContext = context;
        init();
    }

    public GroupMember2Adapter(Context context, List<GroupMemeberData> data) {
        mContext = context;
        mData = data;
        init();
    }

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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_member2, null);
            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.item_group_member_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_group_member_name);
            holder.attentionLayout = (LinearLayout) convertView.findViewById(R.id.item_group_member_attention);
            holder.attentionView = (TextView) convertView.findViewById(R.id.item_group_member_attention_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupMemeberData data = mData.get(position);
        ImageLoader.getInstance().displayImage(data.MemberUsePhoto, holder.imageView, options);
        holder.nameView.setText(""+data.MemberUserName);
        // Read on every bind; MemberUserId must be non-null because equals is called on it.
        String myUserId = MyApplication.getInstance().getSpUtil().getUserId();
        // The whole follow area of your own row is hidden, so it can't be tapped.
        if (data.MemberUserId.equals(myUserId)) {
            holder.attentionLayout.setVisibility(View.GONE);
        } else {
            holder.attentionLayout.setVisibility(View.VISIBLE);
            // Label text and background follow IsAttentioned: the followed label with the
            // has-attention background, otherwise the follow label with the plain background.
            if (data.IsAttentioned) {
                holder.attentionView.setText("已关注");
                holder.attentionView.setBackgroundResource(R.drawable.has_attention_btn_bg);
            } else {
                holder.attentionView.setText("关注");
                holder.attentionView.setBackgroundResource(R.drawable.attention_btn_bg);
            }
        }
        // A fresh listener is set on each bind so the captured position matches the row this
        // recycled view now shows.
        holder.attentionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attention(position);
            }
        });
        return convertView;
    }

    // toggles the follow state locally, then reports it to the server and toggles back if it fails
    private void attention(final int position) {
        GroupMemeberData data = mData.get(position);
        // Flips the same object that data refers to. data is used below both for the request and
        // for undoing the flip.
        mData.get(position).IsAttentioned = !data.IsAttentioned;
        notifyDataSetChanged();
        // Common parameters plus the current user id, the tapped member as RelateId and a fixed
        // OperateType of 400.
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("RelateId", data.MemberUserId);
        param.put("OperateType", 400);
        NetManager.Instance().JSONRequestData(mContext, "FCommon/AttentionAction", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                boolean isBizSuccess = false;
                // A null response, a body that is not JSON, or one without a boolean IsBizSuccess
                // all leave isBizSuccess false, which triggers the rollback below.
                if (response != null) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        isBizSuccess = obj.getBoolean("IsBizSuccess");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isBizSuccess) {
                    // Flips again instead of restoring a saved value, so the flag returns to its
                    // state before the tap: false becomes true on tap, then false again on
                    // failure.
                    data.IsAttentioned = !data.IsAttentioned;
                    notifyDataSetChanged();
                }
            }
        });
    }

    private class ViewHolder {
        LinearLayout attentionLayout;
        CircleImageView imageView;
        TextView nameView;
        TextView attentionView;
    }
}

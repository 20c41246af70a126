/*
 * Shows users with avatar, nickname, signature and a follow button, and lets the signed-in user
 * follow or unfollow each one. getView fills recycled rows and hides the follow area on the row
 * whose UserId matches the id stored in the app's preferences. A tap on the follow area calls
 * attention. It flips IsAttention on the shared list object, redraws, and posts the change through
 * NetManager. The flag is flipped back when the reply is missing, cannot be parsed, or lacks a
 * true IsBizSuccess. Because the list is held by reference, these flips write into the caller's
 * objects.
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
import com.lab.web.data.HotUserData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HotUserAdapter extends BaseAdapter {
    private Context mContext;
    private List<HotUserData> mData;

    private DisplayImageOptions options;

    public HotUserAdapter(Context context) {
        mContext = context;

        init();
    }

    public HotUserAdapter(Context context, List<HotUserData> data) {
        mContext = context;
        mData = data;

        init();
    }

    public void setData(List<HotUserData> data) {
        mData = data;
    }

    private void init() {
        // One options object serves every row: the default head image covers loading, empty URIs
        // and failures, and bitmaps are cached in memory and on disk, decoded as RGB_565 and
        // downsampled to save memory.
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
    public HotUserData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not tied to a particular user.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_user, null);
            holder = new ViewHolder();

            holder.imageView = (CircleImageView) convertView.findViewById(R.id.item_hot_user_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_hot_user_name);
            holder.signatureView = (TextView) convertView.findViewById(R.id.item_hot_user_signuture);
            holder.attentionLayout = (LinearLayout) convertView.findViewById(R.id.item_hot_user_attention);
            holder.attentionView = (TextView) convertView.findViewById(R.id.item_hot_user_attention_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HotUserData item = mData.get(position);
        // A null or empty Photo falls back to the default head image set in the options.
        ImageLoader.getInstance().displayImage(item.Photo, holder.imageView, options);
        holder.nameView.setText(item.NickName + "");
        // An empty signature clears the text, so a recycled row shows no earlier user's signature.
        if (!AppInfo.isEmpty(item.Signature)) {
            holder.signatureView.setText(item.Signature);
        } else {
            holder.signatureView.setText("");
        }

        // If no user id is stored, equals never matches, so every row shows the follow area.
        String myUserId = MyApplication.getInstance().getSpUtil().getUserId();
        // Calls equals on item.UserId, so each item needs a non-null UserId.
        if (item.UserId.equals(myUserId)) {
            // Hides the whole follow area, so the user's own row has nothing to tap.
            holder.attentionLayout.setVisibility(View.GONE);
        } else {
            holder.attentionLayout.setVisibility(View.VISIBLE);
            // Both label and background are set in each branch, so a recycled row never keeps the
            // previous user's follow look: the followed label with has_attention_btn_bg when true,
            // the follow label with attention_btn_bg otherwise.
            if (item.IsAttention) {
                holder.attentionView.setText("已关注");
                holder.attentionView.setBackgroundResource(R.drawable.has_attention_btn_bg);
            } else {
                holder.attentionView.setText("关注");
                holder.attentionView.setBackgroundResource(R.drawable.attention_btn_bg);
            }
        }
        // A new listener is attached on every bind so the tap acts on this row's current position;
        // on the hidden own-user row it is set but cannot be tapped.
        holder.attentionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attention(position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        LinearLayout attentionLayout;
        CircleImageView imageView;
        TextView attentionView;
        TextView signatureView;
        TextView nameView;
    }

    /**
     * Flips the follow state locally and redraws before the request is sent, so the UI changes at
     * once; the toggle is reverted if the server call fails or reports no success.
     */
    private void attention(int position) {
        // data and mData.get(position) are the same object, so the callback's revert flips the
        // very flag changed here; for example false becomes true on tap, then back to false on a
        // failed reply.
        final HotUserData data = mData.get(position);

        mData.get(position).IsAttention = !data.IsAttention;
        notifyDataSetChanged();

        // The request carries the common parameters plus the signed-in user's id, the target
        // user's id and a fixed OperateType.
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("RelateId", data.UserId);
        param.put("OperateType", 400);
        NetManager.Instance().JSONRequestData(mContext, "FCommon/AttentionAction", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                boolean isBizSuccess = false;
                // A null response, invalid JSON or a missing IsBizSuccess key all leave
                // isBizSuccess false, since getBoolean throws JSONException that is caught here,
                // and false counts as failure.
                if (response != null) {
                    try {
                        JSONObject object = new JSONObject(response);
                        isBizSuccess = object.getBoolean("IsBizSuccess");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isBizSuccess) {
                    // The revert goes through the captured object, not the position, so it reaches
                    // the right user even if the list was reordered while the request was pending.
                    data.IsAttention = !data.IsAttention;
                    notifyDataSetChanged();
                }
            }
        });
    }
}

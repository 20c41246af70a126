/*
 * Shows phone-book entries under a text header and lets the user invite an entry by SMS. getView
 * binds photo, name and number and wires each row's invite layout to invite(position). invite
 * sends the text through SmsManager with PendingIntents for the sent and delivered broadcasts.
 * Each invite registers two one-shot BroadcastReceivers on mContext that unregister themselves on
 * their first broadcast; only the sent one reports a result, as a toast.
 */
package com.lab.web.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.data.PhoneBookData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import shengyijie.tonglu.com.letterlistview.Section;

public class PhoneBookAdapter extends Section {

    /**
     * Built once in init: the default head covers loading, empty URIs and failures, with memory
     * and disk caching and RGB_565 bitmaps.
     */
    private DisplayImageOptions options;
    private Context mContext;
    /**
     * May be null, which gives 0 rows and an empty header view.
     */
    private List<PhoneBookData> mData;
    private String mHeaderStr;

    public PhoneBookAdapter(Context context) {
        mContext = context;
        init();
    }

    public PhoneBookAdapter(Context context, List<PhoneBookData> data, String headerStr) {
        mContext = context;
        mData = data;
        mHeaderStr = headerStr;
        init();
    }

    /**
     * Only replaces the reference; nothing here refreshes the list.
     */
    public void setData(List<PhoneBookData> data) {
        this.mData = data;
    }

    private void init() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nor_head)
                .showImageForEmptyUri(R.mipmap.nor_head)
                .showImageOnFail(R.mipmap.nor_head)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    public Object getHeaderItem() {
        return mHeaderStr;
    }

    /**
     * Returns a new TextView each call, ignoring convertView, and a blank View when the section is
     * empty.
     */
    @Override
    public View getHeaderView(View convertView, ViewGroup parent) {
        if (getCount() != 0) {
            TextView textView = new TextView(mContext);
            textView.setBackgroundColor(mContext.getResources().getColor(R.color.bg));
            textView.setPadding(AppInfo.dipTopx(mContext, 10), AppInfo.dipTopx(mContext, 2), 0, AppInfo.dipTopx(mContext, 2));
            textView.setTextColor(mContext.getResources().getColor(R.color.text_color_title));
            textView.setText(mHeaderStr);
            textView.setTextSize(13);
            return textView;
        } else {
            return new View(mContext);
        }
    }

    @Override
    public int getCount() {
        return mData==null ? 0 : mData.size();
    }

    @Override
    public PhoneBookData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the row and its ViewHolder when convertView is given, rebinding the photo, text and
     * invite listener for this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_phone_book, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.item_phone_book_head);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_phone_book_name);
            viewHolder.phoneView = (TextView) convertView.findViewById(R.id.item_phone_book_phone);
            viewHolder.inviteLayout = (LinearLayout) convertView.findViewById(R.id.item_phone_book_l_invite);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PhoneBookData data = mData.get(position);
        // The photo is loaded only when the row has one; a row without one shows the default head.
        if (data.photo != null) {
            ImageLoader.getInstance().displayImage(data.photo, viewHolder.imageView, options);
        } else {
            viewHolder.imageView.setImageResource(R.mipmap.nor_head);
        }
        viewHolder.nameView.setText("" + data.name);
        // setText accepts null, which shows an empty number.
        viewHolder.phoneView.setText(data.phone);

        // Replaced on every bind, so the click always invites the row's current position.
        viewHolder.inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite(position);
            }
        });

        return convertView;
    }

    /**
     * A null or empty number stops here with a toast and sends nothing.
     */
    private void invite(int position) {
        PhoneBookData data = mData.get(position);
        if (data.phone == null || data.phone.length() == 0) {
            Toast.makeText(mContext, "手机号为空，无法邀请！", Toast.LENGTH_SHORT).show();
        } else {
            String SENT_SMS_ACTION = "SENT_SMS_ACTION";
            Intent sentIntent = new Intent(SENT_SMS_ACTION);
            // The action string ties this PendingIntent to the receiver registered just below with
            // the same filter.
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sentIntent, 0);

            //注册短信发送监听
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering first makes each receiver handle exactly one broadcast per
                    // invite.
                    mContext.unregisterReceiver(this);
                    //判断短信是否发送成功
                    switch (getResultCode()) {
                        // Success, generic failure, no signal and an empty PDU reach the user; any
                        // other result code is ignored.
                        case Activity.RESULT_OK:
                            Toast.makeText(mContext, "邀请成功！", Toast.LENGTH_LONG).show();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Toast.makeText(mContext, "邀请失败！", Toast.LENGTH_LONG).show();
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Log.v("SmsInvite", "无信号");
                            Toast.makeText(mContext, "邀请失败！", Toast.LENGTH_LONG).show();
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            Log.v("SmsInvite", "PDU为空");
                            Toast.makeText(mContext, "邀请失败！", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }, new IntentFilter(SENT_SMS_ACTION));

            // Same one-shot pattern for the delivery report, keyed by its own action string.
            String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
            Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
            PendingIntent deliverPI = PendingIntent.getBroadcast(mContext, 0, deliverIntent, 0);

            // A delivery receiver that only unregisters itself. Delivery reports have no other
            // effect.
            mContext.registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {mContext.unregisterReceiver(this);}
            }, new IntentFilter(DELIVERED_SMS_ACTION));

            // Sends through the default SMS manager with a null service center address, so the
            // default one is used. The message text carries the current user's id as its userid
            // value.
            SmsManager manager = SmsManager.getDefault();
            String text = "诚邀加入益太太 http://app.example/login/recommend?userid="+ MyApplication.getInstance().getSpUtil().getUserId();
            manager.sendTextMessage(data.phone, null, text, sentPI, deliverPI);
        }
    }

    /**
     * Caches a phone-book row's child views in the row's tag between binds.
     */
    private class ViewHolder {
        CircleImageView imageView;
        TextView nameView;
        TextView phoneView;
        LinearLayout inviteLayout;
    }

}

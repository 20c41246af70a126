/*
 * Shows contacts as swipeable rows under a text header and lets the user set a contact's remark
 * name or put the contact into a group. getView inflates a SwipeLayout per row and stores it in
 * convertViewMap by position, so dialog buttons can close the row they came from. The remark view
 * opens a MyDialog that feeds alterRemark. The group view opens a Dialog listing mGroupsData
 * through DialogListAdapter, where the first list row opens a create-group dialog. alterRemark and
 * addGroup ask the registered NotifyUpdateUIInterface to reload on IsBizSuccess; createGroup
 * instead prepends the new group to mGroupsData and refreshes the open group list.
 */
package com.lab.web.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.lab.web.MyApplication;
import com.lab.web.common.AppInfo;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupSimpleData;
import com.lab.web.data.PersonalData;
import com.lab.web.view.MyDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonglu.lab.yitaitai.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import shengyijie.tonglu.com.letterlistview.Section;

public class PersonalAdapter extends Section {

    /**
     * Built once in init and used for every row's head image: the default head shows while
     * loading, for an empty URI and on failure; images are cached in memory and on disk, decoded
     * as RGB_565 at a whole-number sample size.
     */
    private DisplayImageOptions options;
    private Context mContext;
    /**
     * Contacts in this section; may be null, which makes getCount 0 and collapses the header to an
     * empty view.
     */
    private List<PersonalData> mData;
    private String mHeaderStr;

    /**
     * Groups offered by the group dialog. DialogListAdapter reads this field directly and
     * createGroup inserts into it, so replacing it with setGroupsData changes what the next dialog
     * lists.
     */
    private ArrayList<GroupSimpleData> mGroupsData = new ArrayList<GroupSimpleData>();

    /**
     * May stay null; then successful remark or group changes trigger no reload.
     */
    private NotifyUpdateUIInterface listener;

    /**
     * Each of these dialog fields is overwritten by a new dialog on every click, and the listeners
     * read the field, so they act on the latest dialog.
     */
    private Dialog mGroupDialog;
    private MyDialog mRemarkDialog;
    private MyDialog mCreateGroupDialog;

    /**
     * Adapter of the most recently opened group dialog; createGroup's callback updates whichever
     * adapter is here when the response arrives.
     */
    private DialogListAdapter mDialogListAdapter;

    /**
     * Implemented by the screen that owns the contact list; reLoadContact is called after the
     * server confirms a remark or group change.
     */
    public static interface NotifyUpdateUIInterface {
        public void reLoadContact();
    }

    public void setNotifyUpdateUIInterface(NotifyUpdateUIInterface notifyListener) {
        this.listener = notifyListener;
    }

    /**
     * Entries are only added or overwritten, never removed; a recycled view is stored again under
     * each position it is bound to.
     */
    private Map<Integer, SwipeLayout> convertViewMap = new HashMap<Integer, SwipeLayout>();

    /**
     * Leaves mData and mHeaderStr null, so the section reports 0 rows until setData is called.
     */
    public PersonalAdapter(Context context) {
        mContext = context;
        init();
    }

    public PersonalAdapter(Context context, List<PersonalData> data, String headerStr) {
        mContext = context;
        mData = data;
        mHeaderStr = headerStr;
        init();
    }

    /**
     * Only swaps the list reference; nothing here refreshes the list.
     */
    public void setData(List<PersonalData> data) {
        this.mData = data;
    }

    public void setGroupsData(ArrayList<GroupSimpleData> data) {
        this.mGroupsData = data;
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
     * Builds a new TextView on every call and ignores convertView. An empty section gets a blank
     * View instead, so no label shows for it. Padding is 10 dp on the left and 2 dp top and
     * bottom, with 13 sp text.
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
    public PersonalData getItem(int position) {
        // No bounds or null check; callers pass positions below getCount.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the SwipeLayout and its ViewHolder when convertView is given, then rebinds the image,
     * names and click listeners for this position every time, so listeners always capture the
     * current position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the list sets the row's layout params.
            SwipeLayout swipeLayout = (SwipeLayout) LayoutInflater.from(mContext).inflate(R.layout.item_personal_swipe, null);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Dragging from the right edge reveals the child tagged "Bottom2" underneath, as set
            // by the LayDown mode.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));
            convertView = swipeLayout;

            viewHolder = new ViewHolder();
            viewHolder.headView = (CircleImageView) convertView.findViewById(R.id.item_personal_head);
            viewHolder.remarkNameView = (TextView) convertView.findViewById(R.id.item_personal_remark_name);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_personal_name);
            viewHolder.remarkView = (TextView) convertView.findViewById(R.id.item_personal_remark);
            viewHolder.groupView = (TextView) convertView.findViewById(R.id.item_personal_group);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Records which SwipeLayout currently shows this position, so the dialogs below can close
        // it.
        convertViewMap.put(position, (SwipeLayout) convertView);

        PersonalData data = getItem(position);
        // Per options, a null or empty photo URI shows the default head.
        ImageLoader.getInstance().displayImage(data.ContactUserPhoto, viewHolder.headView, options);
        // String concatenation turns a null name into the text "null" instead of failing.
        viewHolder.remarkNameView.setText("" + data.ContactRemarkName);
        viewHolder.nameView.setText("" + data.ContactUserName);

        // Opening the remark dialog leaves the row swiped open; only the dialog's buttons close
        // it.
        viewHolder.remarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemarkDialog = new MyDialog(mContext);
                mRemarkDialog.show();
                mRemarkDialog.setTitleStr("设置好友备注");
                mRemarkDialog.setEditHint("请输入备注名称，10个字之内");
                // Input is capped at 10 characters.
                mRemarkDialog.setEditTextMaxLen(10);
                mRemarkDialog.setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeLayout swipeLayout = convertViewMap.get(position);
                        swipeLayout.close();
                        mRemarkDialog.dismiss();
                    }
                });
                // A blank entry keeps the dialog open with a toast; otherwise the remark is sent
                // and the row and dialog close at once, without waiting for the server.
                mRemarkDialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String content = mRemarkDialog.getEditText();
                        if (content != null && content.length() > 0) {
                            alterRemark(position, content);
                            SwipeLayout swipeLayout = convertViewMap.get(position);
                            swipeLayout.close();
                            mRemarkDialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "备注名不能为空！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        viewHolder.groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built fresh on each click, so the list, its header and the selection start over
                // each time.
                mGroupDialog = new Dialog(mContext, R.style.MyDialog);
                mGroupDialog.setContentView(R.layout.dialog_group);

                mGroupDialog.setCanceledOnTouchOutside(true);
                Window dialogWindow = mGroupDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                // The dialog takes 75% of the screen width; on a 1080 px wide screen that is 810
                // px.
                lp.width = (int) (dm.widthPixels * 0.75);
                dialogWindow.setAttributes(lp);

                mGroupDialog.show();

                ListView listView = (ListView) mGroupDialog.findViewById(R.id.dialog_group_list);
                View headerView = LayoutInflater.from(mContext).inflate(R.layout.view_dialog_group_list_header, null);
                // The header occupies list position 0, so group i of mGroupsData sits at list
                // position i + 1.
                listView.addHeaderView(headerView);
                // A new adapter starts with no group chosen (-1).
                mDialogListAdapter = new DialogListAdapter(mContext);
                listView.setAdapter(mDialogListAdapter);

                TextView cancelView = (TextView) mGroupDialog.findViewById(R.id.dialog_group_cancel);
                TextView confrimView = (TextView) mGroupDialog.findViewById(R.id.dialog_group_confirm);
                confrimView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative choice means no group was picked, so a toast is shown and the
                        // dialog stays.
                        int choosePos = mDialogListAdapter.getChoosePos();
                        if (choosePos >= 0) {
                            // Uses the contact at the row's position and the chosen group's id;
                            // the request runs in the background while the row and dialog close.
                            addGroup(mData.get(position).ContactUserId, mDialogListAdapter.getChooseGroupId());
                            SwipeLayout swipeLayout = convertViewMap.get(position);
                            swipeLayout.close();
                            mGroupDialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "请至少选择一个分组", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeLayout swipeLayout = convertViewMap.get(position);
                        swipeLayout.close();
                        mGroupDialog.dismiss();
                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            mCreateGroupDialog = new MyDialog(mContext);
                            mCreateGroupDialog.show();
                            mCreateGroupDialog.setTitleStr("新建分组");
                            mCreateGroupDialog.setEditHint("请输入分组名称");
                            mCreateGroupDialog.setEditTextMaxLen(10);
                            mCreateGroupDialog.setConfirmClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String content = mCreateGroupDialog.getEditText();
                                    if (content != null && content.length() > 0) {
                                        // A created group is added to the front of mGroupsData,
                                        // and a group already chosen keeps its choice.
                                        createGroup(content);
                                        mCreateGroupDialog.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "备注名不能为空！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // Converts from list position to mGroupsData index: tapping list
                            // position 3 chooses group index 2.
                            mDialogListAdapter.setChoosePos(position - 1);
                            mDialogListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Posts the remark as Bak, with the user's id and the contact's id, on top of the common
     * parameters. A null response, a false IsBizSuccess or a missing or malformed field leaves the
     * UI unchanged; JSON errors are only printed.
     */
    private void alterRemark(int position, String remark) {
        PersonalData data = mData.get(position);

        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ContactUserId", data.ContactUserId);
        param.put("Bak", remark);

        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNoteUserBak", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            if (listener != null) listener.reLoadContact();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same request and response handling as alterRemark, sending the chosen ContactGroupId to the
     * group endpoint.
     */
    private void addGroup(String contactUserId, String groupId) {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("ContactUserId", contactUserId);
        param.put("ContactGroupId", groupId);

        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNoteGroupOfMe", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            if (listener != null) listener.reLoadContact();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * groupName is final so the callback can build the new GroupSimpleData with it. Only on
     * IsBizSuccess is the group id read from the response.
     */
    private void createGroup(final String groupName) {
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        param.put("GroupName", groupName);

        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNoteGroupCreate", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            String groupId = responseObj.getString("ContactGroupId");
                            GroupSimpleData data = new GroupSimpleData(groupId, groupName);
                            // Inserting at index 0 moves every existing group down by one,
                            // so a selection made earlier moves down with its group.
                            mGroupsData.add(0, data);
                            // With groups A, B and B chosen (index 1), inserting C gives C, A, B
                            // and the choice becomes 2, still B. With no choice (-1) it stays -1.
                            if (mDialogListAdapter.getChoosePos() >= 0) mDialogListAdapter.setChoosePos(mDialogListAdapter.getChoosePos() + 1);
                            mDialogListAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Non-static so it can read the outer mGroupsData. mChoosePos is an index into mGroupsData,
     * with -1 meaning nothing chosen.
     */
    private class DialogListAdapter extends BaseAdapter {

        private Context mContext;
        private int mChoosePos = -1;

        public DialogListAdapter(Context context) {
            mContext = context;
        }

        public void setChoosePos(int pos) {
            this.mChoosePos = pos;
        }

        public int getChoosePos() {
            return mChoosePos;
        }

        /**
         * Valid only when mChoosePos is at least 0; the confirm handler checks this before calling
         * it.
         */
        public String getChooseGroupId() {
            return mGroupsData.get(mChoosePos).GroupId;
        }

        @Override
        public int getCount() {
            return mGroupsData==null ? 0 : mGroupsData.size();
        }

        @Override
        public GroupSimpleData getItem(int position) {
            return mGroupsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView but looks up both child views on every call. The chosen row gets the
         * title color and a visible check. Other rows get the dimmer info color and an invisible
         * check that still keeps its space.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_group, null);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.item_dialog_group_name);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.item_dialog_group_check);

            GroupSimpleData data = mGroupsData.get(position);

            nameView.setText("" + data.GroupName);

            if (mChoosePos == position) {
                nameView.setTextColor(mContext.getResources().getColor(R.color.text_color_title));
                checkView.setVisibility(View.VISIBLE);
            } else {
                nameView.setTextColor(mContext.getResources().getColor(R.color.text_color_info1));
                checkView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Caches a contact row's child views in the row's tag, so rebinding skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        CircleImageView headView;
        TextView remarkNameView;
        TextView nameView;
        TextView remarkView;
        TextView groupView;

    }

}

/*
 * Lets the user pick contacts to invite into an existing chat group, then sends the invitation and
 * returns the grown member list to the caller. Contacts come from a cache on MyApplication, or
 * from the server when the cache is empty. updateView marks who is already a member and builds two
 * views from the same PersonalData objects: an expandable list of contact groups and an
 * alphabetical section list. Every selection path (a single child, a whole group checkbox, a
 * letter-section row) toggles isChoose and keeps mChoosePesonalData, the horizontal grid of picks
 * and the confirm button's count in step. Because the flags live on cached objects, they are reset
 * before the screen closes.
 */
package com.lab.web.activity.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.adapter.AddChooseMemberAdapter;
import com.lab.web.adapter.AddGroupChooseMemberExAdapter;
import com.lab.web.adapter.ChoosedPersonalAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.PinyinComparator;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupMemeberData;
import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.tonglu.lab.yitaitai.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import shengyijie.tonglu.com.letterlistview.GroupListViewItemClickListener;
import shengyijie.tonglu.com.letterlistview.SectionHeadersAdapter;
import shengyijie.tonglu.com.letterlistview.SectionListView;

public class AddGroupMemberActivity extends IMBaseActivity implements GroupListViewItemClickListener,
        AddGroupChooseMemberExAdapter.CheckChangeInterface{
    /**
     * Members already in the chat group. It is read from the caller's intent and extended with the
     * new members after a successful invite.
     */
    private ArrayList<GroupMemeberData> mMemberData=new ArrayList<>();
    private String mGroupId;
    private GridView mGridView;
    private ChoosedPersonalAdapter mGridViewAdapter;
    private SectionListView mSectionListView;
    private ExpandableListView mGroupListView;
    /**
     * Contacts picked in this session, in the order they were picked. The same objects also sit in
     * the cached lists, so their isChoose flags and this list must change together.
     */
    private ArrayList<PersonalData> mChoosePesonalData = new ArrayList<>();
    private ArrayList<GroupsData> mGroupsData = new ArrayList<>();
    private ArrayList<PersonalData> mPersonalAllData=new ArrayList<>();
    private ArrayList<String> mLetterListData = new ArrayList<>();
    /**
     * Maps a first letter to that letter's contacts in sorted order. Its keys match
     * mLetterListData, which also gives the section order.
     */
    private HashMap<String, ArrayList<PersonalData>> mPersonalMap = new HashMap<>();
    private AddGroupChooseMemberExAdapter mGroupAdapter;
    private SectionHeadersAdapter mPersonalAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mGroupId=getIntent().getStringExtra("GroupId");
        // Replaces the empty default list with the caller's member list.
        mMemberData=getIntent().getParcelableArrayListExtra("MembersInfo");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_member);
        mGroupsData = MyApplication.getInstance().groupsData;
        mPersonalAllData = MyApplication.getInstance().personalAllData;
        // Either cache being null triggers a full reload, and the callback stores both lists back
        // into the cache before drawing.
        if (mGroupsData == null || mPersonalAllData == null) {
            showDialog(mContext, "数据加载中...");
            getContactList();
        } else {
            // With cached data, updateView is posted through a Handler on this thread's looper and
            // runs about 100 ms later, not inside onCreate.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            }, 100);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("添加成员");
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("确定");
        // Starts at zero picks, which shows the plain confirm label and the not-clickable color.
        changeRightTextColor(0);
        mGridView = (GridView) findViewById(R.id.add_group_member_grid);
        mGridViewAdapter = new ChoosedPersonalAdapter(mContext, mChoosePesonalData);
        mGridView.setAdapter(mGridViewAdapter);

        mSectionListView = (SectionListView) findViewById(R.id.add_group_member_section_listview);
        View view = getLayoutInflater().inflate(R.layout.view_contact_expandlist, null);
        mGroupListView = (ExpandableListView) view.findViewById(R.id.contact_group);
        mGroupListView.setGroupIndicator(null);
        // The contact-group list is a header inside the section list's own list, so its height is
        // recomputed through AppInfo on every expand and collapse.
        mSectionListView.getListView().addHeaderView(view);
        mGroupAdapter = new AddGroupChooseMemberExAdapter(mContext);
        mGroupAdapter.setCheckChangeListener(this);
        mGroupListView.setAdapter(mGroupAdapter);
        mGroupListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });
        mGroupListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });
        mGroupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // The positions index mGroupsData and its Contacts, which are the lists handed to
                // mGroupAdapter.
                GroupsData groupData = mGroupsData.get(groupPosition);
                PersonalData personalData = groupData.Contacts.get(childPosition);
                // Contacts that are already members ignore taps, so they can never be picked.
                if (!personalData.isInGroup) {
                    personalData.isChoose = !personalData.isChoose;
                    if (personalData.isChoose) {
                        mChoosePesonalData.add(personalData);
                    } else {
                        mChoosePesonalData.remove(personalData);
                    }
                    // A group counts as fully chosen when every contact is either picked or
                    // already a member. For example, with 3 contacts, 1 a member and 2 picked,
                    // count is 3 and isChoose becomes true, while unpicking one drops it back to
                    // false.
                    int count = 0;
                    for (PersonalData per : groupData.Contacts) {
                        if (per.isChoose || per.isInGroup) {
                            count++;
                        }
                    }
                    if (count == groupData.Contacts.size()) {
                        groupData.isChoose = true;
                    } else {
                        groupData.isChoose = false;
                    }
                    updateGridView();
                    mGridViewAdapter.notifyDataSetChanged();
                    mGroupAdapter.notifyDataSetChanged();
                    changeRightTextColor(mChoosePesonalData.size());
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false clears only the isChoose flags. Without this, picks left on the
                // cached objects would show up again the next time the screen opens.
                resetGroupAndPersonalData(false);
                finish();
            }
        });
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mChoosePesonalData.size()>0) {
                    // The invite is sent only when at least one contact is picked. Otherwise a
                    // toast asks for a pick.
                    addGroupMember();
                }else{
                    Toast.makeText(mContext,"至少选择一个成员！",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    private SectionHeadersAdapter getSectionAdapter() {
        // Builds one AddChooseMemberAdapter per letter, in mLetterListData order, so "*" with its
        // empty list always comes first.
        SectionHeadersAdapter adapter = new SectionHeadersAdapter();
        // The section index i matches mLetterListData, which holds one letter per map key, so both
        // have the same size.
        for (int i = 0; i < mPersonalMap.size(); i++) {
            String letterStr = mLetterListData.get(i);
            AddChooseMemberAdapter personalAdapter = new AddChooseMemberAdapter(mContext, mPersonalMap.get(letterStr), letterStr);
            adapter.addSection(personalAdapter);
        }
        return adapter;
    }
    private void changeRightTextColor(int num) {
        // A positive count is shown in the label, so 3 picks read "确定(3)" in the clickable color.
        // Zero restores the plain label and the disabled color.
        if (num > 0) {
            mRightTextView.setText("确定(" + num + ")");
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
        } else {
            mRightTextView.setText("确定");
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
        }
    }
    private void updateGridView() {
        int itemWidth = AppInfo.dipTopx(mContext, 50);
        int spaceWith = 0;
        // Sizes the grid as a single row: each pick takes 50dp, spacing is 0 and 10dp padding is
        // added at each end. For example, 3 picks give 3×50dp + 20dp = 170dp, converted to pixels,
        // with 3 columns.
        int gridWidth = mChoosePesonalData.size() * (itemWidth + spaceWith) + AppInfo.dipTopx(mContext, 10) * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(params);
        mGridView.setColumnWidth(itemWidth);
        mGridView.setHorizontalSpacing(spaceWith);
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setNumColumns(mChoosePesonalData.size());
    }
    /**
     * Marks which contacts are already members of this chat group and which contact groups have
     * all their contacts as members, then rebuilds the letter sections.
     */
    private void updateView() {
        // A contact group's contacts are parsed apart from mPersonalAllData; each takes the same
        // contact's object from there, so a flag shows and is cleared in both lists.
        for (GroupsData gData : mGroupsData) {
            for (int i = 0; i < gData.Contacts.size(); i++) {
                for (PersonalData personalData : mPersonalAllData) {
                    if (personalData.ContactUserId.equals(gData.Contacts.get(i).ContactUserId)) {
                        gData.Contacts.set(i, personalData);
                    }
                }
            }
        }
        // Member flags are cleared first so that marks from an earlier call do not stay on the
        // cached objects.
        for(PersonalData personalData:mPersonalAllData){
            personalData.isInGroup=false;
        }
        for(GroupMemeberData memeber:mMemberData){
            for(PersonalData personalData:mPersonalAllData){
                if(memeber.MemberUserId.equals(personalData.ContactUserId)){
                    personalData.isInGroup=true;
                    break;
                }
            }
        }
        // Membership is checked again per contact group to count its members. An empty group gets
        // count 0 == size 0, so it counts as all in the group.
        for (GroupsData gData:mGroupsData) {
            int count=0;
            ArrayList<PersonalData> personalDatas=gData.Contacts;
            for(PersonalData personalData:personalDatas){
                for(GroupMemeberData memeber:mMemberData){
                    if(memeber.MemberUserId.equals(personalData.ContactUserId)){
                        personalData.isInGroup=true;
                        count++;
                        break;
                    }
                }
            }
            gData.isAllInGroup=count==personalDatas.size();
        }
        // The letter index is rebuilt from scratch on every call.
        mLetterListData.clear();
        mPersonalMap.clear();
        if (mPersonalAllData != null && mPersonalAllData.size() > 0) {
            // "*" is always the first section, and it starts with no contacts.
            mLetterListData.add("*");
            mPersonalMap.put("*", new ArrayList<PersonalData>());
            // Sorting before grouping means letters are added in first-seen sorted order and each
            // section keeps that order. For example, sorted first letters A, A, B give sections
            // [*, A, B].
            Collections.sort(mPersonalAllData, new PinyinComparator());
            for (int i = 0; i < mPersonalAllData.size(); i++) {
                PersonalData data = mPersonalAllData.get(i);
                String firstLetter = data.FirstLetter;
                if (mLetterListData.contains(firstLetter)) {
                    ArrayList<PersonalData> personalData = mPersonalMap.get(firstLetter);
                    personalData.add(data);
                    mPersonalMap.put(firstLetter, personalData);
                } else {
                    ArrayList<PersonalData> personalData = new ArrayList<>();
                    personalData.add(data);
                    mPersonalMap.put(firstLetter, personalData);
                    mLetterListData.add(firstLetter);
                }
            }
        }
        // A new section adapter is built on every call, and the click listener is attached to it
        // again.
        mPersonalAdapter = getSectionAdapter();
        mPersonalAdapter.setGroupListViewItemClickListener(this);
        mSectionListView.setAdapter(mPersonalAdapter);
        mSectionListView.setLetterViewData(mLetterListData);

        mGroupAdapter.setData(mGroupsData);
        mGroupAdapter.notifyDataSetChanged();
        AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
    }
    private void resetGroupAndPersonalData(boolean isAddSuccess) {
        // Nothing is reset when the data was never loaded.
        if (mGroupsData == null || mPersonalAllData == null) {
            return;
        }
        for (GroupsData group : mGroupsData) {
            if (group.isChoose) {
                // After a successful invite, picked groups become all in the group and picked
                // contacts become members, so the cache reflects the new membership. In both cases
                // the picks are cleared.
                if (isAddSuccess) {
                    group.isAllInGroup = true;
                }
                group.isChoose = false;
            }
        }
        for (PersonalData personalData : mPersonalAllData) {
            if (personalData.isChoose) {
                if (isAddSuccess) {
                    personalData.isInGroup = true;
                }
                personalData.isChoose = false;
            }
        }
    }
    @Override
    public void checkChange(int position, boolean isChecked) {
        // Called from the group adapter's checkbox at a group position. It sets the pick state of
        // every non-member contact in that group to match the checkbox.
        GroupsData group = mGroupsData.get(position);
        group.isChoose = isChecked;
        for (int i = 0; i < group.Contacts.size(); i++) {
            PersonalData data = group.Contacts.get(i);
            if (!data.isInGroup) {
                if (group.isChoose) {
                    data.isChoose = true;
                    // The contains checks keep mChoosePesonalData free of duplicates when a
                    // contact was already picked singly or through another group.
                    if (!mChoosePesonalData.contains(data)) {
                        mChoosePesonalData.add(data);
                    }
                } else {
                    data.isChoose = false;
                    if (mChoosePesonalData.contains(data)) {
                        mChoosePesonalData.remove(data);
                    }
                }
            }
        }
        updateGridView();
        mGridViewAdapter.notifyDataSetChanged();
        // Checking a group expands it to show the picked contacts, and unchecking collapses it.
        if (isChecked == false) {
            if (mGroupListView.isGroupExpanded(position)) {
                mGroupListView.collapseGroup(position);
            }
        } else {
            if (!mGroupListView.isGroupExpanded(position)) {
                mGroupListView.expandGroup(position);
            }
        }
        changeRightTextColor(mChoosePesonalData.size());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, String letter, int childPosition) {
        // Taps in the "*" section are ignored.
        if (!letter.equals("*")) {
            // The letter and child position index mPersonalMap, the same lists the section
            // adapters were built from.
            PersonalData data = mPersonalMap.get(letter).get(childPosition);
            if (!data.isInGroup) {
                data.isChoose = !data.isChoose;
                mPersonalAdapter.notifyDataSetChanged();
                if (data.isChoose) {
                    mChoosePesonalData.add(data);
                } else {
                    mChoosePesonalData.remove(data);
                }
                updateGridView();
                mGridViewAdapter.notifyDataSetChanged();
                changeRightTextColor(mChoosePesonalData.size());
            }
        }
    }
    /**
     * Loads contact groups from "Groups" and all contacts from "Models", stores both in the
     * MyApplication cache and then runs updateView. A null result, a false business flag or bad
     * JSON leaves the screen empty.
     */
    public void getContactList() {
        Map<String, Object> params = AppInfo.getCommonParams();
        params.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNotes", params, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                if (result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        boolean isbiz = object.getBoolean("IsBizSuccess");
                        if (isbiz) {
                            Gson gson = new Gson();
                            String groupStr = object.getJSONArray("Groups").toString();
                            Type gtype = new TypeToken<List<GroupsData>>() {
                            }.getType();
                            mGroupsData = gson.fromJson(groupStr, gtype);
                            String personalStr = object.getJSONArray("Models").toString();
                            Type type = new TypeToken<List<PersonalData>>() {
                            }.getType();
                            mPersonalAllData = gson.fromJson(personalStr, type);
                            MyApplication.getInstance().groupsData = mGroupsData;
                            MyApplication.getInstance().personalAllData = mPersonalAllData;
                            updateView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    private void addGroupMember() {
        showDialog(mContext, "数据加载中... ");
        Map<String, Object> params = AppInfo.getCommonParams();
        params.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        params.put("ChatGroupId", mGroupId);
        // The server receives the ContactUserId of each picked contact, in pick order, as a list
        // under InviteUserIds.
        ArrayList<String> inviteUserIds = new ArrayList<>();
        for (PersonalData data : mChoosePesonalData) {
            inviteUserIds.add(data.ContactUserId);
        }

        params.put("InviteUserIds", inviteUserIds);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/InviteGroupChat", params, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        boolean isBizSuccess=obj.getBoolean("IsBizSuccess");
                        if (isBizSuccess) {
                            Toast.makeText(mContext, "添加成功！", Toast.LENGTH_LONG).show();
                            // Builds a member record for each picked contact so the caller can
                            // update its list without another request. Each new member is
                            // non-master and attentioned.
                            for(PersonalData data:mChoosePesonalData){
                                GroupMemeberData memeber=new GroupMemeberData();
                                memeber.MemberUserId=data.ContactUserId;
                                // The remark name takes priority, and the contact's user name is
                                // used only when the remark is empty.
                                if(!AppInfo.isEmpty(data.ContactRemarkName)){
                                    memeber.MemberUserName=data.ContactRemarkName;
                                }else{
                                    memeber.MemberUserName=data.ContactUserName;
                                }
                                memeber.MemberUsePhoto=data.ContactUserPhoto;
                                memeber.IsMaster=false;
                                memeber.Signature=data.Signature;
                                memeber.IsAttentioned=true;
                                memeber.ClientUserId=data.ClientUserId;
                                mMemberData.add(memeber);
                            }
                            // Turns the picks into membership on the cached objects before the
                            // screen closes.
                            resetGroupAndPersonalData(true);
                            Intent intent=new Intent();
                            intent.putParcelableArrayListExtra("membersData",mMemberData);
                            // The caller receives the full member list, the old members plus the
                            // new ones, under "membersData".
                            setResult(RESULT_OK,intent);
                            finish();
                        } else {
                            // On failure the screen stays open and keeps the picks, so the user
                            // can try again.
                            Toast.makeText(mContext, "添加失败！", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "添加失败！", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }
}

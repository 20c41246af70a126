/*
 * Lets the user pick contacts and create a new group chat. Contacts and contact groups come from
 * the app-wide cache in MyApplication, or from "FContactNote/ContactNotes" when nothing is cached.
 * updateView buckets contacts by FirstLetter into sections and fills the expandable group list
 * placed as a header above them. Ticks from a letter row, a group's child row or a whole group's
 * checkbox all set isChoose on shared PersonalData objects and add to or remove from
 * mChoosePesonalData, which feeds the chosen-people grid and the count on the create button.
 * Create posts the chosen ids with a name built from nicknames and then opens the new group's
 * chat.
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
import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.CategoryId;
import com.velleRia.data.db.ConversationInfo;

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

/**
 * 选择联系人
 */
public class CreateGroupActivity extends IMBaseActivity implements GroupListViewItemClickListener,AddGroupChooseMemberExAdapter.CheckChangeInterface {
    /**
     * Letter-sectioned contact list; its inner ListView also carries the contact-group list as a
     * header.
     */
    private SectionListView mSectionListView;
    private ChoosedPersonalAdapter mGridViewAdapter;// 展示已选中人员列表适配器
    private SectionHeadersAdapter mPersonalAdapter;//个人列表适配器
    private AddGroupChooseMemberExAdapter mGroupAdapter; //群组列表适配器
    private GridView mGridView;//展示已选中人员列表
    private ExpandableListView mGroupListView;//分组
    /**
     * Contacts currently ticked, in tick order; its size sets the grid's column count and the
     * number on the create button.
     */
    private ArrayList<PersonalData> mChoosePesonalData = new ArrayList<>();//已选中联系人数据源
    private ArrayList<GroupsData> mGroupsData = new ArrayList<>();//分组数据源
    /**
     * Once assigned this is the app-wide cached list, so flags set here persist across visits
     * until they are reset.
     */
    private ArrayList<PersonalData> mPersonalAllData = new ArrayList<>();// 个人数据源
    /**
     * Section keys in display order, with "*" first; each key is added here and to mPersonalMap
     * together, so one counter can index both.
     */
    private ArrayList<String> mLetterListData = new ArrayList<>();
    /**
     * Maps FirstLetter to that letter's contacts, in pinyin sort order.
     */
    private HashMap<String, ArrayList<PersonalData>> mPersonalMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_member);
        // Both are references to the lists held by MyApplication, so tick flags written here stay
        // on the cached objects.
        mGroupsData = MyApplication.getInstance().groupsData;
        mPersonalAllData = MyApplication.getInstance().personalAllData;
        if(mGroupsData != null && mPersonalAllData !=null) {
            // With cached data, updateView is posted to run 100 ms later on this thread's Handler
            // rather than inline.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            }, 100);
        }else {
            // Without a cache, the dialog stays up until getContactList's callback closes it, and
            // updateView runs from there.
            showDialog(mContext,"数据加载中...");
            getContactList();
        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initView() {
        super.initView();
        // 控件展示初始化
        mTitleView.setText("选择联系人");
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("建群");
        // Starts greyed with the plain label because nothing is chosen yet.
        changeRightTextColor(0);
        mGridView = (GridView) findViewById(R.id.add_group_member_grid);
        mGridViewAdapter = new ChoosedPersonalAdapter(mContext, mChoosePesonalData);
        mGridView.setAdapter(mGridViewAdapter);
        mSectionListView = (SectionListView) findViewById(R.id.add_group_member_section_listview);
        // The group list lives in a header view of the section list, so both scroll as one list.
        View view = getLayoutInflater().inflate(R.layout.view_contact_expandlist, null);
        mGroupListView = (ExpandableListView) view.findViewById(R.id.contact_group);
        mGroupListView.setGroupIndicator(null);
        mSectionListView.getListView().addHeaderView(view);
        mGroupAdapter = new AddGroupChooseMemberExAdapter(mContext);
        mGroupAdapter.setCheckChangeListener(this);
        mGroupListView.setAdapter(mGroupAdapter);
        // 关闭分组
        mGroupListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Re-run on every collapse and expand because the number of visible child rows in
                // the header changes.
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });
        // 展开分组
        mGroupListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });
        // 分组 ListView 子项目点击事件
        mGroupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPositon, int childPosition, long l) {
                GroupsData groupsData = mGroupsData.get(groupPositon);
                PersonalData personalData = groupsData.Contacts.get(childPosition);
                // Rows with isInGroup set cannot be toggled, so the click is ignored.
                if(!personalData.isInGroup){
                    personalData.isChoose = !personalData.isChoose;
                    if(personalData.isChoose){
                        mChoosePesonalData.add(personalData);
                    }else{
                        mChoosePesonalData.remove(personalData);
                    }
                    // The group tick is recomputed from its children, counting members and chosen
                    // contacts alike. For example, 3 contacts with 1 member and 1 chosen gives 2
                    // of 3, so the group is unticked; choosing the third gives 3 of 3 and ticks
                    // it.
                    int chooseCount = 0;
                    for(PersonalData data : groupsData.Contacts){
                        if(data.isChoose || data.isInGroup){
                            chooseCount++;
                        }
                    }
                    if(chooseCount == groupsData.Contacts.size()){
                        groupsData.isChoose = true;
                    }else{
                        groupsData.isChoose = false;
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
                // Clears isChoose on the cached lists so the next opening starts with nothing
                // ticked, then closes without creating a group.
                resetGroupAndPersonalData();
                finish();
            }
        });
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A group can only be created once at least one contact is chosen.
                if (mChoosePesonalData.size() > 0) {
                    createGroup();
                }else{
                    Toast.makeText(mContext,"至少选择一个成员！",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 个人联系人列表适配器
     */
    private SectionHeadersAdapter getSectionAdapter() {
        // Builds one AddChooseMemberAdapter per letter section, added in mLetterListData order.
        SectionHeadersAdapter adapter = new SectionHeadersAdapter();
        // The loop is bounded by the map's size but reads keys from mLetterListData; updateView
        // adds each letter to both, so the counts match.
        for (int i = 0; i < mPersonalMap.size(); i++) {
            String letterStr = mLetterListData.get(i);
            AddChooseMemberAdapter personalAdapter = new AddChooseMemberAdapter(mContext,mPersonalMap.get(letterStr),letterStr);
            adapter.addSection(personalAdapter);
        }
        return adapter;
    }

    /**
     * 保存按钮数据统计
     */
    private void changeRightTextColor(int count){
        // A count of 3 gives the label "建群(3)" in the clickable colour; a count of 0 restores the
        // plain greyed "建群".
        if(count > 0){
            mRightTextView.setText("建群("+count+")");
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_can_click));
        }else{
            mRightTextView.setText("建群");
            mRightTextView.setTextColor(getResources().getColor(R.color.text_color_no_click));
        }
    }

    /**
     * 展示选中联系人
     */
    private void updateGridView() {
        // Sizes the grid as a single row wide enough for every chosen person. For example, 3
        // chosen gives 3×50dp + 2×10dp = 170dp (converted to px) in width, with 3 columns of 50dp,
        // no spacing and no stretching.
        int itemWidth = AppInfo.dipTopx(mContext, 50);
        int gridViewWidth = mChoosePesonalData.size() * (itemWidth + 0) + AppInfo.dipTopx(mContext, 10) * 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(params);
        mGridView.setColumnWidth(itemWidth);
        mGridView.setHorizontalSpacing(0);
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setNumColumns(mChoosePesonalData.size());
    }

    /**
     * 个人列表数据加工
     */
    private void updateView() {
        // A contact group's contacts are parsed apart from mPersonalAllData; each takes the same
        // contact's object from there, so a tick shows and is cleared in both lists. Member marks
        // left by the add-member screen are cleared: a group being created has no members yet.
        for (GroupsData group : mGroupsData) {
            group.isAllInGroup = false;
            for (int i = 0; i < group.Contacts.size(); i++) {
                for (PersonalData person : mPersonalAllData) {
                    if (person.ContactUserId.equals(group.Contacts.get(i).ContactUserId)) {
                        group.Contacts.set(i, person);
                    }
                }
            }
        }
        // Runs after the group pass, so every contact swapped into a group above also ends with
        // isInGroup false.
        for (PersonalData person : mPersonalAllData) {
            person.isInGroup = false;
        }
        // 个人联系人数据加工
        mLetterListData.clear();
        mPersonalMap.clear();
        // Rebuilt from scratch on each call; with no contacts both stay empty and no sections are
        // produced.
        if (mPersonalAllData != null && mPersonalAllData.size() > 0) {
            // The "*" section always comes first with an empty list. Only contacts whose
            // FirstLetter is "*" land in it, and taps in that section are ignored.
            mLetterListData.add("*");
            mPersonalMap.put("*", new ArrayList<PersonalData>());
            // Sorts the cached list in place, and letters then become sections in first-seen
            // order. For example, sorted FirstLetters A, A, B give the keys "*", "A", "B", with
            // "A" holding two contacts.
            Collections.sort(mPersonalAllData, new PinyinComparator());
            for (int i = 0; i < mPersonalAllData.size(); i++) {
                PersonalData model = mPersonalAllData.get(i);
                String alpha = model.FirstLetter;
                if (mLetterListData.contains(alpha)) {
                    ArrayList<PersonalData> list = mPersonalMap
                            .get(alpha);
                    list.add(model);
                    mPersonalMap.put(alpha, list);
                } else {
                    ArrayList<PersonalData> list = new ArrayList<>();
                    list.add(model);
                    mPersonalMap.put(alpha, list);
                    mLetterListData.add(alpha);
                }
            }
        }
        // The adapter is rebuilt on each call; row taps reach onItemClick through this activity.
        mPersonalAdapter = getSectionAdapter();
        mPersonalAdapter.setGroupListViewItemClickListener(this);
        mSectionListView.setAdapter(mPersonalAdapter);
        // The side letter index uses the same key list, "*" included.
        mSectionListView.setLetterViewData(mLetterListData);

        // 分组数据更新
        mGroupAdapter.setData(mGroupsData);
        mGroupAdapter.notifyDataSetChanged();
        // Resized after the new data is set so that the header fits every group row.
        AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
    }
    /**
     *  重置群组和个人 的选中标识
     */
    private void resetGroupAndPersonalData(){
        // The lists are null only when neither the cache nor the request supplied data; then there
        // are no flags to clear.
        if (mGroupsData == null || mPersonalAllData == null) {
            return;
        }
        // Only isChoose is cleared; isInGroup and mChoosePesonalData are left unchanged.
        for(GroupsData group : mGroupsData){
            if(group.isChoose){
                group.isChoose = false;
            }
        }
        for(PersonalData person : mPersonalAllData){
            if(person.isChoose){
                person.isChoose = false;
            }
        }
    }

    /**
     * 组列表 checkBox 选中状态监听
     */
    @Override
    public void checkChange(int index, boolean isChoose) {
        // Called by the group adapter when a group's checkbox changes; index is the group's
        // position in mGroupsData.
        GroupsData group = mGroupsData.get(index);
        group.isChoose = isChoose;
        // Member contacts are skipped and the rest follow the group tick. The contains checks stop
        // a contact already chosen through another group or the letter list from being added
        // twice. Unticking the group removes its contacts from the selection even if they were
        // ticked elsewhere.
        for(int i=0; i < group.Contacts.size(); i++ ){
            PersonalData person = group.Contacts.get(i);
            if(!person.isInGroup){
                if(group.isChoose){
                    person.isChoose = true;
                    if(!mChoosePesonalData.contains(person)){
                        mChoosePesonalData.add(person);
                    }
                }else{
                    person.isChoose = false;
                    if(mChoosePesonalData.contains(person)){
                        mChoosePesonalData.remove(person);
                    }
                }
            }
        }
        updateGridView();
        mGridViewAdapter.notifyDataSetChanged();
        // Ticking a group expands it and unticking collapses it.
        if(!isChoose){
            if(mGroupListView.isGroupExpanded(index)){
                mGroupListView.collapseGroup(index);
            }

        }else{
            if(!mGroupListView.isGroupExpanded(index)){
                mGroupListView.expandGroup(index);
            }
        }
        changeRightTextColor(mChoosePesonalData.size());
    }

    /**
     * listView Item 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, String title, int position) {
        // Taps in the "*" section do nothing.
        if(!title.equals("*")){
            // position indexes the tapped letter's list; the object is shared with the group
            // lists, so the flag is shared as well.
            PersonalData personalData = mPersonalMap.get(title).get(position);
            if(!personalData.isInGroup){
                personalData.isChoose = !personalData.isChoose;
                mPersonalAdapter.notifyDataSetChanged();
                if(personalData.isChoose){
                    mChoosePesonalData.add(personalData);
                }else{
                    mChoosePesonalData.remove(personalData);
                }
                updateGridView();
                mGridViewAdapter.notifyDataSetChanged();
                changeRightTextColor(mChoosePesonalData.size());
            }
        }
    }

    /**
     * 获取联系人列表
     */
    public void getContactList(){
        // Fetches contacts and groups, caches them app-wide and draws them. A failure flag or null
        // result only closes the dialog and leaves the lists as they were.
        Map<String, Object> map = AppInfo.getCommonParams();
        map.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());
        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNotes", map, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                try {
                    if(result != null){
                        JSONObject jsonObject =new JSONObject(result);
                        boolean IsBizSuccess = jsonObject.getBoolean("IsBizSuccess");
                        if(IsBizSuccess){
                            Gson gson = new Gson();
                            String groupsStr = jsonObject.getJSONArray("Groups").toString();
                            Type type = new TypeToken<List<GroupsData>>(){}.getType();
                            // The "Groups" and "Models" arrays are mapped by Gson into GroupsData
                            // and PersonalData lists; a missing array throws JSONException, which
                            // is caught below.
                            mGroupsData = gson.fromJson(groupsStr,type);
                            String personalStr = jsonObject.getJSONArray("Models").toString();
                            Type type2 = new TypeToken<List<PersonalData>>(){}.getType();
                            mPersonalAllData = gson.fromJson(personalStr,type2);
                            // Cached so that later openings skip this request.
                            MyApplication.getInstance().groupsData = mGroupsData;
                            MyApplication.getInstance().personalAllData = mPersonalAllData;
                            updateView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // 建群
    private void createGroup(){
        showDialog(mContext,"数据加载中... ");
        Map<String, Object> map = AppInfo.getCommonParams();
        map.put("UserId",MyApplication.getInstance().getSpUtil().getUserId());
        // Only contact ids go in "ToUserIds"; the user's own id is sent as UserId.
        ArrayList<String> ids = new ArrayList<>();
       // The name is the user's nickname followed by each chosen contact's name, each with "、"
       // after it. The builder always holds at least one "、", so deleteCharAt never runs on an
       // empty builder.
       StringBuilder builder = new StringBuilder(MyApplication.getInstance().userInfoData.NickName+"、");
        for(PersonalData data : mChoosePesonalData){
            builder.append(data.ContactUserName+"、");
            ids.add(data.ContactUserId);
        }
        builder.deleteCharAt(builder.length() - 1);
        map.put("ToUserIds",ids);
        String groupName;
        // Over 20 characters, the first 20 are kept and "..." is appended. For example, a 4-char
        // nickname and three 6-char names make 4+1+3×7−1 = 25 characters, cut to 20 plus "..." for
        // 23.
        if(builder.length() > 20){
            groupName = builder.substring(0,20);
            groupName = groupName+"...";
        }else{
            groupName = builder.toString();
        }
        map.put("GroupName",groupName);
        NetManager.Instance().JSONRequestData(mContext, "FInstantMessage/ChatGroupCreate", map, new NetManager.ResultCallback() {
            @Override
            public void resultData(String result) {
                closeDialog();
                try {
                    if(result != null){
                        JSONObject jsonObject =new JSONObject(result);
                        boolean IsBizSuccess = jsonObject.getBoolean("IsBizSuccess");
                        if(IsBizSuccess){
                            Toast.makeText(mContext,"创建成功！",Toast.LENGTH_LONG).show();
                            // Tick flags are cleared on success so the cached lists come back
                            // unticked.
                            resetGroupAndPersonalData();
                            // 当前页面跳转到群消息页面
                            ConversationInfo conversationInfo = new ConversationInfo();
                            conversationInfo.setTargetId(jsonObject.getString("ChatGroupId"));
                            // CategoryId.GROUP opens the conversation in IMMessageActivity as a
                            // group chat.
                            conversationInfo.setCategoryId(CategoryId.GROUP);
                            conversationInfo.setConversationTitle(jsonObject.getString("ChatGroupName"));
                            Intent intent = new Intent();
                            intent.putExtra("conversation",conversationInfo);
                            intent.setClass(CreateGroupActivity.this.mContext, IMMessageActivity.class);
                            // Opens the new group's chat from the id and name in the response;
                            // this screen then finishes, so backing out of the chat does not
                            // return to the picker.
                            startActivityForResult(intent,12);
                            finish();
                        }else{
                            Toast.makeText(mContext,"创建失败！",Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Shows the user's contacts as a letter-sectioned list headed by an expandable list of contact
 * groups and a search box, and opens a chat when a contact is picked. getContactList fetches
 * groups and contacts, keeps them in mGroupsData and mPersonalAllData (also copied to
 * MyApplication), and calls updateView. updateView regroups contacts by FirstLetter into
 * mLetterListData and mPersonalMap and rebuilds the section adapter from them. A background thread
 * then derives pinyin and FirstLetter and publishes mSearchAllData, which the search box filters.
 * Row clicks read back from mPersonalMap, so it must match what is on screen.
 */
package com.lab.web.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lab.web.MyApplication;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.AddFriendActivity;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.activity.circle.MyGroupActivity;
import com.lab.web.activity.circle.NearPersonalActivity;
import com.lab.web.adapter.ContactGroupExAdapter;
import com.lab.web.adapter.PersonalAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.PinyinComparator;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.GroupSimpleData;
import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.lab.web.data.UserInfoData;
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

public class ContactFragment extends Fragment implements GroupListViewItemClickListener, View.OnClickListener, PersonalAdapter.NotifyUpdateUIInterface {

    /**
     * Root view returned by onCreateView; the inflated group list is added as its list header, so
     * the groups scroll above the lettered sections.
     */
    private SectionListView mSectionListView;
    private Context mContext;
    private Activity mActivity;
    private ExpandableListView mGroupListView;
    private ContactGroupExAdapter mGroupAdapter;
    private EditText mEditView;
    private LinearLayout mContactLayout;

    /**
     * Replaced wholesale by each successful getContactList and edited in place by
     * onActivityResult.
     */
    private ArrayList<GroupsData> mGroupsData = new ArrayList<GroupsData>();
    private ArrayList<PersonalData> mPersonalAllData = new ArrayList<PersonalData>();

    /**
     * Section keys in display order; each has its list in mPersonalMap, and getSectionAdapter
     * relies on the two having the same size.
     */
    private ArrayList<String> mLetterListData = new ArrayList<String>();
    private HashMap<String, ArrayList<PersonalData>> mPersonalMap = new HashMap<String, ArrayList<PersonalData>>();

    private View mHeaderView;

    private SectionHeadersAdapter mPersonalAdapter;

    /**
     * Volatile because the background thread in getContactList swaps in a new list that
     * onTextChanged reads on the main thread.
     */
    private volatile ArrayList<PersonalData> mSearchAllData = new ArrayList<PersonalData>();
    /**
     * Reused buffer for search hits, cleared at each text change before updateView regroups it.
     */
    private ArrayList<PersonalData> mResultData = new ArrayList<PersonalData>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();
        mSectionListView = new SectionListView(mContext);

        View view = inflater.inflate(R.layout.view_contact_expandlist, null);

        mGroupListView = (ExpandableListView) view.findViewById(R.id.contact_group);
        // A null indicator removes the default expand arrow from group rows.
        mGroupListView.setGroupIndicator(null);

        mSectionListView.getListView().addHeaderView(view);

        // This header holds the search box, the three action entries and mContactLayout, and sits
        // at the top of the group list.
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.view_contanct_header, null);
        mGroupListView.addHeaderView(mHeaderView);

        mEditView = (EditText) mHeaderView.findViewById(R.id.contact_header_edit);
        mContactLayout = (LinearLayout) mHeaderView.findViewById(R.id.contact_layout);

        mHeaderView.findViewById(R.id.contact_1).setOnClickListener(this);
        mHeaderView.findViewById(R.id.contact_2).setOnClickListener(this);
        mHeaderView.findViewById(R.id.contact_3).setOnClickListener(this);

        mGroupAdapter = new ContactGroupExAdapter(mContext);
        mGroupListView.setAdapter(mGroupAdapter);

        mGroupListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // The group list lives inside another list's header, so its height is recomputed
                // after each collapse or expand to follow the visible rows.
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });

        mGroupListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            }
        });

        mGroupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // ExpandableListView has already taken its header off groupPosition.
                if (groupPosition < mGroupsData.size()) {
                    // Builds the same conversation and user extras as onItemClick, for a contact
                    // found inside a group.
                    PersonalData data = mGroupsData.get(groupPosition).Contacts.get(childPosition);

                    ConversationInfo conversationInfo = new ConversationInfo();
                    conversationInfo.setTargetId(data.ClientUserId);
                    conversationInfo.setCategoryId(CategoryId.PERSONAL);
                    conversationInfo.setConversationTitle(data.ContactRemarkName);

                    UserInfoData userInfoData = new UserInfoData();
                    userInfoData.UserId = data.ContactUserId;
                    userInfoData.ClientUserId = data.ClientUserId;
                    userInfoData.Photo = data.ContactUserPhoto;
                    userInfoData.NickName = data.ContactUserName;
                    userInfoData.RemarkName = data.ContactRemarkName;
                    userInfoData.Signature = data.Signature;

                    Intent intent = new Intent(mContext, IMMessageActivity.class);
                    intent.putExtra("conversation", conversationInfo);
                    intent.putExtra("ContactInfoData", userInfoData);
                    // Launched from the outermost parent fragment with request code 12.
                    getRootFragment().startActivityForResult(intent, 12);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "zh" keeps contacts whose remark name contains "zh" or whose
                // pinyin starts with "ZH", such as pinyin "ZHANG"; the hits are shown without the
                // "*" section and with the groups hidden.
                if (s.length() > 0) {
                    mResultData.clear();

                    String text = s.toString();
                    for (PersonalData item : mSearchAllData) {
                        // Pinyin comes from the background pass in getContactList; until that pass
                        // publishes, mSearchAllData is the list from the previous pass, which is
                        // empty on the first load.
                        if (item.ContactRemarkName.contains(text) || item.pinyin.startsWith(text.toUpperCase())) {
                            mResultData.add(item);
                        }
                    }
                    updateView(mResultData, false);
                } else {

                    // Clearing the text hides the keyboard and restores the full view with the
                    // groups.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    updateView(mPersonalAllData, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return mSectionListView;
    }

    /**
     * Builds one PersonalAdapter per section, each given the group ids and names and this fragment
     * as its update callback, so a row can trigger reLoadContact.
     */
    private SectionHeadersAdapter getSectionAdapter() {
        ArrayList<GroupSimpleData> groupSimpleDatas = new ArrayList<>();
        for (GroupsData item : mGroupsData) {
            groupSimpleDatas.add(new GroupSimpleData(item.GroupId, item.GroupName));
        }

        SectionHeadersAdapter adapter = new SectionHeadersAdapter();

        // Sections follow mLetterListData order, one per key in mPersonalMap; the two are filled
        // together in updateView so their sizes match.
        for (int i = 0; i < mPersonalMap.size(); i++) {
            String letterStr = mLetterListData.get(i);
            PersonalAdapter personalAdapter = new PersonalAdapter(mContext, mPersonalMap.get(letterStr), letterStr);
            personalAdapter.setGroupsData(groupSimpleDatas);
            personalAdapter.setNotifyUpdateUIInterface(this);
            adapter.addSection(personalAdapter);
        }

        return adapter;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) mContext).showDialog(mContext, "数据加载中...");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search is cleared before refetching so the reloaded list is shown in full.
        mEditView.setText("");
        getContactList();
    }

    /**
     * Rebuilds both section structures from sourceData and swaps in a new adapter; isAll picks the
     * full view (groups shown, "*" section first) or the search results (groups hidden, focus kept
     * in the search box).
     */
    private void updateView(ArrayList<PersonalData> sourceData, boolean isAll) {
        mLetterListData.clear();
        mPersonalMap.clear();

        if (sourceData != null && sourceData.size() > 0) {
            if (isAll) {
                // In the full view a "*" section is put first; later contacts whose FirstLetter is
                // "*" are appended to its list.
                mLetterListData.add("*");
                mPersonalMap.put("*", new ArrayList<PersonalData>());
            }

            // Sorts sourceData in place, so mPersonalAllData or mResultData keeps the sorted order
            // afterwards.
            Collections.sort(sourceData, new PinyinComparator());

            for (int i = 0; i < sourceData.size(); ++i) {
                PersonalData item = sourceData.get(i);

                String alpha = item.FirstLetter;

                // Letters are added in first-seen order after sorting. Example: in the full view,
                // sorted FirstLetters A, A, B give mLetterListData ["*", "A", "B"], with "*"
                // empty, A holding two contacts and B one.
                if (mLetterListData.contains(alpha)) {
                    ArrayList<PersonalData> data = mPersonalMap.get(alpha);
                    data.add(item);
                    mPersonalMap.put(alpha, data);
                } else {
                    ArrayList<PersonalData> data = new ArrayList<>();
                    data.add(item);
                    mPersonalMap.put(alpha, data);
                    mLetterListData.add(alpha);
                }
            }
        }

        mPersonalAdapter = getSectionAdapter();
        mPersonalAdapter.setGroupListViewItemClickListener(this);

        mSectionListView.setAdapter(mPersonalAdapter);
        // The letter index bar gets the same keys, so its letters follow the section order.
        mSectionListView.setLetterViewData(mLetterListData);

        if (isAll) {
            mContactLayout.setVisibility(View.VISIBLE);
            mGroupAdapter.setData(mGroupsData);
            mGroupAdapter.notifyDataSetChanged();
            AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
        } else {
            mContactLayout.setVisibility(View.GONE);
            mGroupAdapter.setData(null);
            mGroupAdapter.notifyDataSetChanged();
            AppInfo.setListViewHeightBasedOnChildren(mGroupListView);
            // Keeps focus in the search box with the cursor at the end, so typing can go on across
            // each rebuild.
            mEditView.setFocusable(true);
            mEditView.setFocusableInTouchMode(true);
            mEditView.requestFocus();
            mEditView.requestFocusFromTouch();
            mEditView.setSelection(mEditView.getText().length());
        }
    }

    public void getContactList() {
        // Common request parameters plus the logged-in user's id.
        Map<String, Object> param = AppInfo.getCommonParams();
        param.put("UserId", MyApplication.getInstance().getSpUtil().getUserId());

        NetManager.Instance().JSONRequestData(mContext, "FContactNote/ContactNotes", param, new NetManager.ResultCallback() {
            @Override
            public void resultData(String response) {
                ((BaseActivity) mContext).closeDialog();

                // The dialog closes before parsing, so it also closes on a null response, a failed
                // business result or bad JSON.
                if (response != null) {
                    try {
                        JSONObject responseObj = new JSONObject(response);

                        // getBoolean throws JSONException when the field is missing; that lands in
                        // the catch below and leaves the lists unchanged.
                        boolean isBizSuccess = responseObj.getBoolean("IsBizSuccess");

                        if (isBizSuccess) {
                            Gson gson = new Gson();
                            String groupStr = responseObj.getJSONArray("Groups").toString();
                            Type groupsType = new TypeToken<List<GroupsData>>() {
                            }.getType();
                            // Groups and Models are parsed separately, so a contact inside a group
                            // is a different object from the same contact in mPersonalAllData,
                            // which is why the background pass fills both.
                            mGroupsData = gson.fromJson(groupStr, groupsType);

                            String personalStr = responseObj.getJSONArray("Models").toString();
                            Type personalsType = new TypeToken<List<PersonalData>>() {
                            }.getType();
                            mPersonalAllData = gson.fromJson(personalStr, personalsType);

                            // Shared copies kept on the application object for other screens.
                            MyApplication.getInstance().groupsData = mGroupsData;
                            MyApplication.getInstance().personalAllData = mPersonalAllData;

                            // This first display groups contacts by the FirstLetter the server
                            // sent, before the pinyin pass below.
                            updateView(mPersonalAllData, true);

                            // Build the pinyin search index in the background
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The search list is filled anew on this thread and handed to
                                    // onTextChanged on the main thread only once it is whole.
                                    ArrayList<PersonalData> searchAllData = new ArrayList<PersonalData>();

                                    for (GroupsData groupsData : mGroupsData) {
                                        for (PersonalData personalData : groupsData.Contacts) {
                                            if (personalData.ContactRemarkName != null) {
                                                // Pinyin of only the first character of the remark
                                                // name, upper-cased; its first letter becomes
                                                // FirstLetter, or "*" when that is not a letter or
                                                // no pinyin came back. Example: pinyin "ZHANG" gives
                                                // FirstLetter "Z".
                                                personalData.pinyin = Pinyin.toPinyin(personalData.ContactRemarkName.toCharArray()[0]);

                                                if (personalData.pinyin != null && personalData.pinyin.length() > 0) {
                                                    personalData.pinyin = personalData.pinyin.toUpperCase();
                                                    personalData.FirstLetter = personalData.pinyin.substring(0, 1);

                                                    if (!AppInfo.isAlpha(personalData.FirstLetter)) {
                                                        personalData.FirstLetter = "*";
                                                    }
                                                } else {
                                                    personalData.FirstLetter = "*";
                                                }
                                            }
                                        }
                                    }

                                    // Same derivation as above for every contact, each added to
                                    // the search once; FirstLetter is set here after updateView
                                    // already grouped by it.
                                    for (PersonalData personalData : mPersonalAllData) {
                                        if (personalData.ContactRemarkName != null) {
                                            personalData.pinyin = Pinyin.toPinyin(personalData.ContactRemarkName.toCharArray()[0]);

                                            if (personalData.pinyin != null && personalData.pinyin.length() > 0) {
                                                personalData.pinyin = personalData.pinyin.toUpperCase();
                                                personalData.FirstLetter = personalData.pinyin.substring(0, 1);

                                                if (!AppInfo.isAlpha(personalData.FirstLetter)) {
                                                    personalData.FirstLetter = "*";
                                                }
                                            } else {
                                                personalData.FirstLetter = "*";
                                            }
                                        }
                                        // Contacts with a null remark name are still added,
                                        // keeping the pinyin and FirstLetter they were parsed
                                        // with.
                                        searchAllData.add(personalData);
                                    }
                                    // A single reference write publishes the finished list.
                                    mSearchAllData = searchAllData;

                                }
                            }).start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each header entry opens its own screen with its own request code: 15, 16 or 17.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.contact_1:
                intent.setClass(mContext, AddFriendActivity.class);
                startActivityForResult(intent, 15);
                break;
            case R.id.contact_2:
                intent.setClass(mContext, MyGroupActivity.class);
                startActivityForResult(intent, 16);
                break;
            case R.id.contact_3:
                intent.setClass(mContext, NearPersonalActivity.class);
                startActivityForResult(intent, 17);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, String letterStr, int position) {
        // letterStr and position come from the section adapter, so mPersonalMap must still be the
        // one that adapter was built from.
        PersonalData data = mPersonalMap.get(letterStr).get(position);

        ConversationInfo conversationInfo = new ConversationInfo();
        conversationInfo.setTargetId(data.ClientUserId);
        conversationInfo.setCategoryId(CategoryId.PERSONAL);
        conversationInfo.setConversationTitle(data.ContactRemarkName);

        UserInfoData userInfoData = new UserInfoData();
        userInfoData.UserId = data.ContactUserId;
        userInfoData.ClientUserId = data.ClientUserId;
        userInfoData.Photo = data.ContactUserPhoto;
        userInfoData.NickName = data.ContactUserName;
        userInfoData.RemarkName = data.ContactRemarkName;
        userInfoData.Signature = data.Signature;

        Intent intent = new Intent(mContext, IMMessageActivity.class);
        intent.putExtra("conversation", conversationInfo);
        intent.putExtra("ContactInfoData", userInfoData);
        getRootFragment().startActivityForResult(intent, 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 12:
                // Drop the contact of the returned conversation from the local lists
                if (resultCode == 5) {
                    ConversationInfo conversationinfo = (ConversationInfo) data.getSerializableExtra("conversation");
                    String clientUserId = conversationinfo.getTargetId();

                    boolean isHandle = false;

                    for (PersonalData personalData : mPersonalAllData) {
                        if (personalData.ClientUserId.equals(clientUserId)) {
                            // The list is changed during iteration only once, right before break.
                            mPersonalAllData.remove(personalData);
                            isHandle = true;
                            break;
                        }
                    }

                    // The flag is reset so it now marks whether the group search has found the
                    // contact.
                    isHandle = false;
                    for (int i = 0; i < mGroupsData.size(); ++i) {
                        if (isHandle) {
                            break;
                        }
                        GroupsData groupsData = mGroupsData.get(i);

                        for (PersonalData personalData : groupsData.Contacts) {
                            if (personalData.ClientUserId.equals(clientUserId)) {
                                if (groupsData.Contacts.size() == 1) {
                                    mGroupsData.remove(groupsData);
                                } else {
                                    groupsData.Contacts.remove(personalData);
                                }
                                isHandle = true;
                                break;
                            }
                        }
                    }

                    // Redraws the full view from the edited lists.
                    updateView(mPersonalAllData, true);
                }
                break;
        }
    }

    /**
     * Walks getParentFragment up to the outermost fragment; it expects this fragment to have at
     * least one parent fragment.
     */
    private Fragment getRootFragment() {
        Fragment fragment = getParentFragment();
        while (true) {
            if (fragment.getParentFragment() != null) {
                fragment = fragment.getParentFragment();
            } else {
                return fragment;
            }
        }
    }

    @Override
    public void reLoadContact() {
        getContactList();
    }
}

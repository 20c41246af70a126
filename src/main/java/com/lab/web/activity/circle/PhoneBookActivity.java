/*
 * Lists the device's contacts under letter section headers, with a search box in the list header
 * that narrows the list as the user types. Contacts are read from the contacts provider on a
 * background thread while a loading dialog shows. updateView then sorts them, buckets them by
 * first letter into mLetterListData and mPhoneBookMap, and builds one section adapter per letter.
 * Each keystroke filters mAllData into mResultData and runs updateView again, so the two grouping
 * fields always describe the list shown last.
 */
package com.lab.web.activity.circle;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.lab.web.adapter.PhoneBookAdapter;
import com.lab.web.common.AppInfo;
import com.lab.web.common.PinyinComparator2;
import com.lab.web.data.PhoneBookData;
import com.tonglu.lab.yitaitai.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import shengyijie.tonglu.com.letterlistview.GroupListViewItemClickListener;
import shengyijie.tonglu.com.letterlistview.SectionHeadersAdapter;
import shengyijie.tonglu.com.letterlistview.SectionListView;

/**
 * 通讯录
 */

public class PhoneBookActivity extends IMBaseActivity implements GroupListViewItemClickListener {
    private SectionListView mListView;//支持右侧字母搜索定位
    private ListView mResultView;//搜索结果
    private ArrayList<PhoneBookData> mAllData = new ArrayList<PhoneBookData>();//所有数据的实例
    private ArrayList<String> mLetterListData = new ArrayList<String>();//字母排序的List
    /**
     * Contacts of each section keyed by first letter; it holds the same keys as mLetterListData
     * and is cleared and refilled with it on every updateView.
     */
    private HashMap<String, ArrayList<PhoneBookData>> mPhoneBookMap = new HashMap<String, ArrayList<PhoneBookData>>();
    private SectionHeadersAdapter mPhoneBookAdapter;
    private EditText mEditText;
    /**
     * Reused buffer for search matches, cleared before each filtered rebuild.
     */
    private ArrayList<PhoneBookData> mResultData = new ArrayList<PhoneBookData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_book);
        showDialog(mContext, "数据加载中...");
        // The contacts queries run off the main thread; only closing the dialog and rebuilding the
        // list are posted back with runOnUiThread, since they touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAllData = getPhoneBookData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        updateView(mAllData, false);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void initView() {
        super.initView();
        mTitleView.setText("邀请好友加入益太太");
        mListView = (SectionListView) findViewById(R.id.phone_book_section_list);
        View headerView = getLayoutInflater().inflate(R.layout.view_phone_book_header, null);
        mListView.getListView().addHeaderView(headerView);
        mEditText = (EditText) headerView.findViewById(R.id.phone_book_edit);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text filters, while clearing the box restores the full mAllData
                // list.
                if (s.length() > 0) {
                    mResultData.clear();
                    String text = s.toString();
                    for (PhoneBookData contact : mAllData) {
                        // A contact matches if its name contains the text anywhere, its pinyin
                        // starts with the text uppercased (pinyin is stored uppercase), or its
                        // phone starts with the text; typing 138 matches phones beginning 138.
                        // contact.pinyin holds only the reading of the name's first character, so
                        // pinyin matching covers just that part.
                        if ((contact.name != null && contact.name.contains(text))
                                || (contact.pinyin != null && contact.pinyin.startsWith(text.toUpperCase()))
                                || (contact.phone != null && contact.phone.startsWith(text))) {
                            mResultData.add(contact);
                        }
                    }
                    updateView(mResultData, true);
                } else {
                    updateView(mAllData, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Rebuilds the sections from sourceData; isFocus is true for search-driven rebuilds, which put
     * focus back on the search box with the caret at the end of its text.
     */
    private void updateView(ArrayList<PhoneBookData> sourceData, boolean isFocus) {
        mLetterListData.clear();
        mPhoneBookMap.clear();
        // Null or empty input leaves both grouping fields empty, so the new adapter has no
        // sections.
        if (sourceData != null && sourceData.size() > 0) {
            // The sort is in place, so the caller's list, including mAllData, is reordered;
            // sections then appear in the order their letters first occur after sorting.
            Collections.sort(sourceData, new PinyinComparator2());
            for (int i = 0; i < sourceData.size(); i++) {
                PhoneBookData contact = sourceData.get(i);
                String alpha = contact.firstLetter;
                // A letter already seen appends to its existing bucket, and putting the same list
                // back changes nothing; a new letter starts a bucket and a section.
                if (mLetterListData.contains(alpha)) {
                    ArrayList<PhoneBookData> data = mPhoneBookMap.get(alpha);
                    data.add(contact);
                    mPhoneBookMap.put(alpha, data);
                } else {
                    ArrayList<PhoneBookData> data = new ArrayList<PhoneBookData>();
                    data.add(contact);
                    mLetterListData.add(alpha);
                    mPhoneBookMap.put(alpha, data);
                }
            }
        }
        // A new adapter is built on every call rather than the old one being updated, and the
        // letter bar gets the same letter order as the sections.
        mPhoneBookAdapter = getSectionAdapter();
        mPhoneBookAdapter.setGroupListViewItemClickListener(this);
        mListView.setAdapter(mPhoneBookAdapter);
        mListView.setLetterViewData(mLetterListData);
        if (isFocus) {
            mEditText.setFocusable(true);
            mEditText.setFocusableInTouchMode(true);
            mEditText.requestFocus();
            mEditText.requestFocusFromTouch();
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    private SectionHeadersAdapter getSectionAdapter() {
        SectionHeadersAdapter adapter = new SectionHeadersAdapter();
        // mPhoneBookMap and mLetterListData hold the same letters, one entry each, so the map's
        // size bounds the index into the letter list and section order follows mLetterListData.
        for (int i = 0; i < mPhoneBookMap.size(); i++) {
            String letterStr = mLetterListData.get(i);
            PhoneBookAdapter personalAdapter = new PhoneBookAdapter(
                    mContext, mPhoneBookMap.get(letterStr), letterStr);
            adapter.addSection(personalAdapter);
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, String letterStr, int position) {
        // Finds the tapped contact from its section letter and its position inside that section's
        // list.
        PhoneBookData data = mPhoneBookMap.get(letterStr).get(position);
    }

    /**
     * Reads each contact's display name and first phone number, and derives an uppercase pinyin
     * and a section letter from the name's first character.
     */
    private ArrayList<PhoneBookData> getPhoneBookData() {
        ArrayList<PhoneBookData> data = new ArrayList<PhoneBookData>();
        Uri uri = Uri.parse("content://com.android.contacts/contacts");
        ContentResolver resolver = mContext.getContentResolver();
        // Each row is one contact; its display_name and _id columns are read through the Phone
        // constants of the same names.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        Log.d("yitaitai", "----------总数：" + cursor.getCount());
        while (cursor.moveToNext()) {
            PhoneBookData contact = new PhoneBookData();
            contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            Log.d("yitaitai", "姓名：" + contact.name);
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            // One extra query per contact fetches its phone rows by contact id; only the first
            // row's number is kept, and a contact with no phone rows keeps a null phone.
            Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=" + id, null, null);
            if (phone.getCount() > 0) {
                phone.moveToFirst();
                int phoneFieldColumnIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                String phoneNum = phone.getString(phoneFieldColumnIndex);
                if (!AppInfo.isEmpty(phoneNum)) {
                    // Spaces are removed first, so a number like 138 0013 8000 becomes 13800138000
                    // and skips the next step.
                    phoneNum = phoneNum.replaceAll(" ", "");
                }
                // Strings longer than 11 are reduced to the characters AppInfo.isInterger accepts,
                // and the reduced form is used only if it is exactly 11 long; if only digits pass,
                // 138-0013-8000 becomes 13800138000, while +86138-0013-8000 reduces to 13
                // characters and is kept unchanged.
                if (phoneNum != null && phoneNum.length() > 11) {
                    StringBuffer digits = new StringBuffer();
                    char[] chars = phoneNum.toCharArray();
                    for (char c : chars) {
                        if (AppInfo.isInterger(String.valueOf(c))) {
                            digits.append(String.valueOf(c));
                        }
                    }
                    if (digits.length() == 11) {
                        phoneNum = digits.toString();
                    }
                }
                contact.phone = phoneNum;
                Log.d("yitaitai", "手机号：" + contact.phone);
            }
            phone.close();
            // A null name leaves pinyin and firstLetter unset, yet the contact is still added to
            // the list.
            if (contact.name != null) {
                // Only the first character of the name is converted, so pinyin covers that one
                // character.
                contact.pinyin = Pinyin.toPinyin(contact.name.toCharArray()[0]);
                if (contact.pinyin != null && contact.pinyin.length() > 0) {
                    contact.pinyin = contact.pinyin.toUpperCase();
                    contact.firstLetter = contact.pinyin.substring(0, 1);
                    // Initials that AppInfo.isAlpha rejects, and names whose first character gives
                    // empty pinyin, go under the * section.
                    if (!AppInfo.isAlpha(contact.firstLetter)) {
                        contact.firstLetter = "*";
                    }
                } else {
                    contact.firstLetter = "*";
                }
            }
            data.add(contact);
        }
        cursor.close();
        return data;
    }
}

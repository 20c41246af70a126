/*
 * Tests the contacts page of the circle tab for user 1001. The @Before opens the main screen, taps
 * the second nav item, reaches the contact fragment nested in HomeSecFragment, and waits for four
 * contact rows. The page has a flat list of contact rows with section header items (such as "*")
 * between them, and an expandable list of contact groups. The helpers read rows through the
 * adapters rather than laid-out children, so every position counts the headers too. The tests
 * cover order, pinyin search, starting chats, remarks, contact groups, rotation and add friend.
 */
package com.lab.web.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.activity.circle.AddFriendActivity;
import com.lab.web.activity.circle.CreateGroupActivity;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.data.GroupSimpleData;
import com.lab.web.data.GroupsData;
import com.lab.web.data.PersonalData;
import com.lab.web.data.UserInfoData;
import com.lab.web.view.NavView;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import shengyijie.tonglu.com.letterlistview.SectionListView;

/** Contacts of the circle tab (太太圈 → 通讯录), against the API stand-in (user 1001). */
public class ContactJobsTest extends StandInTest {
	private ActivityController<MainMultiActivity> controller;
	private MainMultiActivity main;
	private View root;
	private ListView list;
	private ExpandableListView groups;

	/**
	 * Depth-first search that checks v itself first, then its children in order. It returns the
	 * first view of class c, or null if there is none.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	@Before
	public void openContacts() {
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		controller = Robolectric.buildActivity(MainMultiActivity.class, new Intent()).setup();
		main = controller.get();
		// Child 1 of the navigation view is the circle tab.
		find(main.getWindow().getDecorView(), NavView.class).getChildAt(1).performClick();
		// Idling commits the pending fragment transactions before the fragment list is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The circle tab is fragment 1 of the activity; its first child fragment is the contacts
		// page.
		HomeSecFragment home = (HomeSecFragment) main.getSupportFragmentManager().getFragments().get(1);
		root = home.getChildFragmentManager().getFragments().get(0).getView();
		list = find(root, SectionListView.class).getListView();
		groups = (ExpandableListView) root.findViewById(R.id.contact_group);
		idleUntil(() -> rows().size() == 4);
	}

	private List<PersonalData> rows() {
		return rows(list);
	}

	/**
	 * Skips section header items. It gives an empty list while the adapter is still null.
	 */
	private static List<PersonalData> rows(ListView list) {
		List<PersonalData> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof PersonalData) rows.add((PersonalData) list.getAdapter().getItem(i));
		return rows;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (PersonalData p : rows()) names.add(p.ContactRemarkName);
		return names;
	}

	/**
	 * Returns the adapter position with headers counted, as performItemClick needs. A missing name
	 * throws an AssertionError naming it.
	 */
	private int pos(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof PersonalData && name.equals(((PersonalData) o).ContactRemarkName)) return i;
		}
		throw new AssertionError(name);
	}

	private View rowView(String name) {
		return list.getAdapter().getView(pos(name), null, list);
	}

	/**
	 * Joins the remark names of group g's children. It gives "" when g is past the last group, so
	 * polling a group that does not exist yet is harmless.
	 */
	private String groupNames(int g) {
		String s = "";
		for (int c = 0; g < groups.getExpandableListAdapter().getGroupCount() && c < groups.getExpandableListAdapter().getChildrenCount(g); c++)
			s += ((PersonalData) groups.getExpandableListAdapter().getChild(g, c)).ContactRemarkName;
		return s;
	}

	private void search(String text) {
		((EditText) root.findViewById(R.id.contact_header_edit)).setText(text);
	}

	/**
	 * Types into the latest dialog's edit field and confirms.
	 */
	private void confirm(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_et)).setText(text);
		d.findViewById(R.id.dialog_tv_sure).performClick();
	}

	private Intent chat() {
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(IMMessageActivity.class.getName(), started.intent.getComponent().getClassName());
		// Starting from a fragment puts the fragment's index in the upper 16 bits of the request
		// code, so only the low 16 bits are compared.
		assertEquals(12, started.requestCode & 0xffff);
		return started.intent;
	}

	@Test
	public void browse() {
		assertEquals("[Amy, 老张, 李四, 赵敏]", names().toString());
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		assertEquals("家人", ((GroupsData) groups.getExpandableListAdapter().getGroup(0)).GroupName);
		assertEquals("老张", groupNames(0));
		assertEquals("李四", groupNames(1));
	}

	@Test
	public void search() {
		// Search matches on pinyin, which is filled in later, so the test waits until every row
		// has it.
		idleUntil(() -> rows().stream().allMatch(p -> p.pinyin != null));
		search("Z");
		assertEquals("[赵敏]", names().toString());
		// The contact group list is hidden while a search is active.
		assertEquals(View.GONE, root.findViewById(R.id.contact_layout).getVisibility());
		search("Am");
		assertEquals("[Amy]", names().toString());
		// A lowercase letter matches pinyin initials, which gives two rows.
		search("l");
		assertEquals("[老张, 李四]", names().toString());
		search("");
		assertEquals(4, rows().size());
		assertEquals(View.VISIBLE, root.findViewById(R.id.contact_layout).getVisibility());
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void chatFromRowAndGroup() {
		list.performItemClick(rowView("李四"), pos("李四"), 0);
		Intent chat = chat();
		ConversationInfo c = (ConversationInfo) chat.getSerializableExtra("conversation");
		assertEquals("c1003", c.getTargetId());
		// Category 1 and the client id c1003 mark the personal chat with contact 1003.
		assertEquals(1, c.getCategoryId());
		assertEquals("李四", c.getConversationTitle());
		UserInfoData u = chat.getParcelableExtra("ContactInfoData");
		assertEquals("1003", u.UserId);
		assertEquals("c1003", u.ClientUserId);

		groups.expandGroup(0);
		groups.expandGroup(1);
		for (int g = 0; g < 2; g++) {
			// Clicks the first child of each expanded group by its flat position; each click
			// starts a chat.
			groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
			ConversationInfo conv = (ConversationInfo) chat().getSerializableExtra("conversation");
			assertEquals(g == 0 ? "c1002" : "c1003", conv.getTargetId());
		}
	}

	@Test
	public void remarkThenStarContact() {
		rowView("赵敏").findViewById(R.id.item_personal_remark).performClick();
		confirm("1号");
		idleUntil(() -> names().contains("1号"));
		// A remark starting with a digit is filed under the "*" header, the item just above it.
		assertEquals("*", list.getAdapter().getItem(pos("1号") - 1));
		// The row's FirstLetter is updated later, so the test waits for it.
		idleUntil(() -> "*".equals(rows().get(names().indexOf("1号")).FirstLetter));
		search("1");
		assertEquals("[1号]", names().toString());
		search("");
		assertTrue(names().contains("1号"));
		assertEquals("*", list.getAdapter().getItem(pos("1号") - 1));

		// 发起群聊 shares the cached contacts
		TextView create = null;
		// Looks through the touchable views for the one reading "发起群聊"; if several match, the last
		// one wins.
		for (View v : main.getWindow().getDecorView().getTouchables())
			if (v instanceof TextView && "发起群聊".contentEquals(((TextView) v).getText())) create = (TextView) v;
		create.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CreateGroupActivity.class.getName(), intent.getComponent().getClassName());
		CreateGroupActivity cg = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
		// The create screen fills from the cached contacts, so 100 ms of idling is enough to show
		// all four.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(4, rows(find(cg.getWindow().getDecorView(), SectionListView.class).getListView()).size());
	}

	@Test
	public void putIntoContactGroup() {
		rowView("赵敏").findViewById(R.id.item_personal_group).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) d.findViewById(R.id.dialog_group_list)).performItemClick(null, 2, 2);
		d.findViewById(R.id.dialog_group_confirm).performClick();
		idleUntil(() -> "李四赵敏".equals(groupNames(1)));
	}

	@Test
	public void newContactGroup() {
		rowView("赵敏").findViewById(R.id.item_personal_group).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView dialogList = (ListView) d.findViewById(R.id.dialog_group_list);
		dialogList.performItemClick(null, 2, 2);
		// Tapping the new-group entry opens the name dialog, answered by confirm.
		dialogList.performItemClick(null, 0, 0);
		confirm("朋友");
		// The new group is inserted at position 1, which pushes the others down and makes four
		// entries.
		idleUntil(() -> dialogList.getAdapter().getCount() == 4);
		assertEquals("朋友", ((GroupSimpleData) dialogList.getAdapter().getItem(1)).GroupName);
		// 同事, picked before, stays picked
		assertEquals(View.VISIBLE, dialogList.getAdapter().getView(3, null, dialogList).findViewById(R.id.item_dialog_group_check).getVisibility());
		dialogList.performItemClick(null, 1, 1);
		d.findViewById(R.id.dialog_group_confirm).performClick();
		// The contact is filed under the new group, which appears third in the group list.
		idleUntil(() -> "赵敏".equals(groupNames(2)));
	}

	@Test
	public void rotationOnMessagesShowsOneContactList() {
		ViewGroup title = (ViewGroup) ((ViewGroup) main.findViewById(R.id.base_title_container)).getChildAt(0);
		((NavView) title.getChildAt(1)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the activity as a rotation would, restoring its fragments.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After the rebuild exactly one content page may be visible; a duplicated restored
		// fragment would show two.
		assertEquals(1, shownChildren(controller.get().findViewById(R.id.base_content_container)).size());
		find(controller.get().findViewById(R.id.base_navigation_container), NavView.class).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shownChildren(controller.get().findViewById(R.id.base_content_container)).size());
		List<View> shown = shownChildren(controller.get().findViewById(R.id.home_sec_main));
		assertEquals(1, shown.size());
		// Only one circle page shows, and it holds the contact group list.
		assertNotNull(shown.get(0).findViewById(R.id.contact_group));
	}

	private static List<View> shownChildren(ViewGroup tabs) {
		List<View> shown = new ArrayList<>();
		// Collects the children whose visibility is VISIBLE; GONE and INVISIBLE children are left
		// out.
		for (int i = 0; i < tabs.getChildCount(); i++) if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(tabs.getChildAt(i));
		return shown;
	}

	@Test
	public void openAddFriend() {
		root.findViewById(R.id.contact_1).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddFriendActivity.class.getName(), started.intent.getComponent().getClassName());
		// The add-friend screen is started with request code 15, compared on the low 16 bits as in
		// chat().
		assertEquals(15, started.requestCode & 0xffff);
	}
}

/*
 * Drives the group-chat screens through Robolectric. The tests open a group from the group list
 * and leave it from its info screen, create a group from picked contacts, join a group from a
 * scanned code, and back out of the create screen. Each test builds its first activity with
 * setup(), then clicks through the base class helpers from screen to screen. It polls with
 * idleUntil wherever a list or field fills in later. The chat screen gets its conversation as the
 * "conversation" serializable extra, and every group conversation checked here carries category 2.
 */
package com.lab.web.activity.circle;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.ListView;

import com.lab.web.MyApplication;
import com.lab.web.activity.natives.ScanActivity;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class GroupJobsTest extends CircleJobBase {

	/**
	 * Reads back the ConversationInfo the chat screen was started with. It gives null when the
	 * extra is absent, so a caller's getTargetId would then throw.
	 */
	private static ConversationInfo conversation(IMMessageActivity chat) {
		return (ConversationInfo) chat.getIntent().getSerializableExtra("conversation");
	}

	@Test
	public void myGroupsOpenTheGroupChat() throws Exception {
		// setup() runs create, start and resume, so the group list begins loading before the wait
		// below.
		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.common_list);
		// The user starts in exactly one group, G1. Waiting for a count of 1 keeps the click from
		// landing on an empty adapter.
		idleUntil(() -> list.getCount() == 1);
		// getView(0, null, list) builds a fresh row for position 0, so the click does not depend
		// on laid-out children.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		IMMessageActivity chat = next(groups);
		assertEquals("G1", conversation(chat).getTargetId());
		assertEquals(2, conversation(chat).getCategoryId());
		assertEquals("读书会", text(chat, R.id.tv_title));
		// leaving it from the chat's group info takes it off the list
		tap(chat, R.id.right_txt);
		IMGroupInfoActivity info = next(chat);
		// The exit is tapped only after the nickname field has been filled.
		idleUntil(() -> text(info, R.id.group_info_nickname).length() > 0);
		tap(info, R.id.group_info_exit);
		// Exiting first asks for confirmation; the dialog's sure button is what performs the
		// leave.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_sure).performClick();
		back(chat, info);
		back(groups, chat);
		// Once the user is back on the group list, G1 is gone and the count falls from 1 to 0.
		idleUntil(() -> list.getCount() == 0);
	}

	@Test
	public void newGroupChatWithPickedContacts() throws Exception {
		// Sets the creator's nickname, which leads the generated group title checked at the end.
		MyApplication.getInstance().userInfoData.NickName = "王丽";
		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		tap(groups, R.id.right_img);
		CreateGroupActivity create = next(groups);
		tapContact(create, "1002");
		tapContact(create, "1004");
		// The button label counts the picked contacts, so two taps give "(2)".
		assertEquals("建群(2)", text(create, R.id.right_txt));
		tap(create, R.id.right_txt);
		IMMessageActivity chat = next(create);
		// Creating the group finishes the create screen, so going back lands on the group list.
		assertTrue(create.isFinishing());
		back(groups, create);
		ListView list = (ListView) groups.findViewById(R.id.common_list);
		// The new group is listed next to G1, which makes two rows.
		idleUntil(() -> list.getCount() == 2);
		String id = conversation(chat).getTargetId();
		assertEquals(2, conversation(chat).getCategoryId());
		// Members are client ids: the creator c1001 first, then the two picks in the order they
		// were tapped.
		assertEquals(Arrays.asList("c1001", "c1002", "c1004"), store.chatGroupMembers(id));
		// Only the start is checked: the creator's nickname, then the picked contacts' nicknames
		// joined by "、".
		assertTrue(text(chat, R.id.tv_title).startsWith("王丽、张三、赵敏"));
	}

	@Test
	public void joinFromScannedCode() throws Exception {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// type=1000 with chatUserid G2 is a group code. Its chat only opens after joining, so it
		// leads to the join screen first.
		scan.onDecoded("http://app.example/chat?type=1000&chatUserid=G2");
		JoinGroupActivity join = next(scan);
		assertEquals("加入该群", text(join, R.id.tv_title));
		assertEquals("妈妈群", text(join, R.id.join_group_name));
		// The member count loads after the screen opens, so it is polled; G2 has two members.
		idleUntil(() -> text(join, R.id.join_group_num).equals("(共2人)"));
		tap(join, R.id.join_group_join);
		IMMessageActivity chat = next(join);
		assertEquals("G2", conversation(chat).getTargetId());
		assertEquals(2, conversation(chat).getCategoryId());
		assertEquals("妈妈群", text(chat, R.id.tv_title));
		// Joining adds the user's client id c1001 to G2's members.
		assertTrue(store.chatGroupMembers("G2").contains("c1001"));
	}

	@Test
	public void pickedInListAndGroupThenSystemBack() throws Exception {
		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		tap(groups, R.id.right_img);
		CreateGroupActivity create = next(groups);
		tapContact(create, "1002");
		groupCheck(create, -1).performClick(); // 家人: 张三 (1002) again
		// A contact picked both in the list and under a contact group counts once, so the label
		// stays at (1).
		assertEquals("建群(1)", text(create, R.id.right_txt));
		// The system back key, not the title bar's back button, must also finish the create
		// screen.
		create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(create.isFinishing());
		tap(groups, R.id.right_img);
		CreateGroupActivity again = next(groups);
		tapContact(again, "1004");
		// A new create screen starts without the earlier picks, so its group entry at index 0
		// stays unchecked.
		assertFalse(groupCheck(again, 0).isChecked());
	}

	@Test
	public void backWhenContactsFail() throws Exception {
		// With the API stopped the contact load fails, yet the back button must still finish the
		// create screen.
		api.stop();
		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		tap(groups, R.id.right_img);
		CreateGroupActivity create = next(groups);
		tap(create, R.id.imbtn_back);
		assertTrue(create.isFinishing());
	}
}

/*
 * These tests cover the group-info screen of group G1 and the screens it opens. The setup builds a
 * group conversation, opens its chat, and taps the title bar's right text to reach the info
 * screen. It then waits for the user's group nickname, which marks the group data as loaded. Each
 * test drives a sub-screen with next(), hands its result back with back(), and checks the result
 * on the info screen. Changes on the server side are then checked with store.chatGroupMembers or
 * with ask().
 */
package com.lab.web.activity.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lab.web.data.GroupMemeberData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Group info of G1 读书会 (master 1001; 1001/1002/1003), reached from the group chat's title bar. */
public class GroupInfoJobsTest extends CircleJobBase {
	/**
	 * The same conversation object is passed to the chat. clearHistory reads its stored messages
	 * through it.
	 */
	private ConversationInfo group;
	private IMMessageActivity chat;
	private IMGroupInfoActivity info;

	@Before
	public void openGroupInfo() throws Exception {
		group = new ConversationInfo();
		group.setTargetId("G1");
		// Category 2 marks the conversation as a group, matching the group id G1.
		group.setCategoryId(2);
		group.setConversationTitle("读书会");
		Intent i = new Intent().putExtra("conversation", group);
		chat = Robolectric.buildActivity(IMMessageActivity.class, i).setup().get();
		tap(chat, R.id.right_txt);
		info = next(chat);
		// A non-empty nickname is the sign that the group info has loaded.
		idleUntil(() -> text(info, R.id.group_info_nickname).length() > 0);
	}

	private JSONObject groupOnServer() throws Exception {
		// Reads the saved group fields through the same request path the app uses.
		return ask("FInstantMessage/GetChatGroupBaseInfo", "UserId", "1001", "ChatGroupId", "G1");
	}

	/** Picks 赵敏 (1004) on the add screen that `from` opened and confirms. */
	private void addZhaoMin(Activity from) throws Exception {
		AddGroupMemberActivity add = next(from);
		tapContact(add, "1004");
		// The confirm button shows the number of contacts picked, here one.
		assertEquals("确定(1)", text(add, R.id.right_txt));
		tap(add, R.id.right_txt);
		// back() gives the add screen's result to the screen that opened it, and that screen then
		// updates its member count.
		back(from, add);
	}

	@Test
	public void memberHomepage() {
		assertEquals("聊天信息(3)", text(info, R.id.tv_title));
		GridView grid = (GridView) info.findViewById(R.id.group_info_member_grid);
		// Grid position 1 is the second member, user 1002.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("site/homepage?personid=1002", shadowOf(info).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void addMemberThenBack() throws Exception {
		tap(info, R.id.group_info_add);
		addZhaoMin(info);
		assertEquals("聊天信息(4)", text(info, R.id.tv_title));
		assertEquals("全部4位群成员", text(info, R.id.group_info_member_num));
		assertTrue(store.chatGroupMembers("G1").contains("c1004"));
		tap(info, R.id.imbtn_back);
		// Leaving the info screen after an add returns result code 4. The member list comes back
		// as a parcelable extra.
		assertEquals(4, shadowOf(info).getResultCode());
		ArrayList<GroupMemeberData> members = shadowOf(info).getResultIntent().getParcelableArrayListExtra("membersData");
		assertEquals(4, members.size());
	}

	/** 读书会's members are locked on its add screen only; ticks through a contact group end with the screen. */
	@Test
	public void addToAnotherGroup() throws Exception {
		MyGroupActivity groups = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
		tap(groups, R.id.right_img);
		// The second group is created with just user 1004 and opened through its own chat, which
		// gives a second info screen.
		CreateGroupActivity create = next(groups);
		tapContact(create, "1004");
		tap(create, R.id.right_txt);
		IMMessageActivity chat2 = next(create);
		tap(chat2, R.id.right_txt);
		IMGroupInfoActivity info2 = next(chat2);
		idleUntil(() -> text(info2, R.id.group_info_nickname).length() > 0);
		tap(info, R.id.group_info_add);
		AddGroupMemberActivity add = next(info);
		tapContact(add, "1003");
		// User 1003 is already in G1. Tapping that row leaves the button without a count.
		assertEquals("确定", text(add, R.id.right_txt));
		tap(add, R.id.imbtn_back);
		tap(info2, R.id.group_info_add);
		add = next(info2);
		tapContact(add, "1003");
		// Ticking the contact group adds its one member, 1002, to 1003, which makes two picks.
		groupCheck(add, -1).performClick(); // 家人: 张三 (1002)
		assertEquals("确定(2)", text(add, R.id.right_txt));
		tap(add, R.id.imbtn_back);
		tap(info2, R.id.group_info_add);
		add = next(info2);
		tapContact(add, "1003");
		// Reopening the add screen starts with the contact group's member unticked again.
		assertFalse(groupCheck(add, 0).isChecked());
		tap(groups, R.id.right_img);
		create = next(groups);
		tapContact(create, "1004");
		// A new create screen counts only this one pick. Picks from the earlier screens do not
		// carry over.
		assertEquals("建群(1)", text(create, R.id.right_txt));
	}

	@Test
	public void addScreenBackWhenContactsFail() throws Exception {
		api.stop();
		tap(info, R.id.group_info_add);
		AddGroupMemberActivity add = next(info);
		tap(add, R.id.imbtn_back);
		assertTrue(add.isFinishing());
	}

	@Test
	public void masterRemovesMember() throws Exception {
		// The delete entry is shown because 1001 is the master.
		assertEquals(View.VISIBLE, info.findViewById(R.id.group_info_del).getVisibility());
		tap(info, R.id.group_info_del);
		DelGroupMemberActivity del = next(info);
		ListView list = (ListView) del.findViewById(R.id.common_list);
		list.performItemClick(null, 0, 0); // himself: not selectable
		list.performItemClick(null, 1, 1);
		assertEquals("删除(1)", text(del, R.id.right_txt));
		tap(del, R.id.right_txt);
		back(info, del);
		assertEquals("聊天信息(2)", text(info, R.id.tv_title));
		// The member list keeps its order after removing 1002.
		assertEquals(Arrays.asList("c1001", "c1003"), store.chatGroupMembers("G1"));
	}

	@Test
	public void memberMayNotRemoveOrEditNotice() throws Exception {
		// Switching to user 1002 changes both the user id and the client id before a new info
		// screen is opened.
		signIn("1002");
		tap(chat, R.id.right_txt);
		IMGroupInfoActivity other = next(chat);
		idleUntil(() -> "张三".equals(text(other, R.id.group_info_nickname)));
		assertEquals(View.GONE, other.findViewById(R.id.group_info_del).getVisibility());
		tap(other, R.id.group_info_l_notice);
		assertEquals("只有群主才能修改群公告", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.one_button_title)).getText().toString());
		// The notice dialog blocks a non-master from opening the editor.
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void allMembersThenAdd() throws Exception {
		tap(info, R.id.group_info_l_members);
		GroupMembersActivity members = next(info);
		assertEquals("群成员(3)", text(members, R.id.tv_title));
		ListView list = (ListView) members.findViewById(R.id.common_list);
		// Position 0 is the signed-in user 1001.
		list.performItemClick(null, 0, 0);
		Intent home = shadowOf(members).getNextStartedActivity();
		assertEquals("site/homepage?personid=1001", home.getStringExtra("url"));
		shadowOf(members).receiveResult(home, Activity.RESULT_OK, new Intent()); // a page's DidBackAndReload
		// An OK result from a homepage must not close the member list.
		assertFalse(members.isFinishing());
		tap(members, R.id.right_txt);
		addZhaoMin(members);
		// Closing the member list passes the added member up, so the info title shows 4.
		back(info, members);
		assertEquals("聊天信息(4)", text(info, R.id.tv_title));
	}

	@Test
	public void rename() throws Exception {
		tap(info, R.id.group_info_l_name);
		AlterGroupNameActivity name = next(info);
		EditText edit = (EditText) name.findViewById(R.id.alert_group_name_edittext);
		assertEquals("读书会", edit.getText().toString());
		edit.setText("周末读书会");
		tap(name, R.id.right_txt);
		back(info, name);
		assertEquals("周末读书会", text(info, R.id.group_info_name));
		// The new name is checked in three places: on the info screen, on the server, in the QR
		// dialog, and in the name editor's prefill when it reopens.
		assertEquals("周末读书会", groupOnServer().getString("GroupName"));
		tap(info, R.id.group_info_l_scan_qr);
		assertEquals("周末读书会", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_group_info_txt)).getText().toString());
		tap(info, R.id.group_info_l_name);
		assertEquals("周末读书会", text(next(info), R.id.alert_group_name_edittext));
	}

	@Test
	public void qrCard() {
		tap(info, R.id.group_info_l_scan_qr);
		Dialog qr = ShadowDialog.getLatestDialog();
		assertTrue(qr.isShowing());
		assertEquals("读书会", ((TextView) qr.findViewById(R.id.dialog_group_info_txt)).getText().toString());
	}

	@Test
	public void masterEditsNotice() throws Exception {
		tap(info, R.id.group_info_l_notice);
		GroupNoticeActivity notice = next(info);
		assertEquals(View.VISIBLE, notice.findViewById(R.id.right_txt).getVisibility());
		((EditText) notice.findViewById(R.id.group_notice_edit)).setText("本周改到周日");
		tap(notice, R.id.right_txt);
		back(info, notice);
		assertEquals("本周改到周日", text(info, R.id.group_info_notice));
		assertEquals("本周改到周日", groupOnServer().getString("GroupNotice"));
	}

	@Test
	public void myNickname() throws Exception {
		tap(info, R.id.group_info_l_nickname);
		AlterGroupNickNameActivity nick = next(info);
		EditText edit = (EditText) nick.findViewById(R.id.alert_group_nickname_edittext);
		assertEquals("王丽", edit.getText().toString());
		edit.setText("丽丽");
		tap(nick, R.id.right_txt);
		back(info, nick);
		assertEquals("丽丽", text(info, R.id.group_info_nickname));
		assertEquals("丽丽", groupOnServer().getString("MemberUserName"));
	}

	@Test
	public void clearHistory() {
		((EditText) chat.findViewById(R.id.im_message_edit)).setText("周六见");
		tap(chat, R.id.im_message_send);
		// Sending stores a local message for the group, so clearing has something to remove.
		assertNotNull(group.getLastestMessages(0, 1));
		tap(info, R.id.group_info_l_clear);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_sure).performClick();
		assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
		// The confirm dialog deletes the group's stored messages.
		assertNull(group.getLastestMessages(0, 1));
		tap(info, R.id.imbtn_back);
		back(chat, info);
		// Returning to the chat reloads it with no messages.
		assertEquals(0, messages(chat));
	}

	@Test
	public void report() {
		tap(info, R.id.group_info_l_report);
		// The second report option is chosen, and the success toast arrives after the server
		// answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_report_2).performClick();
		idleUntil(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leave() throws Exception {
		tap(info, R.id.group_info_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_sure).performClick();
		idleUntil(info::isFinishing);
		// Leaving finishes with result code 3 and hands back the conversation, so the chat can
		// drop it.
		assertEquals(3, shadowOf(info).getResultCode());
		assertEquals("G1", ((ConversationInfo) shadowOf(info).getResultIntent().getSerializableExtra("conversation")).getTargetId());
		assertEquals(Arrays.asList("c1002", "c1003"), store.chatGroupMembers("G1"));
		back(chat, info);
		// The chat passes code 3 on to whatever opened it.
		assertEquals(3, shadowOf(chat).getResultCode());
	}
}

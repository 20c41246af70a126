/*
 * Tests the person info screen of contact 1002: the homepage link, the signature shown per
 * contact, remark editing, clearing the chat history and deleting the friend. The @Before builds a
 * one-to-one chat from hand-made extras, a category-1 ConversationInfo plus a UserInfoData. It
 * then taps the chat's title bar to reach the info screen and keeps chat, info and the
 * conversation in fields for the tests. Server-side effects are checked by querying user 1001's
 * contact notes back through ask.
 */
package com.lab.web.activity.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lab.web.activity.MainMultiActivity;
import com.lab.web.data.PersonalData;
import com.lab.web.data.UserInfoData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shengyijie.tonglu.com.letterlistview.SectionListView;

/** Person info of the contact 1002 (remark 老张), reached from the personal chat's title bar as the contact list opens it. */
public class PersonInfoJobsTest extends CircleJobBase {
	/**
	 * Kept so clearHistory can read the conversation's stored messages directly.
	 */
	private ConversationInfo person;
	private IMMessageActivity chat;
	private IMPersonInfoActivity info;

	@Before
	public void openPersonInfo() throws Exception {
		person = new ConversationInfo();
		person.setTargetId("c1002");
		// Category 1 marks a personal chat; the target is the client id c1002, while UserId 1002
		// is the server id.
		person.setCategoryId(1);
		person.setConversationTitle("老张");
		UserInfoData contact = new UserInfoData();
		contact.UserId = "1002";
		contact.ClientUserId = "c1002";
		contact.NickName = "张三";
		contact.RemarkName = "老张";
		// Both extras use the same keys the contact list puts on the intent when it opens a chat.
		Intent i = new Intent().putExtra("conversation", person).putExtra("ContactInfoData", contact);
		chat = Robolectric.buildActivity(IMMessageActivity.class, i).setup().get();
		tap(chat, R.id.right_txt);
		info = next(chat);
	}

	@Test
	public void homepage() {
		assertEquals("老张", text(info, R.id.personal_info_remark));
		tap(info, R.id.personal_info_l_base);
		// The base row opens a web page whose url carries the server id 1002, not the client id.
		assertEquals("site/homepage?personid=1002", shadowOf(info).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void signatureFromContacts() throws Exception {
		// Index 1 opens the main screen on the circle tab, where the contacts are.
		MainMultiActivity main = Robolectric.buildActivity(MainMultiActivity.class, new Intent().putExtra("index", 1)).setup().get();
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.contact_group);
		View v = groups;
		while (!(v instanceof SectionListView)) v = (View) v.getParent();
		ListView list = ((SectionListView) v).getListView();
		// The adapter count includes section header items, so it exceeds four once the four
		// contacts and their headers are in.
		idleUntil(() -> list.getAdapter().getCount() > 4);
		// Clicks each row whose remark is "Amy"; there is one, so signature reads a single chat.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (list.getAdapter().getItem(p) instanceof PersonalData && "Amy".equals(((PersonalData) list.getAdapter().getItem(p)).ContactRemarkName))
				list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		assertEquals("Hello", signature(main));
		groups.expandGroup(0);
		// Clicks the first child of the first contact group, at the flat position it has once
		// expanded.
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// Each contact shows its own signature.
		assertEquals("周末去爬山", signature(main));
	}

	/** The signature person info shows for the chat the contact list started. */
	private static String signature(Activity main) throws Exception {
		// Takes the chat the contact list started, taps its title bar, and reads the signature on
		// the info screen that opens.
		IMMessageActivity chat = next(main);
		tap(chat, R.id.right_txt);
		return text(next(chat), R.id.personal_info_signature);
	}

	@Test
	public void remark() throws Exception {
		tap(info, R.id.personal_info_l_remark);
		PersonalRemarkActivity remark = next(info);
		EditText edit = (EditText) remark.findViewById(R.id.personal_remark_name);
		assertEquals("老张", edit.getText().toString());
		edit.setText("张哥");
		// The title bar's right text saves the remark.
		tap(remark, R.id.right_txt);
		back(info, remark);
		// Back on the info screen the new remark shows, and the server's note list for user 1001
		// holds it too.
		assertEquals("张哥", text(info, R.id.personal_info_remark));
		assertTrue(ask("FContactNote/ContactNotes", "UserId", "1001").getJSONArray("Models").toString().contains("\"张哥\""));
	}

	@Test
	public void clearHistory() {
		((EditText) chat.findViewById(R.id.im_message_edit)).setText("你好");
		// Sending a message first gives the conversation a stored message to clear.
		tap(chat, R.id.im_message_send);
		assertNotNull(person.getLastestMessages(0, 1));
		tap(info, R.id.personal_info_l_clear);
		// Nothing is cleared until the alert's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The clear completes later, so the test waits for its success toast.
		idleUntil(() -> "清空成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(person.getLastestMessages(0, 1));
		tap(info, R.id.imbtn_back);
		back(chat, info);
		// Back on the chat, the message list is empty as well.
		assertEquals(0, messages(chat));
	}

	@Test
	public void deleteFriend() throws Exception {
		tap(info, R.id.personal_info_del);
		back(chat, info);
		// Deleting ends the info screen and then the chat. The chat finishes with result code 5
		// and returns the deleted conversation.
		assertEquals(5, shadowOf(chat).getResultCode());
		assertEquals("c1002", ((ConversationInfo) shadowOf(chat).getResultIntent().getSerializableExtra("conversation")).getTargetId());
		JSONArray contacts = ask("FContactNote/ContactNotes", "UserId", "1001").getJSONArray("Models");
		// User 1001 has four contacts, so removing 1002 leaves three.
		assertEquals(3, contacts.length());
		assertFalse(contacts.toString().contains("\"1002\""));
	}
}

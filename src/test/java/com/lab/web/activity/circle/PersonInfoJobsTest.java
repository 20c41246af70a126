package com.lab.web.activity.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lab.web.data.UserInfoData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ConversationInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Person info of the contact 1002 (remark 老张), reached from the personal chat's title bar as the contact list opens it. */
public class PersonInfoJobsTest extends CircleJobBase {
	private ConversationInfo person;
	private IMMessageActivity chat;
	private IMPersonInfoActivity info;

	@Before
	public void openPersonInfo() throws Exception {
		person = new ConversationInfo();
		person.setTargetId("c1002");
		person.setCategoryId(1);
		person.setConversationTitle("老张");
		UserInfoData contact = new UserInfoData();
		contact.UserId = "1002";
		contact.ClientUserId = "c1002";
		contact.NickName = "张三";
		contact.RemarkName = "老张";
		Intent i = new Intent().putExtra("conversation", person).putExtra("ContactInfoData", contact);
		chat = Robolectric.buildActivity(IMMessageActivity.class, i).setup().get();
		tap(chat, R.id.right_txt);
		info = next(chat);
	}

	@Test
	public void homepage() {
		assertEquals("老张", text(info, R.id.personal_info_remark));
		tap(info, R.id.personal_info_l_base);
		assertEquals("site/homepage?personid=1002", shadowOf(info).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void remark() throws Exception {
		tap(info, R.id.personal_info_l_remark);
		PersonalRemarkActivity remark = next(info);
		EditText edit = (EditText) remark.findViewById(R.id.personal_remark_name);
		assertEquals("老张", edit.getText().toString());
		edit.setText("张哥");
		tap(remark, R.id.right_txt);
		back(info, remark);
		assertEquals("张哥", text(info, R.id.personal_info_remark));
		assertTrue(ask("FContactNote/ContactNotes", "UserId", "1001").getJSONArray("Models").toString().contains("\"张哥\""));
	}

	@Test
	public void clearHistory() {
		((EditText) chat.findViewById(R.id.im_message_edit)).setText("你好");
		tap(chat, R.id.im_message_send);
		assertNotNull(person.getLastestMessages(0, 1));
		tap(info, R.id.personal_info_l_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "清空成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(person.getLastestMessages(0, 1));
		tap(info, R.id.imbtn_back);
		back(chat, info);
		assertEquals(0, messages(chat));
	}

	@Test
	public void deleteFriend() throws Exception {
		tap(info, R.id.personal_info_del);
		back(chat, info);
		assertEquals(5, shadowOf(chat).getResultCode());
		assertEquals("c1002", ((ConversationInfo) shadowOf(chat).getResultIntent().getSerializableExtra("conversation")).getTargetId());
		JSONArray contacts = ask("FContactNote/ContactNotes", "UserId", "1001").getJSONArray("Models");
		assertEquals(3, contacts.length());
		assertFalse(contacts.toString().contains("\"1002\""));
	}
}

package com.lab.web.activity.circle;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lab.web.ImJobBase;
import com.lab.web.data.PersonalData;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.data.db.ChatMessage;

import org.junit.Test;

import shengyijie.tonglu.com.letterlistview.SectionListView;

public class ChatJobsTest extends ImJobBase {

	private static SectionListView find(View v) {
		// Searches depth first and returns the first SectionListView it finds, or null if there is
		// none.
		if (v instanceof SectionListView) return (SectionListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SectionListView s = find(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}

	private static void send(IMMessageActivity chat, String text) {
		((EditText) chat.findViewById(R.id.im_message_edit)).setText(text);
		chat.findViewById(R.id.im_message_send).performClick();
	}

	private static ChatMessage shown(IMMessageActivity chat, int i) {
		ListView list = chat.findViewById(R.id.im_message_list);
		// Returns null past the end of the list, so callers can poll for a message that has not
		// arrived yet.
		return i < list.getAdapter().getCount() ? (ChatMessage) list.getAdapter().getItem(i) : null;
	}

	private static String name(IMMessageActivity chat, int i) {
		ListView list = chat.findViewById(R.id.im_message_list);
		return text(list.getAdapter().getView(i, null, list), R.id.item_im_message_name);
	}

	@Test
	public void chatWithAContact() throws Exception {
		startCircle();
		ListView contacts = find(main.getWindow().getDecorView()).getListView();
		idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 2);
		int p = 0;
		while (!(contacts.getItemAtPosition(p) instanceof PersonalData) || !"c1002".equals(((PersonalData) contacts.getItemAtPosition(p)).ClientUserId)) p++;
		contacts.performItemClick(contacts.getAdapter().getView(p, null, contacts), p, p);
		IMMessageActivity chat = next(main);
		assertEquals("老张", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		send(chat, "你好");
		// Waits for the first message's send status to reach 2 before checking what the peer
		// received.
		idleUntil(() -> shown(chat, 0).getSendStatus() == 2);
		// 张三 was offline: the text reaches him at his login
		Peer zhang = peer("im-token-1002");
		JsonObject got = zhang.read(4);
		assertEquals("你好", got.get("pcContent").getAsString());
		assertEquals("c1001", got.get("pcFromUserName").getAsString());

		// 张三 answers while the chat and the message list are open
		ListView list = openMessages();
		idleUntil(() -> titles(list).equals("张三"));
		// In this file a target user id goes with category 1, and the group id G1 goes with
		// category 2.
		zhang.text("c1001", 1, "收到");
		idleUntil(() -> shown(chat, 1) != null);
		assertEquals("收到", shown(chat, 1).getContent());
		assertFalse(shown(chat, 1).getIsFromMySelf());
		assertEquals("老张", name(chat, 1));
		idleUntil(() -> text(row(list, 0), R.id.item_message_content).equals("收到"));
		// With the chat open, the list row shows the newest text and hides its unread counter.
		idleUntil(() -> row(list, 0).findViewById(R.id.item_message_num).getVisibility() == View.GONE);
	}

	@Test
	public void groupTextReachesEveryOtherMember() throws Exception {
		startCircle();
		Peer zhang = peer("im-token-1002"), li = peer("im-token-1003"), zhao = peer("im-token-1004");
		zhang.text("G1", 2, "周六见");
		assertEquals("周六见", li.read(4).get("pcContent").getAsString());
		ListView list = openMessages();
		idleUntil(() -> titles(list).equals("读书会"));
		list.performItemClick(row(list, 0), 1, 1);
		IMMessageActivity chat = next(main);
		assertEquals("读书会", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("周六见", shown(chat, 0).getContent());
		idleUntil(() -> name(chat, 0).equals("张三"));

		send(chat, "好的");
		// Both other members of G1 receive the app user's group text, and the text names G1 as its
		// target.
		for (Peer member : new Peer[] {zhang, li}) {
			JsonObject got = member.read(4);
			assertEquals("好的", got.get("pcContent").getAsString());
			assertEquals("G1", got.get("pcToUserName").getAsString());
		}
		idleUntil(() -> shown(chat, 1).getSendStatus() == 2);
		// 赵敏 is not in 读书会: nothing reaches her
		zhang.text("c1004", 1, "在吗");
		// Her first read is the direct text, which shows that no group message was queued for her
		// before it.
		assertEquals("在吗", zhao.read(4).get("pcContent").getAsString());
	}
}

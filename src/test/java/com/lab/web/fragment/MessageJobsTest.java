/*
 * Robolectric tests of the messages tab on the main screen. Each test opens the tab with inherited
 * helpers and makes IM sessions send traffic through `peer`. It then waits with `idleUntil` until
 * the UI reflects that traffic, and asserts on header views, conversation rows, the vibrator, the
 * connection banner and relogin dialogs. Conversation state is checked both in the `ListView` and
 * in `IMManager`'s conversation list, so the screen and the store must agree. The fields `main`,
 * `app`, `store` and `im` come from `ImJobBase`; `im` is reassigned when a test restarts the IM
 * server.
 */
package com.lab.web.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lab.web.ImJobBase;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.data.ChatMessageData;
import com.lab.web.im.db.UserInfoDBManager;
import com.lab.web.im.db.domain.UserInfo;
import com.lab.web.view.MyWebView;
import com.lab.web.view.OneButtonDialog;
import com.tonglu.lab.yitaitai.R;
import com.velleRia.IMManager;
import com.welrato.UCSManager;
import com.welrato.data.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stub.ImStubServer;

public class MessageJobsTest extends ImJobBase {

	/**
	 * Reads the current text of a view in the main activity; the id must belong to a `TextView`,
	 * or the cast fails.
	 */
	private String shown(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The n-th relogin dialog shown. */
	private static Dialog relogin(int n) {
		// Only `OneButtonDialog` instances are counted, so other dialogs shown in between never
		// shift which relogin dialog counts as the n-th.
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OneButtonDialog).count() >= n);
		// Skipping n - 1 picks dialogs in shown order; with n = 2 the first relogin dialog, which
		// stays in the shown list, is skipped.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OneButtonDialog).skip(n - 1).findFirst().get();
	}

	/** 张三 writes to 1001, then 李四 to the group 读书会; the tab then lists them newest first. */
	private ListView twoConversations() throws Exception {
		startCircle();
		peer("im-token-1002").text("c1001", 1, "在吗");
		// The short pause keeps the two messages from sharing a millisecond, so the newest-first
		// order awaited below is deterministic.
		Thread.sleep(5);
		peer("im-token-1003").text("G1", 2, "周六见");
		// Both conversations must be stored before the tab opens, so the list is first built with
		// both rows.
		idleUntil(() -> IMManager.getInstance(app).getConversationList().size() == 2);
		ListView list = openMessages();
		// The group message was sent last, so it comes first.
		idleUntil(() -> titles(list).equals("读书会,张三"));
		return list;
	}

	@Test
	public void headerShowsNoticesAndThanksAndOpensTheirPages() throws Exception {
		startCircle();
		openMessages();
		// The header fills asynchronously; once this text appears, the other header views read
		// below are already set.
		idleUntil(() -> shown(R.id.message_head_notice_content).equals("李四关注了你"));
		assertEquals("2", shown(R.id.message_head_notice_num));
		assertEquals("2016-08-03 20:15", shown(R.id.message_head_notice_date));
		assertEquals("赵敏感谢了你的回答", shown(R.id.message_head_love_content));
		assertEquals("1", shown(R.id.message_head_love_num));

		main.findViewById(R.id.message_head_love_layout).performClick();
		// `getNextStartedActivity` consumes this intent, so the notice click below is the next one
		// `next(main)` sees.
		assertEquals("site/priseagree?type=2000", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		main.findViewById(R.id.message_head_notice_layout).performClick();
		BaseActivity page = next(main);
		assertEquals("site/priseagree?type=1000", page.getIntent().getStringExtra("url"));
		assertEquals("通知", page.getIntent().getStringExtra("title"));
		String loaded = shadowOf(((MyWebView) page.findViewById(R.id.base_main_webview)).getRefreshableView()).getLastLoadedUrl();
		// The loaded URL only has to end with the relative path, so a base prefix is allowed; the
		// actual URL is the failure message.
		assertTrue(loaded, loaded.endsWith("site/priseagree?type=1000"));

		// back from the page, the notices read (request 2 through HomeSecFragment): the header loads again, no notice count
		((TextView) main.findViewById(R.id.message_head_notice_content)).setText("");
		store.markNoticesRead("1001");
		page.setResult(Activity.RESULT_OK);
		page.finish();
		back(main, page);
		idleUntil(() -> shown(R.id.message_head_notice_content).equals("李四关注了你"));
		// With the notices read the count view is gone, while the thanks count, untouched, stays
		// visible.
		assertEquals(View.GONE, main.findViewById(R.id.message_head_notice_num).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.message_head_love_num).getVisibility());
	}

	@Test
	public void listShowsLookedUpTitlesAndFollowsArrivingMessages() throws Exception {
		ListView list = twoConversations();
		// Item positions run one ahead of the row indexes `row()` uses: the group, shown in row 0,
		// is item 1.
		ChatMessageData group = (ChatMessageData) list.getItemAtPosition(1), zhang = (ChatMessageData) list.getItemAtPosition(2);
		assertTrue(group.Photo, group.Photo.endsWith("g1.png"));
		assertTrue(zhang.Photo, zhang.Photo.endsWith("u1002.png"));
		assertEquals("1002", zhang.UserId);
		assertEquals("周六见", text(row(list, 0), R.id.item_message_content));
		// One unread message gives a count of 1.
		assertEquals("1", text(row(list, 0), R.id.item_message_num));

		// 张三 writes again: his row moves up with 2 unread and the new text, and the phone vibrates
		peer("im-token-1002").text("c1001", 1, "明天有空吗");
		idleUntil(() -> titles(list).equals("张三,读书会"));
		assertEquals("明天有空吗", text(row(list, 0), R.id.item_message_content));
		assertEquals("2", text(row(list, 0), R.id.item_message_num));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration happens while the tab is showing; the next test checks that none happens
		// after the screen is destroyed.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());

		// a new conversation comes in at the top with its looked-up title
		peer("im-token-1006").text("c1001", 1, "Hi");
		// The new sender's title comes from a lookup, since the message itself carries only text.
		idleUntil(() -> titles(list).equals("Amy,张三,读书会"));
	}

	@Test
	public void leftScreenNoLongerFollowsMessages() throws Exception {
		startCircle();
		openMessages();
		// Destroying the main screen must unregister its message handling.
		mainController.pause().stop().destroy();
		peer("im-token-1002").text("c1001", 1, "在吗");
		// The message still reaches `IMManager`, so the missing vibration below is due to the
		// destroyed screen and not to lost traffic.
		idleUntil(() -> IMManager.getInstance(app).getConversationList().size() == 1);
		// Time for any late delivery, then one idle to run whatever it posted to the main looper,
		// before checking that nothing vibrated.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void pinUnpinAndDelete() throws Exception {
		ListView list = twoConversations();
		// Pinning the second row moves it to the top and switches its button label to unpin.
		row(list, 1).findViewById(R.id.item_message_top).performClick();
		assertEquals("张三,读书会", titles(list));
		assertEquals("取消置顶", text(row(list, 0), R.id.item_message_top));

		// a newer group message leaves the pinned conversation on top
		peer("im-token-1003").text("G1", 2, "别迟到");
		// The new text may land in either of the first two rows, so both are searched before the
		// order is checked.
		idleUntil(() -> (text(row(list, 0), R.id.item_message_content) + text(row(list, 1), R.id.item_message_content)).contains("别迟到"));
		assertEquals("张三,读书会", titles(list));

		row(list, 0).findViewById(R.id.item_message_top).performClick();
		// Unpinned, the rows fall back to newest first, and the group has the latest message.
		assertEquals("读书会,张三", titles(list));
		assertEquals("置顶", text(row(list, 0), R.id.item_message_top));

		row(list, 0).findViewById(R.id.item_message_del).performClick();
		assertEquals("张三", titles(list));
		assertEquals(1, IMManager.getInstance(app).getConversationList().size());
		// Deleting a row removes the conversation from `IMManager` as well, leaving only the one
		// targeting c1002.
		assertEquals("c1002", IMManager.getInstance(app).getConversationList().get(0).getTargetId());
	}

	@Test
	public void bannerFollowsTheConnection() throws Exception {
		// the user recorded at the web login of an earlier run
		UserInfoDBManager.getInstance().insert(new UserInfo("13800000001", "王丽", 1, 1), "im-token-1001");
		startCircle();
		openMessages();
		View banner = main.findViewById(R.id.ll_network);
		assertEquals(View.GONE, banner.getVisibility());

		// the server goes away: unavailable, and a tap reconnects once it is back
		int port = Integer.parseInt(UserData.getCSAddress().split(":")[1]);
		im.stop();
		idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals("服务不可用，请点击连接", shown(R.id.sdk_status_text));
		// The new server shares the same `store`, so the users and data set up earlier are still
		// there.
		im = new ImStubServer(store);
		im.start(port);
		banner.performClick();
		// One idle is enough to show the connecting state; the connection itself is awaited
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在连接，请稍后…", shown(R.id.sdk_status_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.sdk_connecting).getVisibility());
		idleUntil(() -> banner.getVisibility() == View.GONE && UCSManager.isConnect());

		// the network drops, then comes back: connecting until the link is up again
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored after the simulated drop.
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The broadcast carries `EXTRA_NO_CONNECTIVITY` with no active network, which the banner
		// shows as the network being unavailable.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idleUntil(() -> shown(R.id.sdk_status_text).equals("网络连接不可用，请连接"));
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(up);
		// A plain connectivity broadcast with a network present moves the banner to connecting
		// until the link is back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleUntil(() -> shown(R.id.sdk_status_text).equals("正在连接，请稍后…"));
		idleUntil(() -> banner.getVisibility() == View.GONE && UCSManager.isConnect());
	}

	@Test
	public void reloginDialogWhenLoggedInElsewhereOrTokenExpired() throws Exception {
		startCircle();
		openMessages();
		// A second session with the token im-token-1001 brings up the "logged in elsewhere"
		// dialog.
		peer("im-token-1001");
		Dialog dialog = relogin(1);
		assertEquals("账号在别处登录,请重新登录", ((TextView) dialog.findViewById(R.id.one_button_title)).getText().toString());
		assertEquals("重新登录", ((TextView) dialog.findViewById(R.id.one_button_confirm)).getText().toString());
		dialog.findViewById(R.id.one_button_confirm).performClick();
		BaseActivity login = next(main);
		assertEquals("login/index", login.getIntent().getStringExtra("url"));

		// the login page hands over a token the IM server no longer takes
		Map<String, Object> p = new HashMap<>();
		p.put("UserId", "1001");
		p.put("LoginToken", "im-token-old");
		p.put("ClientUserId", "c1001");
		pageEvent(((MyWebView) login.findViewById(R.id.base_main_webview)).getRefreshableView(), "DidNativeLogin-login/index", p);
		// The first relogin dialog is still in the shown list, so the expired-token dialog is the
		// second one.
		Dialog expired = relogin(2);
		assertEquals("token超时,请重新登录", ((TextView) expired.findViewById(R.id.one_button_title)).getText().toString());
		expired.findViewById(R.id.one_button_confirm).performClick();
		assertEquals("login/index", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void leavingTheGroupOrDeletingTheFriendDropsTheConversation() throws Exception {
		ListView list = twoConversations();
		// Row 0 is item 1, the group conversation, given the header offset seen above.
		list.performItemClick(row(list, 0), 1, 1);
		IMMessageActivity chat = next(main);
		chat.findViewById(R.id.right_txt).performClick();
		Activity info = next(chat);
		info.findViewById(R.id.group_info_exit).performClick();
		// Leaving the group needs a confirmation dialog; deleting the friend below does not.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_sure).performClick();
		back(chat, info);
		back(main, chat);
		assertEquals("张三", titles(list));

		list.performItemClick(row(list, 0), 1, 1);
		chat = next(main);
		chat.findViewById(R.id.right_txt).performClick();
		info = next(chat);
		info.findViewById(R.id.personal_info_del).performClick();
		back(chat, info);
		back(main, chat);
		// With no rows left, `titles` gives the empty string.
		assertEquals("", titles(list));
		assertTrue(IMManager.getInstance(app).getConversationList().isEmpty());
	}
}

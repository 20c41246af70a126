package com.lab.web.activity.circle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.natives.ScanActivity;
import com.lab.web.data.HotUserData;
import com.lab.web.data.PhoneBookData;
import com.tonglu.lab.yitaitai.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import shengyijie.tonglu.com.letterlistview.SectionListView;

/** Add friend (通讯录 → 添加好友) for user 1001, against the API stand-in. */
public class AddFriendJobsTest extends StandInTest {
	private AddFriendActivity add;
	private ListView list;

	/** The device's contacts, as the phone book reads them. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Any URI whose path is /contacts gets the list of two contacts. Every other query is
		 * treated as a phone-number lookup.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
				c.addRow(new Object[] {1, "王芳"});
				c.addRow(new Object[] {2, "Bob"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"data1"});
			// Only the exact selection "contact_id=1" gets a number, so the second contact has no
			// phone row.
			if (sel.equals("contact_id=1")) c.addRow(new Object[] {"139 0000 1111"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void openAddFriend() {
		// The invite links checked below end with this id as userid.
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		add = start(AddFriendActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddFriendActivity.class));
		list = (ListView) add.findViewById(R.id.common_list);
		// The setup waits until rows beyond position 0 have loaded. Positions 1 to 5 then hold the
		// five hot users.
		idleUntil(() -> list.getCount() > 1);
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static String names(ListView l) {
		String s = "";
		// Rows that are neither hot users nor phone-book entries, such as headers, are skipped.
		// The names are joined with single spaces, and the trailing space is trimmed.
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof HotUserData) s += ((HotUserData) l.getItemAtPosition(i)).NickName + " ";
			else if (l.getItemAtPosition(i) instanceof PhoneBookData) s += ((PhoneBookData) l.getItemAtPosition(i)).name + " ";
		return s.trim();
	}

	private String label(int pos) {
		// Builds a fresh row with no view to recycle, so the label reflects the adapter's current
		// data for that position.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.item_hot_user_attention_txt)).getText().toString();
	}

	private Intent next() {
		// Each call consumes the oldest started intent, so successive calls return successive
		// screens.
		return shadowOf(add).getNextStartedActivity();
	}

	@Test
	public void hotUsers() {
		assertEquals("陈晨 赵敏 Amy 张三 李四", names(list));
		assertEquals("关注", label(1));
		assertEquals("已关注", label(2));
		// 李四 has no signature: a row recycled from 陈晨 shows none
		View row = list.getAdapter().getView(5, list.getAdapter().getView(1, null, list), list);
		assertEquals("", ((TextView) row.findViewById(R.id.item_hot_user_signuture)).getText().toString());
	}

	@Test
	public void allHotUsersAndHomepage() {
		add.findViewById(R.id.add_frident_hot_all_user).performClick();
		Intent intent = next();
		assertEquals(HotUserActivity.class.getName(), intent.getComponent().getClassName());
		HotUserActivity all = start(HotUserActivity.class, intent);
		ListView allList = (ListView) all.findViewById(R.id.common_list);
		assertEquals("陈晨 赵敏 Amy 张三 李四", names(allList));
		allList.performItemClick(allList.getAdapter().getView(2, null, allList), 2, 2);
		// Homepages open for a result as a BaseActivity, with a relative url extra.
		Intent home = shadowOf(all).getNextStartedActivityForResult().intent;
		assertEquals(BaseActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("site/homepage?personid=1006", home.getStringExtra("url"));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals("site/homepage?personid=1005", shadowOf(add).getNextStartedActivityForResult().intent.getStringExtra("url"));
	}

	@Test
	public void followAndUnfollow() {
		// Each follow button flips its label at once, before the server has answered.
		list.getAdapter().getView(1, null, list).findViewById(R.id.item_hot_user_attention).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.item_hot_user_attention).performClick();
		assertEquals("已关注", label(1));
		assertEquals("关注", label(2));
		// a new visit shows what the server keeps
		idleUntil(() -> {
			// Every poll rebuilds the screen and reloads it from the server, replacing the add and
			// list fields. The loop ends once the reloaded labels match the earlier taps.
			openAddFriend();
			return "已关注".equals(label(1)) && "关注".equals(label(2));
		});
	}

	@Test
	public void phoneBookInvite() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts";
		// Registering under com.android.contacts routes the phone book's contact queries to the
		// Contacts class above.
		Robolectric.buildContentProvider(Contacts.class).create(info);
		add.findViewById(R.id.add_frident_l_tel).performClick();
		PhoneBookActivity book = start(PhoneBookActivity.class, next());
		ListView rows = find(book);
		idleUntil(() -> names(rows).equals("Bob 王芳"));
		assertEquals("", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.item_phone_book_phone)).getText().toString());
		((EditText) book.findViewById(R.id.phone_book_edit)).setText("1390");
		assertEquals("王芳", names(rows));

		rows.getAdapter().getView(2, null, rows).findViewById(R.id.item_phone_book_l_invite).performClick();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900001111", sms.getDestinationAddress());
		assertTrue(sms.getText().endsWith(" http://app.example/login/recommend?userid=1001"));
		// Sending the sent-intent with RESULT_OK acts as the radio's delivery report. Idling the
		// looper then runs the receiver that shows the toast.
		sms.getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("邀请成功！", ShadowToast.getTextOfLatestToast());
		// a second invite: one toast again
		ShadowToast.reset();
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.item_phone_book_l_invite).performClick();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one toast after the second invite means the first invite's receiver does not
		// fire again.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static ListView find(PhoneBookActivity book) {
		// The letter-indexed section view wraps a plain ListView, which holds the rows.
		return ((SectionListView) book.findViewById(R.id.phone_book_section_list)).getListView();
	}

	@Test
	public void inviteByQqAndWeChat() {
		add.findViewById(R.id.add_frident_l_qq).performClick();
		Intent qq = next();
		// The share intent is bound to the QQ package and carries the invite link as its extra
		// text.
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://invite.example/login/recommend?userid=1001"));
		add.findViewById(R.id.add_frident_l_wx).performClick();
		assertEquals("com.tencent.mm", next().getPackage());
	}

	@Test
	public void scan() {
		add.findViewById(R.id.add_frident_l_scan).performClick();
		assertEquals(ScanActivity.class.getName(), next().getComponent().getClassName());
	}
}

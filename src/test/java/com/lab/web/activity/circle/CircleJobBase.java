package com.lab.web.activity.circle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.common.net.NetManager;
import com.lab.web.data.PersonalData;
import com.tonglu.lab.yitaitai.R;
import com.welrato.data.UserData;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Signed in as 1001 (王丽); opens the screens the app starts and hands their results back. */
public abstract class CircleJobBase extends StandInTest {

	@Before
	public void signIn() {
		signIn("1001");
	}

	protected static void signIn(String userId) {
		MyApplication.getInstance().getSpUtil().setUserId(userId);
		// The client id is "c" plus the user id, e.g. 1001 → c1001, the name that IM messages
		// carry.
		UserData.saveClientId("c" + userId);
	}

	/** Builds the screen the app started (oldest not yet taken) with the intent the app built. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// Some screens start the next one only after a server answer, so this waits for it.
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		// This takes the intent off the queue, so the following call sees the next started screen.
		Intent i = shadowOf(from).getNextStartedActivity();
		// The cast is unchecked, so the caller's T must match the class named in the intent.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Waits until the child finishes, then gives its result to the parent that started it. */
	protected static void back(Activity parent, Activity child) {
		idleUntil(child::isFinishing);
		// The parent's onActivityResult gets the child's own intent, result code and result data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The number of messages the chat lists. */
	protected static int messages(IMMessageActivity chat) {
		return ((ListView) chat.findViewById(R.id.im_message_list)).getCount();
	}

	/** Taps the contact's row in a contact chooser's letter list once the contacts have arrived. */
	protected static void tapContact(Activity a, String userId) {
		ListView list = ((shengyijie.tonglu.com.letterlistview.SectionListView) a.findViewById(R.id.add_group_member_section_listview)).getListView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // cached contacts are shown 100 ms later
		// This waits until the adapter exists and holds more than one row.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			Object o = list.getAdapter().getItem(p);
			// Rows match on ContactUserId, e.g. "1004", not the client id "c1004".
			if (o instanceof PersonalData && userId.equals(((PersonalData) o).ContactUserId)) {
				list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
				return;
			}
		}
		fail("no row for " + userId);
	}

	/** In a contact chooser, the check box of the first contact group (家人) or, for child >= 0, of one of its contacts. */
	protected static CheckBox groupCheck(Activity a, int child) {
		ExpandableListView groups = (ExpandableListView) a.findViewById(R.id.contact_group);
		ExpandableListAdapter ad = groups.getExpandableListAdapter();
		// A null recycled view builds a fresh row. Group 0 is the first contact group.
		View row = child < 0 ? ad.getGroupView(0, false, null, groups) : ad.getChildView(0, child, false, null, groups);
		return (CheckBox) row.findViewById(child < 0 ? R.id.item_contact_group_check : R.id.item_add_choose_member_check);
	}

	/** Asks the API stand-in, as the app does, to see what the server keeps. */
	protected static JSONObject ask(String path, Object... kv) throws Exception {
		Map<String, Object> p = new HashMap<>();
		// kv alternates key and value. An odd count throws, and a repeated key keeps its last
		// value.
		for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
		// One-element arrays let the callback write results that the test reads afterwards.
		String[] res = new String[1];
		boolean[] done = new boolean[1];
		NetManager.Instance().JSONRequestData(RuntimeEnvironment.getApplication(), path, p, r -> { res[0] = r; done[0] = true; });
		// The callback arrives through the main looper.
		idleUntil(() -> done[0]);
		return new JSONObject(res[0]);
	}
}

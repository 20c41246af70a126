/*
 * Feeds decoded texts straight to ScanActivity.onDecoded and checks where each one lands. A
 * homepage link opens a web page with only its path and query. A group code opens the chat for a
 * group the user is in and the join screen for one they are not in. An unknown group and a null
 * text each give a toast. Any other text goes to the result screen. getNextStartedActivity takes
 * the intent off the queue, so each step sees only what it started itself.
 */
package com.lab.web.activity.natives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.circle.IMMessageActivity;
import com.lab.web.activity.circle.JoinGroupActivity;
import com.lab.web.data.GroupInfoData;
import com.velleRia.data.db.ConversationInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** ScanActivity with the texts the stand-in camera hands in. */
public class ScanJobsTest extends StandInTest {
	@Test
	public void scannedCodesOpenTheirScreens() {
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan.onDecoded("http://web.example/site/homepage?personid=1002");
		// The host is dropped; only the path and query go into "url".
		assertEquals("site/homepage?personid=1002", shadowOf(scan).getNextStartedActivity().getStringExtra("url"));

		scan.onDecoded("http://web.example/im/group?type=1000&chatUserid=G1");
		// The group lookup completes later. peekNextStartedActivity waits without taking the
		// intent off the queue.
		idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
		Intent chat = shadowOf(scan).getNextStartedActivity();
		assertEquals(IMMessageActivity.class.getName(), chat.getComponent().getClassName());
		ConversationInfo conversation = (ConversationInfo) chat.getSerializableExtra("conversation");
		assertEquals("G1", conversation.getTargetId());
		assertEquals("读书会", conversation.getConversationTitle());
		// The order of the query parameters does not matter.
		scan.onDecoded("http://web.example/im/group?chatUserid=G1&type=1000");
		idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
		assertEquals("G1", ((ConversationInfo) shadowOf(scan).getNextStartedActivity().getSerializableExtra("conversation")).getTargetId());
		// Without type=1000 the text is not handled as a group code. The next activity checked
		// below is the join screen, so nothing was started for this one.
		scan.onDecoded("http://web.example/im/group?chatUserid=G1");

		scan.onDecoded("http://web.example/im/group?type=1000&chatUserid=G2");
		idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
		Intent join = shadowOf(scan).getNextStartedActivity();
		assertEquals(JoinGroupActivity.class.getName(), join.getComponent().getClassName());
		assertEquals("妈妈群", ((GroupInfoData) join.getParcelableExtra("groupData")).GroupName);

		// G9 matches no group, which gives the expired-code toast.
		scan.onDecoded("http://web.example/im/group?type=1000&chatUserid=G9");
		idleUntil(() -> "群二维码已失效！".equals(ShadowToast.getTextOfLatestToast()));
		// A null text gets its toast at once, with no wait.
		scan.onDecoded(null);
		assertEquals("扫码的二维码不正确！", ShadowToast.getTextOfLatestToast());

		// Text that is no link goes to CaptureResultActivity unchanged, under "result".
		scan.onDecoded("WIFI:S:home;P:1234;");
		Intent text = shadowOf(scan).getNextStartedActivity();
		assertEquals(CaptureResultActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("WIFI:S:home;P:1234;", text.getStringExtra("result"));
		// When the result screen returns OK, the scan screen finishes and passes on its "back"
		// value.
		shadowOf(scan).receiveResult(text, Activity.RESULT_OK, new Intent().putExtra("back", 1));
		assertTrue(scan.isFinishing());
		assertEquals(1, shadowOf(scan).getResultIntent().getIntExtra("back", 0));
	}
}

package com.lab.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.view.NavView;
import com.tonglu.lab.yitaitai.R;
import com.welrato.UCSManager;
import com.welrato.data.UserData;
import com.welrato.service.VelleRiaCoreService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

/** The IM core service is up; 1001 (王丽, c1001) comes back to the main screen with a stored IM token. */
public abstract class ImJobBase extends StandInTest {
	protected Context app;
	protected MainMultiActivity main;
	protected ActivityController<MainMultiActivity> mainController;
	private final List<Peer> peers = new ArrayList<>();

	@Before
	public void startImService() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(VelleRiaCoreService.class).create();
	}

	@After
	public void closePeers() throws IOException {
		for (Peer p : peers) p.socket.close();
	}

	/** The main screen on 太太圈 (index 1), as a user who logged in before starts it, until the IM login is done. */
	protected MainMultiActivity startCircle() {
		// Stored before the screen is built, so the screen starts as a returning user who already
		// has a token.
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		YunZhiXunIM.writeImToken(app, "im-token-1001");
		YunZhiXunIM.writeClientUserId(app, "c1001");
		mainController = Robolectric.buildActivity(MainMultiActivity.class, new Intent().putExtra("index", 1)).setup();
		main = mainController.get();
		// Returns only once the IM connection is up.
		idleUntil(UCSManager::isConnect);
		return main;
	}

	/** Builds the screen the app started last with the intent the app built. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// peek leaves the intent queued; getNextStartedActivity then takes it.
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Waits until the child finishes, then hands its result to the parent that started it. */
	protected static void back(Activity parent, Activity child) {
		idleUntil(child::isFinishing);
		// Delivers the child's result code and data to the parent, then runs the work that
		// delivery posts.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the title's 消息 tab; returns the message list. */
	protected ListView openMessages() {
		// The title's first child holds a NavView at index 1, and that NavView's child 1 is the
		// messages tab.
		ViewGroup title = (ViewGroup) ((ViewGroup) main.findViewById(R.id.base_title_container)).getChildAt(0);
		((NavView) title.getChildAt(1)).getChildAt(1).performClick();
		idleUntil(() -> main.findViewById(R.id.message_head_notice_layout) != null);
		View v = main.findViewById(R.id.message_head_notice_layout);
		while (!(v instanceof ListView)) v = (View) v.getParent();
		return (ListView) v;
	}

	/** The row the list shows for conversation i (0 = first under the header). */
	protected static View row(ListView list, int i) {
		// Adapter position 0 is the notice header, so conversation i is at position i + 1.
		return list.getAdapter().getView(i + 1, null, list);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Row titles in list order. */
	protected static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		// Counting to count - 1 leaves out the header row.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) s.append(s.length() > 0 ? "," : "").append(text(row(list, i), R.id.item_message_name));
		return s.toString();
	}

	/** Another IM user, played with a raw socket in the IM frame format. */
	protected Peer peer(String token) throws IOException {
		Peer p = new Peer(token);
		peers.add(p);
		return p;
	}

	public static class Peer {
		final Socket socket;
		private final DataOutputStream out;
		private final DataInputStream in;
		private final List<Object[]> kept = new ArrayList<>();
		private int seq;

		Peer(String token) throws IOException {
			String[] a = UserData.getCSAddress().split(":");
			socket = new Socket(a[0], Integer.parseInt(a[1]));
			// A 10 s read timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout(10000);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			JsonObject login = new JsonObject();
			login.addProperty("pcToken", token);
			send(1, login);
			// A positive iUin in the reply to cmd 1 marks the login as accepted.
			assertTrue("peer login", read(1).get("iUin").getAsInt() > 0);
		}

		private void send(int cmd, JsonObject body) throws IOException {
			byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
			// Uses the frame layout of IGGBaseRequest.packet: the length of what follows, then cmd
			// and seq, then uin and ret both written as 0.
			out.writeInt(16 + b.length);
			out.writeInt(cmd);
			out.writeInt(++seq);
			out.writeInt(0);
			out.writeInt(0);
			out.write(b);
			out.flush();
		}

		/** Sends a text (category 1 personal, 2 group) and waits for the server's ack. */
		public void text(String to, int category, String content) throws IOException {
			JsonObject m = new JsonObject();
			// seq is read before send increments it. After the login frame (seq 1), the first id
			// is p1 and goes out with seq 2.
			m.addProperty("pcClientMsgId", "p" + seq);
			m.addProperty("pcToUserName", to);
			m.addProperty("iCategoryId", category);
			m.addProperty("iMsgType", 1);
			m.addProperty("pcContent", content);
			send(3, m);
			read(3);
		}

		/** The body of the next frame with this cmd (4 = a message pushed to this user). */
		public JsonObject read(int cmd) throws IOException {
			// Frames of other cmds that were set aside earlier are served first, oldest first.
			for (Iterator<Object[]> it = kept.iterator(); it.hasNext(); ) {
				Object[] f = it.next();
				if ((int) f[0] == cmd) {
					it.remove();
					return (JsonObject) f[1];
				}
			}
			while (true) {
				// The length field counts the rest of the frame. That rest starts with cmd, and
				// the JSON body follows the 16 header bytes.
				byte[] f = new byte[in.readInt()];
				in.readFully(f);
				ByteBuffer b = ByteBuffer.wrap(f);
				int c = b.getInt();
				JsonObject body = JsonParser.parseString(new String(f, 16, f.length - 16, StandardCharsets.UTF_8)).getAsJsonObject();
				if (c == cmd) return body;
				// Kept for a later read, so pushes that arrive before an ack are not lost.
				kept.add(new Object[] {c, body});
			}
		}
	}
}

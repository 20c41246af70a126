// Stand-in for the app's IM server (tests and the start only), on 127.0.0.1. It speaks the IM SDK's frames:
// int32 length of the rest | int32 cmd | int32 seq | int32 uin | int32 ret | UTF-8 JSON body.
// cmd 1 token login, 2 login by session key, 3 send a message (acked; pushed to the recipients as cmd 4, or
// queued until their next login), 5 kick of the older connection of a user who logs in again, 600100 ping.
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImStubServer {
	private final StubStore store;
	private ServerSocket server;
	private final List<Conn> conns = new ArrayList<>();
	private final Map<String, Conn> online = new HashMap<>();
	private final Map<String, List<JsonObject>> offline = new HashMap<>();
	private final Map<String, Integer> uins = new HashMap<>();
	private final Map<String, String> sessionKeys = new HashMap<>();
	private int msgId;

	public ImStubServer(StubStore store) {
		this.store = store;
	}

	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					synchronized (this) {
						conns.add(c);
					}
					c.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "im-stub-accept");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException ignored) {
		}
		synchronized (this) {
			for (Conn c : conns) c.close();
			conns.clear();
			online.clear();
		}
	}

	class Conn extends Thread {
		final Socket socket;
		final DataOutputStream out;
		String user;

		Conn(Socket socket) throws IOException {
			super("im-stub-conn");
			setDaemon(true);
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					byte[] f = new byte[in.readInt()];
					in.readFully(f);
					ByteBuffer b = ByteBuffer.wrap(f);
					int cmd = b.getInt(), seq = b.getInt(), uin = b.getInt();
					String body = new String(f, 16, f.length - 16, StandardCharsets.UTF_8);
					handle(this, cmd, seq, uin, JsonParser.parseString(body).getAsJsonObject());
				}
			} catch (IOException | RuntimeException e) {
				// connection closed
			} finally {
				gone(this);
			}
		}

		synchronized void send(int cmd, int seq, int ret, JsonObject body) {
			byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
			Integer uin = user == null ? null : uins.get(user);
			try {
				out.writeInt(16 + b.length);
				out.writeInt(cmd);
				out.writeInt(seq);
				out.writeInt(uin == null ? 0 : uin);
				out.writeInt(ret);
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private synchronized void gone(Conn c) {
		conns.remove(c);
		if (c.user != null) online.remove(c.user, c);
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static int num(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}

	private synchronized void handle(Conn c, int cmd, int seq, int uin, JsonObject body) {
		switch (cmd) {
		case 1:
			login(c, cmd, seq, store.imUserForToken(str(body, "pcToken")));
			break;
		case 2:
			String user = null;
			for (Map.Entry<String, Integer> e : uins.entrySet()) if (e.getValue() == uin) user = e.getKey();
			boolean valid = user != null && sessionKeys.get(user) != null && sessionKeys.get(user).equals(str(body, "pcSessionKey"));
			login(c, cmd, seq, valid ? user : null);
			break;
		case 3:
			sendMessage(c, seq, body);
			break;
		case 600100:
			c.send(600100, seq, 0, new JsonObject());
			break;
		default:
			break;
		}
	}

	private void login(Conn c, int cmd, int seq, String user) {
		if (user == null) {
			c.send(cmd, seq, 1, new JsonObject());
			return;
		}
		if (!uins.containsKey(user)) uins.put(user, uins.size() + 1);
		if (cmd == 1) sessionKeys.put(user, UUID.randomUUID().toString());
		if (c.user != null && !c.user.equals(user)) online.remove(c.user, c);
		c.user = user;
		Conn old = online.put(user, c);
		if (old != null && old != c) {
			old.send(5, 0, 0, new JsonObject());
			old.user = null;
			old.close();
		}
		JsonObject r = new JsonObject();
		r.addProperty("iUin", uins.get(user));
		r.addProperty("pcSessionKey", sessionKeys.get(user));
		r.addProperty("pcUserName", user);
		c.send(cmd, seq, 0, r);
		List<JsonObject> queued = offline.remove(user);
		if (queued != null) for (JsonObject m : queued) c.send(4, 0, 0, m);
	}

	private void sendMessage(Conn c, int seq, JsonObject body) {
		String target = str(body, "pcToUserName");
		int category = num(body, "iCategoryId");
		List<String> to = null;
		if (c.user != null && target != null) {
			if (category == 1) {
				to = new ArrayList<>();
				to.add(target);
			} else if (category == 2) {
				List<String> members = store.chatGroupMembers(target);
				if (members != null && members.contains(c.user)) {
					to = new ArrayList<>(members);
					to.remove(c.user);
				}
			}
		}
		JsonObject ack = new JsonObject();
		ack.addProperty("pcClientMsgId", str(body, "pcClientMsgId"));
		if (to == null) {
			c.send(3, seq, 1, ack);
			return;
		}
		long now = System.currentTimeMillis();
		int id = ++msgId;
		ack.addProperty("iMsgId", id);
		ack.addProperty("lCreateTime", now);
		c.send(3, seq, 0, ack);
		JsonObject push = new JsonObject();
		push.addProperty("pcMsgId", String.valueOf(id));
		push.addProperty("pcFromUserName", c.user);
		push.addProperty("pcToUserName", target);
		push.addProperty("iCategoryId", category);
		push.addProperty("iMsgType", num(body, "iMsgType"));
		push.addProperty("pcContent", str(body, "pcContent"));
		push.addProperty("lCreateTime", now);
		for (String u : to) {
			Conn r = online.get(u);
			if (r != null) r.send(4, 0, 0, push);
			else offline.computeIfAbsent(u, k -> new ArrayList<>()).add(push);
		}
	}
}

// In-memory store behind the stand-in API and IM servers (tests and the start only), seeded from /stub/data.json.
package stub;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubStore {

	static class User {
		String UserId, ClientUserId, ImToken, NickName, Phone, Photo, Signature, Sex, Birthday, Email, Summary, LastChangeTime;
		int AnswerCount, AgreeCount, ThankfulCount;
		List<Contact> Contacts = new ArrayList<>();
		List<ContactGroup> ContactGroups = new ArrayList<>();
		List<String> Follows = new ArrayList<>();
		List<Notice> Notices = new ArrayList<>(), Thanks = new ArrayList<>();
	}
	static class Contact { String UserId, Bak, GroupId; }
	static class ContactGroup { String GroupId, GroupName; }
	static class Notice { String NoticeId, RelateTitle, RelateContent, CreateTime; boolean Read; }
	static class ChatGroup { String ChatGroupId, GroupName, GroupNotice, MasterId, Photo; List<Member> Members = new ArrayList<>(); }
	static class Member { String UserId, Name; }
	static class Ad { String AdLocationCode, Src; }
	static class Version { int VersionType, VersionCode; String VersionName, Package; }
	static class Order { String MainOrderId, UserId, PayString; boolean Paid; }

	List<User> Users = new ArrayList<>();
	List<ChatGroup> ChatGroups = new ArrayList<>();
	List<String> HotUserIds = new ArrayList<>();
	List<Ad> Ads = new ArrayList<>();
	List<Version> Versions = new ArrayList<>();
	List<Order> Orders = new ArrayList<>();
	List<Map<String, Object>> Answers = new ArrayList<>(), Reports = new ArrayList<>();
	transient Map<String, byte[]> files = new HashMap<>();
	transient int seq = 100;

	public static StubStore load() {
		try (InputStreamReader r = new InputStreamReader(StubStore.class.getResourceAsStream("/stub/data.json"), StandardCharsets.UTF_8)) {
			StubStore s = new Gson().fromJson(r, StubStore.class);
			for (User u : s.Users) s.image(u.Photo);
			for (ChatGroup g : s.ChatGroups) { s.image(g.Photo); s.image(qr(g)); }
			for (Ad a : s.Ads) s.image(a.Src);
			for (Version v : s.Versions) s.files.put(v.Package, ("stub package " + v.VersionName + "\n").repeat(64).getBytes(StandardCharsets.UTF_8));
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The ClientUserId of the user whose IM token it is, or null. */
	public synchronized String imUserForToken(String imToken) {
		for (User u : Users) if (u.ImToken != null && u.ImToken.equals(imToken)) return u.ClientUserId;
		return null;
	}

	/** The ClientUserIds of the group's members now; empty for an unknown group. */
	public synchronized List<String> chatGroupMembers(String chatGroupId) {
		List<String> ids = new ArrayList<>();
		ChatGroup g = group(chatGroupId);
		if (g != null) for (Member m : g.Members) ids.add(user(m.UserId).ClientUserId);
		return ids;
	}

	/** Test only: the payment of this order has arrived. */
	public synchronized void markOrderPaid(String mainOrderId) {
		for (Order o : Orders) if (o.MainOrderId.equals(mainOrderId)) o.Paid = true;
	}

	/** Test only: the user has read the notices on the notice page. */
	public synchronized void markNoticesRead(String userId) {
		for (Notice n : user(userId).Notices) n.Read = true;
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	User user(String userId) {
		for (User u : Users) if (u.UserId.equals(userId)) return u;
		return null;
	}

	ChatGroup group(String chatGroupId) {
		for (ChatGroup g : ChatGroups) if (g.ChatGroupId.equals(chatGroupId)) return g;
		return null;
	}

	static String qr(ChatGroup g) {
		return "qr-" + g.ChatGroupId + ".png";
	}

	String newId(String prefix) {
		return prefix + (++seq);
	}

	/** Registers a generated image under this name (16x16 PNG of one colour taken from the name). */
	String image(String name) {
		if (name == null || files.containsKey(name)) return name;
		try {
			int c = name.hashCode() | 0x404040;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < 16; y++) {
				raw.write(0);
				for (int x = 0; x < 16; x++) { raw.write(c >> 16); raw.write(c >> 8); raw.write(c); }
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
			chunk(png, "IDAT", z.toByteArray());
			chunk(png, "IEND", new byte[0]);
			files.put(name, png.toByteArray());
			return name;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}

// Stand-in for the app's API server (tests and the start only): answers NetManager's JSON POSTs to <root>/<Controller>/<Action>
// from a StubStore, and serves the files it names under /files/<name>.
package stub;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stub.StubStore.ChatGroup;
import stub.StubStore.Contact;
import stub.StubStore.ContactGroup;
import stub.StubStore.Member;
import stub.StubStore.Notice;
import stub.StubStore.Order;
import stub.StubStore.User;

public class ApiStubServer {

	static class Fail extends RuntimeException {
		Fail(String msg) { super(msg); }
	}

	private final StubStore st;
	private final Map<String, Function<JsonObject, Map<String, Object>>> api = new HashMap<>();
	private HttpServer server;
	private String root;

	public ApiStubServer(StubStore store) {
		st = store;
		api.put("FUserInfo/GetUserPersonalInfo", p -> ok("PersonalInfo", info(who(s(p, "UserId")), null)));
		api.put("FUserInfo/UserInfoUpdate", p -> {
			User u = who(s(p, "UserId"));
			if (s(p, "Birthday") != null) u.Birthday = s(p, "Birthday");
			u.LastChangeTime = now();
			return ok();
		});
		api.put("FInstantMessage/GetUserNickByClientUserId", p -> {
			User me = who(s(p, "CurrentUserId"));
			List<Object> list = new ArrayList<>();
			for (String cid : ids(p, "ClientUserIds"))
				for (User u : st.Users) if (u.ClientUserId.equals(cid)) list.add(info(u, me));
			return ok("Models", list);
		});
		api.put("FInstantMessage/GetChatGroupSimpleInfo", p -> {
			List<Object> list = new ArrayList<>();
			for (String id : ids(p, "ChatGroupIds")) if (st.group(id) != null) list.add(simple(st.group(id)));
			return ok("Models", list);
		});
		api.put("FContactNote/ChatGroupOfMe", p -> {
			User u = who(s(p, "UserId"));
			List<Object> list = new ArrayList<>();
			for (ChatGroup g : st.ChatGroups) if (member(g, u.UserId) != null) list.add(simple(g));
			return ok("Models", list);
		});
		api.put("FInstantMessage/GetChatGroupBaseInfo", p -> {
			User u = who(s(p, "UserId"));
			ChatGroup g = grp(s(p, "ChatGroupId"));
			Member me = member(g, u.UserId);
			return ok("ChatGroupId", g.ChatGroupId, "GroupName", g.GroupName, "QRCode", url(StubStore.qr(g)), "GroupNotice", g.GroupNotice,
					"MemberUserName", me == null ? "" : me.Name, "IsMaster", u.UserId.equals(g.MasterId), "GroupPhoto", url(g.Photo));
		});
		api.put("FInstantMessage/GetChatGroupMembers", p -> {
			User u = who(s(p, "UserId"));
			ChatGroup g = grp(s(p, "ChatGroupId"));
			List<Object> list = new ArrayList<>();
			for (Member m : g.Members) {
				User mu = st.user(m.UserId);
				list.add(m("MemberUserId", mu.UserId, "MemberUserName", m.Name, "MemberUsePhoto", url(mu.Photo), "IsMaster", m.UserId.equals(g.MasterId),
						"Signature", mu.Signature, "IsAttentioned", u.Follows.contains(mu.UserId), "ClientUserId", mu.ClientUserId));
			}
			return ok("Models", list);
		});
		api.put("FInstantMessage/UpdateChatGroupInfo", p -> {
			User u = who(s(p, "UserId"));
			ChatGroup g = grp(s(p, "ChatGroupId"));
			mine(g, u);
			if (s(p, "GroupNotice") != null && !u.UserId.equals(g.MasterId)) throw new Fail("只有群主才能修改群公告");
			if (s(p, "GroupName") != null) g.GroupName = s(p, "GroupName");
			if (s(p, "GroupNotice") != null) g.GroupNotice = s(p, "GroupNotice");
			return ok();
		});
		api.put("FInstantMessage/UpdateUserChatGroupName", p -> {
			ChatGroup g = grp(s(p, "ChatGroupId"));
			mine(g, who(s(p, "UserId"))).Name = s(p, "Name");
			return ok();
		});
		api.put("FInstantMessage/InviteGroupChat", p -> {
			ChatGroup g = grp(s(p, "ChatGroupId"));
			// without UserId the users join by themselves (a scanned group code)
			if (s(p, "UserId") != null) mine(g, who(s(p, "UserId")));
			for (String id : ids(p, "InviteUserIds")) who(id);
			for (String id : ids(p, "InviteUserIds")) if (member(g, id) == null) g.Members.add(newMember(st.user(id)));
			return ok();
		});
		api.put("FInstantMessage/ChatGroupCreate", p -> {
			User u = who(s(p, "UserId"));
			for (String id : ids(p, "ToUserIds")) who(id);
			ChatGroup g = new ChatGroup();
			g.ChatGroupId = st.newId("G");
			g.GroupName = s(p, "GroupName");
			g.GroupNotice = "";
			g.MasterId = u.UserId;
			g.Photo = st.image(g.ChatGroupId.toLowerCase() + ".png");
			st.image(StubStore.qr(g));
			g.Members.add(newMember(u));
			for (String id : ids(p, "ToUserIds")) if (member(g, id) == null) g.Members.add(newMember(st.user(id)));
			st.ChatGroups.add(g);
			return ok("ChatGroupId", g.ChatGroupId, "ChatGroupName", g.GroupName);
		});
		// the master deletes members; anyone may delete himself (leave the group)
		api.put("FInstantMessage/DeleteMember", p -> {
			User u = who(s(p, "UserId"));
			ChatGroup g = grp(s(p, "ChatGroupId"));
			mine(g, u);
			List<String> del = ids(p, "MemberIds");
			for (String id : del) {
				if (member(g, id) == null) throw new Fail("该用户不是群成员");
				if (!id.equals(u.UserId) && !u.UserId.equals(g.MasterId)) throw new Fail("只有群主才能删除群成员");
			}
			g.Members.removeIf(m -> del.contains(m.UserId));
			if (g.Members.isEmpty()) st.ChatGroups.remove(g);
			else if (member(g, g.MasterId) == null) g.MasterId = g.Members.get(0).UserId;
			return ok();
		});
		api.put("FInstantMessage/UserContactDelete", p -> {
			User from = who(s(p, "FromUserId")), to = who(s(p, "ToUserId"));
			from.Contacts.remove(contact(from, to.UserId));
			to.Contacts.removeIf(c -> c.UserId.equals(from.UserId));
			return ok();
		});
		api.put("FInstantMessage/InitializeInstantMessage", p -> {
			User u = who(s(p, "UserId"));
			return ok("Notices", latest(u.Notices), "Thanks", latest(u.Thanks));
		});
		api.put("FContactNote/ContactNotes", p -> {
			User u = who(s(p, "UserId"));
			List<Object> groups = new ArrayList<>(), all = new ArrayList<>();
			for (ContactGroup cg : u.ContactGroups) {
				List<Object> in = new ArrayList<>();
				for (Contact c : u.Contacts) if (cg.GroupId.equals(c.GroupId)) in.add(personal(c));
				groups.add(m("GroupId", cg.GroupId, "GroupName", cg.GroupName, "ContactCount", in.size(), "Contacts", in));
			}
			for (Contact c : u.Contacts) all.add(personal(c));
			return ok("Groups", groups, "Models", all);
		});
		api.put("FContactNote/ContactNoteUserBak", p -> {
			User u = who(s(p, "UserId"));
			contact(u, s(p, "ContactUserId")).Bak = s(p, "Bak");
			return ok();
		});
		api.put("FContactNote/ContactNoteGroupOfMe", p -> {
			User u = who(s(p, "UserId"));
			Contact c = contact(u, s(p, "ContactUserId"));
			String gid = s(p, "ContactGroupId");
			if (u.ContactGroups.stream().noneMatch(cg -> cg.GroupId.equals(gid))) throw new Fail("分组不存在");
			c.GroupId = gid;
			return ok();
		});
		api.put("FContactNote/ContactNoteGroupCreate", p -> {
			User u = who(s(p, "UserId"));
			if (empty(s(p, "GroupName"))) throw new Fail("分组名称不能为空");
			ContactGroup cg = new ContactGroup();
			cg.GroupId = st.newId("CG");
			cg.GroupName = s(p, "GroupName");
			u.ContactGroups.add(cg);
			return ok("ContactGroupId", cg.GroupId);
		});
		api.put("FHot/FGetHotUserList", p -> {
			User u = who(s(p, "UserId"));
			List<Object> list = new ArrayList<>();
			for (String id : st.HotUserIds) {
				if (id.equals(u.UserId)) continue;
				User h = st.user(id);
				list.add(m("UserId", h.UserId, "NickName", h.NickName, "Photo", url(h.Photo), "Signature", h.Signature, "AnswerCount", h.AnswerCount,
						"AgreeCount", h.AgreeCount, "ThankfulCount", h.ThankfulCount,
						"UserAttentionCount", st.Users.stream().filter(f -> f.Follows.contains(id)).count(),
						"LastChangeTime", h.LastChangeTime, "IsAttention", u.Follows.contains(id)));
			}
			return ok("Models", list);
		});
		// OperateType 400 follows, or unfollows a user already followed
		api.put("FCommon/AttentionAction", p -> {
			User u = who(s(p, "UserId"));
			User t = who(s(p, "RelateId"));
			if (!"400".equals(s(p, "OperateType"))) throw new Fail("不支持的操作");
			if (!u.Follows.remove(t.UserId)) u.Follows.add(t.UserId);
			return ok();
		});
		api.put("FCommon/ImpeachAction", p -> {
			User u = who(s(p, "UserId"));
			if ("300".equals(s(p, "RelateType"))) grp(s(p, "RelateId"));
			st.Reports.add(m("UserId", u.UserId, "RelateId", s(p, "RelateId"), "RelateType", s(p, "RelateType"),
					"ImpeachReasonType", s(p, "ImpeachReasonType"), "ImpeachReasonContent", s(p, "ImpeachReasonContent"), "CreateTime", now()));
			return ok();
		});
		api.put("FAdvertisingPlace/GetList", p -> {
			List<Object> list = new ArrayList<>();
			for (StubStore.Ad a : st.Ads) if (a.AdLocationCode.equals(s(p, "AdLocationCode"))) list.add(m("Src", url(a.Src)));
			return ok("Data", m("AdverPlaceResultList", list));
		});
		api.put("FVersionInfo/VersionGet", p -> {
			for (StubStore.Version v : st.Versions)
				if (String.valueOf(v.VersionType).equals(s(p, "VersionType")))
					return ok("Data", m("VersionCode", v.VersionCode, "VersionName", v.VersionName, "DownloadUrl", url(v.Package)));
			throw new Fail("暂无版本信息");
		});
		api.put("File/ImageUpload", this::upload);
		api.put("File/ImageNewUpload", this::upload);
		api.put("FAnswerInfo/FAnswerInfoCreate", p -> {
			User u = who(s(p, "UserId"));
			if (empty(s(p, "AnswerContent"))) throw new Fail("回答内容不能为空");
			st.Answers.add(m("AnswerId", st.newId("A"), "UserId", u.UserId, "TopicId", s(p, "TopicId"), "IsAnonymity", p.get("IsAnonymity"),
					"AnswerContent", s(p, "AnswerContent"), "MediaList", p.get("MediaList"), "CreateTime", now()));
			u.AnswerCount++;
			u.LastChangeTime = now();
			return ok();
		});
		api.put("FMainOrderInfo/AndroidAlipayGet", p -> {
			Order o = order(s(p, "MainOrderId"), s(p, "UserID"));
			if (o.Paid) throw new Fail("订单已支付");
			return ok("Data", m("p", o.PayString));
		});
		api.put("FMainOrderInfo/OrderWechatPaid", p -> {
			if (!order(s(p, "MainOrderId"), s(p, "UserId")).Paid) throw new Fail("订单未支付");
			return ok();
		});
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", ex -> {
			try (ex) {
				String path = ex.getRequestURI().getPath().substring(1), type = "application/json; charset=utf-8";
				byte[] body = null;
				if (path.startsWith("files/")) {
					body = st.file(path.substring(6));
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
							: path.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
				} else if (api.containsKey(path)) {
					String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					try {
						JsonElement p = req.isBlank() ? null : JsonParser.parseString(req);
						body = answer(path, p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject()).getBytes(StandardCharsets.UTF_8);
					} catch (RuntimeException e) {
						e.printStackTrace();
						ex.sendResponseHeaders(500, -1);
						return;
					}
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private String answer(String path, JsonObject p) {
		Map<String, Object> res;
		synchronized (st) {
			try {
				res = api.get(path).apply(p);
			} catch (Fail f) {
				res = m("IsBizSuccess", false, "BizErrorMsg", f.getMessage(), "ErrMsg", f.getMessage());
			}
		}
		return new GsonBuilder().disableHtmlEscaping().create().toJson(res);
	}

	private Map<String, Object> upload(JsonObject p) {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(empty(s(p, "Files")) ? "" : s(p, "Files"));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (data.length == 0) throw new Fail("上传失败");
		String suffix = empty(s(p, "EnumImgSuffix")) ? "jpg" : s(p, "EnumImgSuffix").replaceFirst("^\\.", "").toLowerCase();
		String name = st.newId("up") + "." + suffix;
		st.files.put(name, data);
		return ok("FileName", "files/" + name);
	}

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> map = m("IsBizSuccess", true);
		map.putAll(m(kv));
		return map;
	}

	private static String s(JsonObject p, String key) {
		JsonElement e = p.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static List<String> ids(JsonObject p, String key) {
		List<String> list = new ArrayList<>();
		JsonElement e = p.get(key);
		if (e != null && e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) list.add(i.getAsString());
		return list;
	}

	private static boolean empty(String str) {
		return str == null || str.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String url(String name) {
		return name == null ? null : root + "files/" + name;
	}

	private User who(String userId) {
		User u = st.user(userId);
		if (u == null) throw new Fail("用户不存在");
		return u;
	}

	private ChatGroup grp(String chatGroupId) {
		ChatGroup g = st.group(chatGroupId);
		if (g == null) throw new Fail("群组不存在");
		return g;
	}

	private static Member member(ChatGroup g, String userId) {
		for (Member m : g.Members) if (m.UserId.equals(userId)) return m;
		return null;
	}

	private static Member mine(ChatGroup g, User u) {
		Member m = member(g, u.UserId);
		if (m == null) throw new Fail("你不是该群成员");
		return m;
	}

	private static Member newMember(User u) {
		Member m = new Member();
		m.UserId = u.UserId;
		m.Name = u.NickName;
		return m;
	}

	private static Contact contact(User u, String contactUserId) {
		for (Contact c : u.Contacts) if (c.UserId.equals(contactUserId)) return c;
		throw new Fail("联系人不存在");
	}

	private Order order(String mainOrderId, String userId) {
		for (Order o : st.Orders)
			if (o.MainOrderId.equals(mainOrderId) && (userId == null || userId.equals(o.UserId))) return o;
		throw new Fail("订单不存在");
	}

	private Map<String, Object> info(User u, User viewer) {
		String remark = null;
		if (viewer != null) for (Contact c : viewer.Contacts) if (c.UserId.equals(u.UserId)) remark = c.Bak;
		return m("UserId", u.UserId, "ClientUserId", u.ClientUserId, "NickName", u.NickName, "RemarkName", remark, "Phone", u.Phone,
				"Photo", url(u.Photo), "Signature", u.Signature, "Summary", u.Summary, "Sex", u.Sex, "Birthday", u.Birthday, "Email", u.Email);
	}

	private Map<String, Object> simple(ChatGroup g) {
		return m("ChatGroupId", g.ChatGroupId, "GroupName", g.GroupName, "GroupCount", String.valueOf(g.Members.size()),
				"Photo", url(g.Photo), "GroupPhoto", url(g.Photo));
	}

	// the shown name is the remark, else the nickname; FirstLetter is its pinyin initial ("*" when not a letter, as the app files them)
	private Map<String, Object> personal(Contact c) {
		User cu = st.user(c.UserId);
		String name = empty(c.Bak) ? cu.NickName : c.Bak;
		String letter = name.isEmpty() ? "*" : Pinyin.toPinyin(name.charAt(0)).substring(0, 1).toUpperCase();
		return m("ContactUserId", cu.UserId, "ClientUserId", cu.ClientUserId, "ContactUserName", cu.NickName, "ContactRemarkName", name,
				"Phone", cu.Phone, "ContactUserPhoto", url(cu.Photo), "Signature", cu.Signature, "FirstLetter", letter.matches("[A-Z]") ? letter : "*");
	}

	private static Map<String, Object> latest(List<Notice> list) {
		if (list.isEmpty()) return m("RelateTitle", "", "RelateContent", "", "CreateTime", "", "Count", 0);
		Notice n = list.get(list.size() - 1);
		return m("NoticeId", n.NoticeId, "RelateTitle", n.RelateTitle, "RelateContent", n.RelateContent, "CreateTime", n.CreateTime, "Count", (int) list.stream().filter(x -> !x.Read).count());
	}
}

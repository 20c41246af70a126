/*
 * Robolectric IM login tests. One fires a native-login page event carrying user id, token and
 * client id at the login page's WebView, then checks the stored login user, the IM connection and
 * the saved client id. The other starts the main screen with a stored token, then with one the
 * server refuses, and checks the logs, the connection and the stored user.
 */
package com.lab.web;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.WebView;

import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.im.db.UserInfoDBManager;
import com.lab.web.im.db.domain.UserInfo;
import com.lab.web.view.MyWebView;
import com.tonglu.lab.yitaitai.R;
import com.welrato.UCSManager;
import com.welrato.data.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

public class ImLoginJobsTest extends ImJobBase {

	private static boolean logged(String text) {
		// True once any message logged under the YZX tag so far contains the text.
		return ShadowLog.getLogsForTag("YZX").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void webLoginLogsIntoImAndRecordsTheUser() throws Exception {
		BaseActivity login = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("url", "login/index")).setup().get();
		WebView web = ((MyWebView) login.findViewById(R.id.base_main_webview)).getRefreshableView();
		Map<String, Object> p = new HashMap<>();
		p.put("UserId", "1001");
		p.put("LoginToken", "im-token-1001");
		p.put("ClientUserId", "c1001");
		pageEvent(web, "DidNativeLogin-login/index", p);

		// Login counts as done once a current login user is recorded; the assertions after this
		// line read that user.
		idleUntil(() -> UserInfoDBManager.getInstance().getCurrentLoginUser() != null);
		UserInfo user = UserInfoDBManager.getInstance().getCurrentLoginUser();
		assertEquals("13800000001", user.getAccount());
		assertEquals("王丽", user.getName());
		assertTrue(UCSManager.isConnect());
		assertEquals("c1001", UserData.getClientId());
		assertEquals("c1001", MyApplication.getInstance().getSpUtil().getMyInfoData().ClientUserId);
	}

	@Test
	public void mainScreenLogsInWithTheStoredToken() {
		startCircle();
		idleUntil(() -> logged("login success"));
		assertEquals("c1001", UserData.getClientId());

		// a token the server no longer knows: refused, logged, nothing recorded
		YunZhiXunIM.writeImToken(app, "im-token-gone");
		// The new screen reads the token just written; its controller is not kept.
		Robolectric.buildActivity(MainMultiActivity.class, new Intent().putExtra("index", 1)).setup();
		idleUntil(() -> logged("login fail errorCode = 300103"));
		assertFalse(UCSManager.isConnect());
		assertNull(UserInfoDBManager.getInstance().getCurrentLoginUser());
	}
}

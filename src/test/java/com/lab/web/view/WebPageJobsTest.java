/*
 * Robolectric tests of the web page screen, a `BaseActivity` around a `MyWebView`. Each test works
 * on a page opened at `site/detail` before it runs. Tests drive the page through its
 * `WebViewClient`, page events from `pageEvent`, touches and clicks. They check the
 * `javascript:Jockey.trigger` calls loaded back into the web view, the activities started and the
 * shared state written to `AppInfo` and the user store. Started activities are built by hand, and
 * their results are delivered with `receiveResult`, since Robolectric does not run them. `AppInfo`
 * fields are static and outlive a test, so tests set them before checking a change.
 */
package com.lab.web.view;

import static org.junit.Assert.*;
import static com.lab.web.activity.MainScreenJobsTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.BaseActivity;
import com.lab.web.activity.MainMultiActivity;
import com.lab.web.activity.MainScreenJobsTest;
import com.lab.web.activity.natives.NavigationActivity;
import com.lab.web.common.AppInfo;
import com.tonglu.lab.yitaitai.R;
import com.lab.web.im.db.UserInfoDBManager;
import com.welrato.service.VelleRiaCoreService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.yunzhixunlib.YunZhiXunIM;

public class WebPageJobsTest extends StandInTest {
	/**
	 * The page under test, its current `MyWebView` and the inner `WebView` that receives loads and
	 * client callbacks.
	 */
	private BaseActivity page;
	private MyWebView web;
	private WebView wv;

	@Before
	public void openPage() {
		// Page events for this page carry its URL after a dash, as in WebLoad-site/detail, and the
		// replies name it the same way.
		page = open(new Intent().putExtra("url", "site/detail"));
		web = page.getCurWebView();
		wv = web.getRefreshableView();
	}

	private static BaseActivity open(Intent intent) {
		// `setup()` runs the activity through create, start, resume and visible, so its views and
		// web view exist on return.
		return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search for the first `TextView` whose text equals the given text; it returns
	 * null when none matches, and leaves end at once because the loop needs a `ViewGroup`.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String sent(WebView w) {
		// The last URL given to `loadUrl`, which covers `javascript:` calls, so it reads the
		// latest message sent to the page.
		return shadowOf(w).getLastLoadedUrl();
	}

	private String title() {
		// `texts` collects the texts of the title bar; its `toString` gives the form [a, b].
		return texts(page.findViewById(R.id.base_title_container)).toString();
	}

	@Test
	public void linksOpenPagesAndHeadersBuildTheTitleBar() throws Exception {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// A link on the site's own host is taken over and opened as a new page for result.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://web.example/goods/detail?id=3&returnUrl=%2Fsite"));
		IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(2, next.requestCode);
		assertEquals("goods/detail?id=3", next.intent.getStringExtra("url"));
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://shop.example/a"));
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction()); // an outside page opens in the browser, not in a bridged web view
		assertEquals("http://shop.example/a", outside.getDataString());
		// Returning false lets the web view load this https link itself.
		assertFalse(client.shouldOverrideUrlLoading(wv, "https://shop.example/b"));

		pageEvent(wv, "WebLoad-site/detail", Map.of("header", Map.of("left", List.of(Map.of("type", "back")),
				"center", List.of(Map.of("text", "详情")),
				"right", List.of(Map.of("text", "分享", "value", "Share", "params", Map.of("id", "3")),
						Map.of("text", "收藏", "params", Map.of("id", "3"))))));
		// The back entry shows as "<", followed by the center and right texts in order.
		assertEquals("[<, 详情, 分享, 收藏]", title());
		withText(page.findViewById(R.id.base_title_container), "分享").performClick();
		// A button with a value triggers an event named after that value, with a numeric id and
		// its params as JSON.
		assertTrue(sent(wv), sent(wv).matches("javascript:Jockey.trigger\\(\"Share-site/detail\", \\d+, \\{\"id\":\"3\"\\}\\)"));
		withText(page.findViewById(R.id.base_title_container), "收藏").performClick();
		// A button without a value triggers `ClickButtonCallback` instead.
		assertTrue(sent(wv), sent(wv).startsWith("javascript:Jockey.trigger(\"ClickButtonCallback-site/detail\""));
		// The view with id 1 closes the page when clicked.
		page.findViewById(1).performClick();
		assertTrue(page.isFinishing());

		String plus = "{\"action\":\"title\",\"data\":{\"header\":{\"center\":[{\"text\":\"新标题\"}]}}}";
		assertTrue(client.shouldOverrideUrlLoading(wv, "webviewplus://" + URLEncoder.encode(plus, "UTF-8")));
		// The new header replaces the whole title bar; the earlier buttons are gone.
		assertEquals("[新标题]", title());

		pageEvent(wv, "DidInit-site/detail", Map.of("data", List.of(Map.of("url", "site/detail", "isHeaderHidden", true))));
		// The `DidInit` data is only checked after the page reports it finished loading; both
		// steps come before the assertions.
		client.onPageFinished(wv, "http://web.example/site/detail");
		assertEquals(View.GONE, page.findViewById(R.id.base_title_container).getVisibility());
		assertTrue(sent(wv).startsWith("javascript:Jockey.trigger(\"WebLoadCallback-site/detail\""));
	}

	@Test
	public void pullReloadsAndATapOnTheErrorPageReloadsAndShowsThePage() {
		// The page is reported loaded before the pull.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://web.example/site/detail");
		long t = SystemClock.uptimeMillis();
		// Down at y = 10, moves to 100 and 300, and up at 300: a 290-pixel downward drag that
		// counts as one pull and one reload.
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, shadowOf(wv).getReloadInvocations());

		// Error code -2 is `WebViewClient.ERROR_HOST_LOOKUP`; the error page replaces the web
		// view.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR", "http://web.example/site/detail");
		View error = page.findViewById(R.id.error_page);
		assertEquals(View.GONE, wv.getVisibility());
		assertEquals(View.VISIBLE, error.getVisibility());
		error.performClick();
		// The reload after the tap is posted, so the looper must run before the second reload is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertEquals(2, shadowOf(wv).getReloadInvocations());
	}

	@Test
	public void loginPageLogsInReturnsAndReloadsTheOpenerThenLogout() throws Exception {
		Robolectric.buildService(VelleRiaCoreService.class).create();
		// `isLoginReload` asks for this page to reload after a login; the reload count checked
		// later proves it.
		pageEvent(wv, "WebLoad-site/detail", Map.of("isLoginReload", true));
		pageEvent(wv, "ShowLoginWeb-site/detail", Map.of("callbackUrl", "personal/order", "url", "login/index"));
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		BaseActivity login = open(open.intent);
		WebView lw = login.getCurWebView().getRefreshableView();
		// The login page loads its relative URL on the site's base address.
		assertEquals("http://web.example/login/index", sent(lw));

		pageEvent(lw, "DidNativeLogin-login/index", Map.of("UserId", "1001", "LoginToken", "im-token-1001", "ClientUserId", "c1001"));
		// The name asserted below is not in the event payload, so it arrives later through the
		// login; hence the wait.
		idleUntil(() -> UserInfoDBManager.getInstance().getCurrentLoginUser() != null);
		assertEquals("1001", MyApplication.getInstance().getSpUtil().getUserId());
		assertEquals("im-token-1001", YunZhiXunIM.readImToken(login));
		assertEquals("c1001", MyApplication.getInstance().userInfoData.ClientUserId);
		assertEquals("王丽", UserInfoDBManager.getInstance().getCurrentLoginUser().getName());

		pageEvent(lw, "HideLoginWeb-login/index", Map.of());
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Delivering the login page's `RESULT_OK` makes the opener send `ShowLoginWebCallback`
		// with the `callbackUrl` it was given.
		shadowOf(page).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertTrue(sent(wv), sent(wv).matches("javascript:Jockey.trigger\\(\"ShowLoginWebCallback-site/detail\", \\d+, .*\"callbackUrl\":\"personal/order\".*"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(wv).getReloadInvocations());

		// `DidUserId` overwrites the stored user id and marks the app as logged in.
		pageEvent(wv, "DidUserId-site/detail", Map.of("UserId", "1002"));
		assertEquals("1002", MyApplication.getInstance().getSpUtil().getUserId());
		assertTrue(AppInfo.isLogin);
		pageEvent(wv, "LoginStatus-site/detail", Map.of("LoginStatus", false));
		assertFalse(AppInfo.isLogin);
		// A nonzero cart count makes the reset by logout visible.
		AppInfo.shopcartNum = 4;
		pageEvent(wv, "DidLogout-site/detail", Map.of());
		assertNull(MyApplication.getInstance().getSpUtil().getUserId());
		assertTrue(MyApplication.getInstance().getSpUtil().getNowCompleteLogin());
		assertEquals(0, AppInfo.shopcartNum);
	}

	@Test
	public void cartNumberSetsTheBadgeAndTheAnimationPlaysAndSetsIt() throws Exception {
		pageEvent(wv, "WebLoad-site/detail", Map.of("header", Map.of("center", List.of(Map.of("text", "详情")))));
		// Even with no cart in the title, the animation still toasts after its two-second delay.
		pageEvent(wv, "DidCartAnimation-site/detail", Map.of("number", 2)); // a title without a cart
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("商品已成功加入购物车！", ShadowToast.getTextOfLatestToast());
		// -1 is set so the later value of 5 proves the animation wrote the count.
		AppInfo.shopcartNum = -1;
		pageEvent(wv, "WebLoad-site/detail", Map.of("header", Map.of("right", List.of(Map.of("type", "cart", "text", "购物车", "value", "GoCart")))));
		TextView badge = page.findViewById(R.id.title_bar_shopcart_num);
		assertEquals(View.GONE, badge.getVisibility());
		pageEvent(wv, "DidCartNumber-site/detail", Map.of("number", 3));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		pageEvent(wv, "DidCartAnimation-site/detail", Map.of("number", 5));
		// The animation leaves the badge alone until its delay has run.
		assertEquals("3", badge.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("商品已成功加入购物车！", ShadowToast.getTextOfLatestToast());
		assertEquals("5", badge.getText().toString());
		assertEquals(5, AppInfo.shopcartNum);
		// On the main screen, a count sent on 我的 shows on 首页's badge after going back to 首页.
		MainMultiActivity m = MainScreenJobsTest.launchLaterOpen();
		Map<String, ?> cart = Map.of("header", Map.of("right", List.of(Map.of("type", "cart", "text", "购物车", "value", "GoCart"))));
		pageEvent(m.getCurWebView().getRefreshableView(), "WebLoad-site/index", cart);
		pageEvent(m.getCurWebView().getRefreshableView(), "DidCartNumber-site/index", Map.of("number", 7));
		TextView home = m.findViewById(R.id.title_bar_shopcart_num);
		assertEquals("7", home.getText().toString());
		ViewGroup nav = (ViewGroup) ((ViewGroup) m.findViewById(R.id.base_navigation_container)).getChildAt(0);
		// Child 3 of the navigation bar is the 我的 tab and child 0, used below, is 首页.
		nav.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pageEvent(m.getCurWebView().getRefreshableView(), "WebLoad-personal/index", cart);
		pageEvent(m.getCurWebView().getRefreshableView(), "DidCartNumber-personal/index", Map.of("number", 9));
		assertEquals("9", ((TextView) m.findViewById(R.id.title_bar_shopcart_num)).getText().toString());
		nav.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The 首页 title bar is kept, not rebuilt, and its badge shows the count sent on the other
		// tab.
		assertSame(home, m.findViewById(R.id.title_bar_shopcart_num));
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals("9", home.getText().toString());
	}

	@Test
	public void showWebOpensNativeNavigationScreenWithItsTabsAndTitles() throws Exception {
		pageEvent(wv, "ShowWeb-site/detail", Map.of("isShowNative", true, "value", "Navigation", "footer", List.of(
				Map.of("text", "推荐", "url", "site/a"), Map.of("text", "最新", "url", "site/b", "checked", true))));
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, open.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup bar = (ViewGroup) ((ViewGroup) nav.findViewById(R.id.base_navigation_container)).getChildAt(0);
		assertEquals("[推荐, 最新]", texts(bar).toString());
		WebView b = nav.getCurWebView().getRefreshableView();
		// The checked tab loads on start, before any tab is tapped.
		assertEquals("http://web.example/site/b", sent(b));
		pageEvent(b, "WebLoad-site/b", Map.of("header", Map.of("center", List.of(Map.of("text", "最新文章")))));
		assertEquals("[最新文章]", texts(nav.findViewById(R.id.base_title_container)).toString());

		bar.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Switching tabs changes the current web view, and each tab's title comes from its own
		// page's header.
		WebView a = nav.getCurWebView().getRefreshableView();
		assertEquals("http://web.example/site/a", sent(a));
		pageEvent(a, "WebLoad-site/a", Map.of("header", Map.of("center", List.of(Map.of("text", "推荐文章")))));
		assertEquals("[推荐文章]", texts(nav.findViewById(R.id.base_title_container)).toString());
	}

	@Test
	public void pagesOpenPagesAndMainTabsAndCloseThemselves() throws Exception {
		pageEvent(wv, "ShowWeb-site/detail", Map.of("url", "site/c"));
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		assertEquals("site/c", open.intent.getStringExtra("url"));
		BaseActivity child = open(open.intent);
		pageEvent(child.getCurWebView().getRefreshableView(), "DidBackAndReload-site/c", Map.of("id", "1"));
		assertTrue(child.isFinishing());
		// The child's result is handed back by hand; the opener's reload is posted and runs on the
		// idle below.
		shadowOf(page).receiveResult(open.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(wv).getReloadInvocations());

		pageEvent(wv, "ShowFooter-site/detail", Map.of("index", 2));
		Intent footer = shadowOf(page).getNextStartedActivity();
		// Only the `CLEAR_TOP` bit is checked; other flags may be set too.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, footer.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainMultiActivity main = Robolectric.buildActivity(MainMultiActivity.class, footer).setup().get();
		// Index 2 opens the main screen on the tab titled 发现.
		assertEquals("[发现]", texts(main.findViewById(R.id.base_title_container)).toString());
		pageEvent(wv, "RegisterSuccess-site/detail", Map.of());
		// `RegisterSuccess` opens the main screen at index 3, and `BackHomeUser` does the same
		// below.
		assertEquals(3, shadowOf(page).getNextStartedActivity().getIntExtra("index", 0));
		pageEvent(wv, "BackHomeUser-site/detail", Map.of());
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(MainMultiActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(3, home.getIntExtra("index", 0));
		pageEvent(wv, "DidBack-site/detail", Map.of());
		assertTrue(page.isFinishing());
	}
}

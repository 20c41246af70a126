package com.lab.web.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.view.MyWebView;
import com.tonglu.lab.yitaitai.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.StubStore;

public class MainScreenJobsTest extends StandInTest {

	/** The texts a user sees under v (icon-font glyphs left out). */
	public static List<String> texts(View v) {
		// Walks the tree depth first, so the texts come in layout order. An invisible or gone view
		// hides its whole subtree.
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			// Text made only of Unicode private-use characters (U+E000 to U+F8FF), such as
			// icon-font glyphs, is dropped. Empty text is dropped too.
			if (!t.isEmpty() && !t.matches("[\\ue000-\\uf8ff]+")) out.add(t);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	static String loaded(View webView) {
		// The view must be a MyWebView. The URL is read from its inner refreshable view, which is
		// the view that actually loads pages.
		return shadowOf(((MyWebView) webView).getRefreshableView()).getLastLoadedUrl();
	}

	public static MainMultiActivity launchLaterOpen() {
		// The assertion below, which expects the main screen and not the guide, depends on this
		// read happening first in the test's fresh application state.
		MyApplication.getInstance().getSpUtil().getIsFirstOpen(); // an earlier open has read it
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The welcome screen finishes only after its own work posts back. idleUntil keeps running
		// the main looper for up to 10 seconds until that happens.
		idleUntil(w::isFinishing);
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(MainMultiActivity.class.getName(), next.getComponent().getClassName());
		MainMultiActivity m = Robolectric.buildActivity(MainMultiActivity.class, next).setup().get();
		// Moves the main looper's clock on by one second, so that delayed posts from the new
		// screen run before it is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return m;
	}

	@Test
	public void launchShowsFourTabsLoadsHomeAndChecksUpdate() {
		MainMultiActivity m = launchLaterOpen();
		assertEquals("[首页, 太太圈, 发现, 我的]", texts(m.findViewById(R.id.base_navigation_container)).toString());
		assertEquals("http://web.example/site/index", loaded(m.findViewById(R.id.fragment_main_webview)));
		assertSame(m.findViewById(R.id.fragment_main_webview), m.getCurWebView());
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("最新版本：1.1.0"));
	}

	@Test
	public void tabsSwitchFindSendsChangePageAndSecondBackLeaves() {
		MainMultiActivity m = launchLaterOpen();
		// The navigation container wraps a single row. The tab views are that row's children, at
		// indexes 0 to 3.
		ViewGroup nav = (ViewGroup) ((ViewGroup) m.findViewById(R.id.base_navigation_container)).getChildAt(0);
		nav.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// containsAll is used here, so the title bar may hold more texts than these two.
		assertTrue(texts(m.findViewById(R.id.base_title_container)).containsAll(List.of("通讯录", "消息")));
		nav.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[发现]", texts(m.findViewById(R.id.base_title_container)).toString());
		// Lets delayed posts for the find tab run before its web view and sub-tabs are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View find = m.getCurWebView();
		ViewGroup findTabs = findTabs(find);
		assertEquals("[推荐, 圆桌, 学习, 收藏]", texts(findTabs).toString());
		findTabs.getChildAt(1).performClick();
		// A sub-tab click loads a javascript: URL that triggers the page's Jockey event. It
		// carries any numeric id and the payload {"index":1} for the second sub-tab.
		assertTrue(loaded(find).matches("javascript:Jockey.trigger\\(\"ChangePage-site/find\", \\d+, \\{\"index\":1\\}\\)"));
		nav.getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("http://web.example/personal/index", loaded(m.getCurWebView()));

		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back only warns with a toast and leaves the activity running.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m.isFinishing());
		// The second back finishes the screen and also kills the process, which ShadowProcess
		// records by pid.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The find tab made again selects the sub-tab chosen before.
		MainMultiActivity again = launchLaterOpen();
		((ViewGroup) ((ViewGroup) again.findViewById(R.id.base_navigation_container)).getChildAt(0)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Each sub-tab is a group whose first child is its label. A selected label uses the
		// text_color_r colour.
		TextView chosen = (TextView) ((ViewGroup) findTabs(again.getCurWebView()).getChildAt(1)).getChildAt(0);
		assertEquals(again.getResources().getColor(R.color.text_color_r), chosen.getCurrentTextColor());
	}

	private static ViewGroup findTabs(View find) {
		// Goes two levels above the web view to the fragment holding the tab container. The tab
		// views sit in that container's first child.
		return (ViewGroup) ((ViewGroup) ((View) find.getParent().getParent())
				.findViewById(R.id.fragment_tab_container)).getChildAt(0);
	}

	/** A field of the stand-in's store, to give the first open another list of guide images. */
	@SuppressWarnings("unchecked")
	private <T> T storeField(String name) throws Exception {
		// Reads a private field of the store built in the base class's setup. If T is wrong, the
		// unchecked cast fails only where the value is used.
		Field f = StubStore.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(store);
	}

	@Test
	public void firstOpenShowsGuideAndPagingPastItLeadsToMainScreen() throws Exception {
		// The first image is the largest, so it arrives last; the guide keeps the server's order.
		Map<String, byte[]> files = storeField("files");
		// 2 << 20 is 2,097,152 bytes. Arrays.copyOf pads the original image with zeros up to that
		// length.
		files.put("guide1.png", Arrays.copyOf(files.get("guide1.png"), 2 << 20));
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(w::isFinishing);
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(GuidActivity.class.getName(), next.getComponent().getClassName());
		List<String> pages = next.getStringArrayListExtra("srcList");
		// The names must end with _guide1 to _guide3 in that order, whatever order the downloads
		// finished in.
		for (int i = 0; i < 3; i++) assertTrue(pages.get(i), pages.get(i).endsWith("_guide" + (i + 1) + ".png"));
		GuidActivity g = Robolectric.buildActivity(GuidActivity.class, next).setup().get();
		ViewGroup content = g.findViewById(R.id.base_content_container);
		ViewPager pager = (ViewPager) content.getChildAt(0);
		ViewGroup dots = (ViewGroup) content.getChildAt(1);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(16, ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		for (int page = 1; page <= 3; page++) {
			assertFalse(g.isFinishing());
			pager.beginFakeDrag();
			// A negative drag of 200 pixels pulls the pager toward the next page.
			pager.fakeDragBy(-200);
			pager.endFakeDrag();
			// 60 frames of 16 ms move the clock by 960 ms. Each frame calls computeScroll so that
			// the pager's scroller advances.
			for (int frame = 0; frame < 60; frame++) { // the frames that settle the pager
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				pager.computeScroll();
			}
			for (int dot = 0; dot < 3; dot++) {
				// Drag 1 selects dot 1 and drag 2 selects dot 2. Drag 3 goes past the last page,
				// so min(3, 2) keeps dot 2 selected.
				int res = dot == Math.min(page, 2) ? R.drawable.point2 : R.drawable.point1;
				assertEquals(res, shadowOf(dots.getChildAt(dot).getBackground()).getCreatedFromResId());
			}
		}
		assertTrue(g.isFinishing());
		assertEquals(MainMultiActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		// A second welcome screen after the guide goes straight to the main screen.
		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(later::isFinishing);
		assertEquals(MainMultiActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstOpenWithNoGuideGoesToMainScreen() throws Exception {
		// Emptying the guide list in the store leaves the welcome screen no guide to show.
		this.<List<?>>storeField("Ads").clear();
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(w::isFinishing);
		assertEquals(MainMultiActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}
}

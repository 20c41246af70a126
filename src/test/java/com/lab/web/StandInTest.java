package com.lab.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.lab.web.common.Constants;
import com.welrato.connection.ConnectionManager;
import com.welrato.data.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import stub.ApiStubServer;
import stub.ImStubServer;
import stub.StubStore;

/** Starts both stand-in servers on 127.0.0.1 for each test and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	protected StubStore store;
	protected ApiStubServer api;
	protected ImStubServer im;

	@Before
	public void startStandIns() throws Exception {
		store = StubStore.load();
		api = new ApiStubServer(store);
		im = new ImStubServer(store);
		// Each test gets a fresh store and fresh servers. The app's settings point at whatever
		// port start hands back, so tests never depend on a fixed port.
		Constants.apiRoot = "http://127.0.0.1:" + api.start(0) + "/";
		UserData.setCSAddress("127.0.0.1:" + im.start(0));
	}

	@After
	public void stopStandIns() {
		// The app's connection is closed before the servers stop, so the next test does not begin
		// with a connection left over from this one.
		ConnectionManager.closeConnection();
		api.stop();
		im.stop();
	}

	/** Runs the main looper until the condition holds (worker threads post their results to it). */
	protected static void idleUntil(BooleanSupplier condition) {
		// The deadline is 10 s. The condition is checked after every idle, so one that already
		// holds returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Once the 10 s have passed, the test fails with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Plays the page: sends a Jockey event as the page's script does, through the web view's client. */
	protected static void pageEvent(WebView web, String event, Object payload) throws Exception {
		String url = "jockey://" + event + "/1?" + URLEncoder.encode(new Gson().toJson(payload), "UTF-8");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Anything the handler posted to the main looper runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.lab.web.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.alipay.android.app.sdk.AliPay;
import com.lab.web.MyApplication;
import com.lab.web.StandInTest;
import com.lab.web.activity.BaseActivity;
import com.lab.web.common.Constants;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tonglu.lab.yitaitai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lab.tonglu.com.hybriddemo.wxapi.WXPayEntryActivity;

/** Jobs the page starts through MyWebView's Jockey events, on a page opened in BaseActivity. */
public class PageJobsTest extends StandInTest {
	/**
	 * Jockey event names end with "-" and the page path, here member/myinformation.
	 */
	private static final String SUB = "-member/myinformation";
	private ActivityController<BaseActivity> controller;
	private BaseActivity page;
	private WebView web;

	@Before
	public void openPage() {
		// The user id is set before the page opens.
		MyApplication.getInstance().getSpUtil().setUserId("1001");
		controller = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("url", "member/myinformation")).setup();
		page = controller.get();
		web = page.getCurWebView().getRefreshableView();
	}

	@After
	public void unpaid() {
		AliPay.setPaidForTest(false);
		WXAPIFactory.setPaidForTest(false);
	}

	/**
	 * Callbacks to the page arrive as the last loaded javascript: URL.
	 */
	private String sent() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Observers of the SMS inbox and receivers of incoming SMS still registered. */
	private long smsWatchers() {
		// Counts both the inbox observers and the SMS_RECEIVED receivers; 0 means none is left.
		return shadowOf(page.getContentResolver()).getContentObservers(Uri.parse("content://sms/inbox")).size()
				+ shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("android.provider.Telephony.SMS_RECEIVED")).count();
	}

	private PopupWindow choosePhoto() throws Exception {
		pageEvent(web, "DidUploadImg" + SUB, Map.of("EnumPathName", "1"));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * Downloads a file from the server into path, creating the parent folders; an existing file is
	 * overwritten.
	 */
	static File image(String path, String name) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(Constants.apiRoot + "files/" + name).openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	/** The device's media store: the platform asks it for a content Uri of the camera's file:// output (target below 30). */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file").buildUpon().appendPath(path).build());
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void photoUpload() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File shot = image(Constants.baseRoot + "/cache/Camera/head_icon.jpg", "u1002.png");
		choosePhoto().getContentView().findViewById(R.id.btn_take_photo).performClick();
		IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(4, camera.requestCode);
		// appendPath encodes the slashes, so the whole absolute path comes back as the single last
		// segment.
		assertEquals(shot.getAbsolutePath(), ((Uri) camera.intent.getParcelableExtra("output")).getLastPathSegment());
		// Null data: the camera's output file was already written by image() above.
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idleUntil(() -> sent().contains("UploadImgCallback" + SUB));
		String name = sent().replaceAll(".*\"data\":\"(files/[^\"]+)\".*", "$1");
		assertTrue(sent().contains("\"src\":\"http://img.example/" + name + "\""));
		File thumb = new File(Constants.baseRoot + "/cache/Camera/thumb_head_icon.jpg");
		// The server holds the bytes of the thumbnail, not of the full shot, so the upload sends
		// the thumbnail.
		try (InputStream in = new URL(Constants.apiRoot + name).openStream()) {
			assertArrayEquals(Files.readAllBytes(thumb.toPath()), in.readAllBytes());
		}

		File picked = image(Constants.baseRoot + "/cache/pick.png", "u1003.png");
		choosePhoto().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(3, gallery.requestCode);
		// The gallery callback has the same event name as the camera one, so the wait is for any
		// change of URL.
		String before = sent();
		shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idleUntil(() -> !before.equals(sent()));
		assertTrue(sent().matches(".*UploadImgCallback" + SUB + ".*\"data\":\"files/up\\d+\\.png\".*"));

		String last = sent();
		// Dismissing the chooser starts nothing and sends nothing to the page.
		choosePhoto().dismiss();
		idleUntil(() -> true);
		assertNull(shadowOf(page).getNextStartedActivityForResult());
		assertEquals(last, sent());
	}

	@Test
	public void birthday() throws Exception {
		pageEvent(web, "DateChoose" + SUB, Map.of("userId", "1001", "curDate", "1988-05-20"));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1988, picker.getDatePicker().getYear());
		// Month is zero-based and sent unpadded: (1990, 0, 2) becomes "1990-1-2".
		picker.updateDate(1990, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> sent().contains("DateChooseCallback" + SUB));
		assertTrue(sent().contains("{\"date\":\"1990-1-2\"}"));

		// The server rejects user 9999, which gives the failure toast.
		pageEvent(web, "DateChoose" + SUB, Map.of("userId", "9999", "curDate", "1988-05-20"));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "修改生日失败！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pay() throws Exception {
		Map<String, Object> order = Map.of("type", "ALiPayType", "orderId", "O2001", "orderPrice", "0.01", "UserId", "1001",
				"callbackUrl", "order/paid?id=O2001");
		AliPay.setPaidForTest(true);
		pageEvent(web, "DidPay" + SUB, order);
		idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals("order/paid?id=O2001", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
		AliPay.setPaidForTest(false);
		pageEvent(web, "DidPay" + SUB, order);
		// Leaves 1.5 s for a late start; an unpaid Alipay order must open no page.
		long end = System.currentTimeMillis() + 1500;
		idleUntil(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(page).getNextStartedActivity());

		pageEvent(web, "DidPay" + SUB, Map.of("type", "WeChatPay", "orderId", "O2002", "UserId", "1001", "callbackUrl", "order/paid?id=O2002"));
		// Built directly, as WeChat would start it; with the pay flag unset it reports failure and
		// finishes.
		WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		assertEquals("微信支付失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());
		WXAPIFactory.setPaidForTest(true);
		// WeChat reports paid, but the server still has the order unpaid, so no callback page
		// opens.
		WXPayEntryActivity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		idleUntil(unpaid::isFinishing);
		assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unpaid).getNextStartedActivity());
		store.markOrderPaid("O2002");
		WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		idleUntil(paid::isFinishing);
		assertEquals("微信支付成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("order/paid?id=O2002", shadowOf(paid).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void phoneAndContacts() throws Exception {
		// Opens the dialer only; nothing is called.
		pageEvent(web, "DidCall" + SUB, Map.of("number", "10086"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		pageEvent(web, "addContact" + SUB, Map.of("name", "米店", "number", "057188886666"));
		assertEquals("成功保存商家手机号至联系人！", ShadowToast.getTextOfLatestToast());
		List<InsertStatement> inserts = shadowOf(page.getContentResolver()).getInsertStatements();
		assertEquals("米店", inserts.get(0).getContentValues().getAsString(Contacts.People.NAME));
		// Two inserts: the name first, then the number.
		assertEquals("057188886666", inserts.get(1).getContentValues().getAsString(Contacts.People.Phones.NUMBER));

		// The inbox row is dated a minute after now, so it is later than the Sendsms requests
		// below.
		String date = String.valueOf(System.currentTimeMillis() + 60000);
		// A cursor with one row. close() is recorded, so the test can check that the reader closed
		// it.
		BaseCursor inbox = new BaseCursor() {
			boolean closed;
			final List<String> columns = Arrays.asList("_id", "address", "person", "body", "date", "type");
			final String[] row = {"1", "1069000011", null, "【验证码】352816", date, "1"};

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public boolean moveToNext() {
				return false;
			}

			@Override
			public int getColumnIndex(String column) {
				return columns.indexOf(column);
			}

			@Override
			public String getString(int i) {
				return row[i];
			}

			@Override
			public void close() {
				closed = true;
			}

			@Override
			public boolean isClosed() {
				return closed;
			}
		};
		shadowOf(page.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
		pageEvent(web, "Sendsms" + SUB, Map.of("tel", "1069000011", "content", "验证码"));
		// Asking twice must still end with no watcher left once the code is read.
		pageEvent(web, "Sendsms" + SUB, Map.of("tel", "1069000011", "content", "验证码")); // the code is asked for again
		// The broadcast makes the page read the inbox through the cursor above.
		page.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idleUntil(() -> sent().contains("SendsmsCallback" + SUB));
		assertTrue(sent().contains("{\"smscontent\":\"【验证码】352816\"}"));
		assertTrue(inbox.isClosed());
		assertEquals(0, smsWatchers());

		pageEvent(web, "DidShare" + SUB, Map.of("shareTo", "WX", "title", "好文", "text", "一起看", "link", "http://web.example/a"));
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals("com.tencent.mm", share.getPackage());
		// The shared text is the text, a newline, then the link.
		assertEquals("一起看\nhttp://web.example/a", share.getStringExtra(Intent.EXTRA_TEXT));

		InputMethodManager imm = (InputMethodManager) page.getSystemService(Activity.INPUT_METHOD_SERVICE);
		shadowOf(page).setCurrentFocus(web); // an input of the page has the focus
		pageEvent(web, "KeyBoard" + SUB, Map.of("showKeyBoard", true));
		idleUntil(() -> shadowOf(imm).isSoftInputVisible());
		pageEvent(web, "KeyBoard" + SUB, Map.of("showKeyBoard", false));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		shadowOf(page).setCurrentFocus(null); // no input has the focus when the keyboard is due
		pageEvent(web, "KeyBoard" + SUB, Map.of("showKeyBoard", true));
		// Gives the keyboard request time to run; no ExceptionHandler log means a missing focus is
		// handled.
		Thread.sleep(1000);
		assertTrue(ShadowLog.getLogsForTag("ExceptionHandler").isEmpty());

		pageEvent(web, "ShowModal" + SUB, Map.of("text", "已收藏"));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());

		pageEvent(web, "EventUmeng" + SUB, Map.of("tag", "share", "label", "wx"));
		pageEvent(web, "KVEventUmeng" + SUB, Map.of("tag", "buy", "map", Map.of("item", "rice")));
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MobclickAgent");
		assertTrue(events.stream().anyMatch(l -> l.msg.equals("onEvent share wx")));
		// The map is written in Map.toString form, {item=rice}.
		assertTrue(events.stream().anyMatch(l -> l.msg.equals("onEvent buy {item=rice}")));

		pageEvent(web, "Sendsms" + SUB, Map.of("tel", "1069000011", "content", "验证码")); // no SMS comes before the page closes
		// An unanswered request holds one observer and one receiver, and destroy releases both.
		assertEquals(2, smsWatchers());
		controller.pause().stop().destroy();
		assertEquals(0, smsWatchers());
	}
}

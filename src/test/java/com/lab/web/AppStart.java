/*
 * Robolectric run that follows the app from its launcher screen to MainMultiActivity, building
 * each screen that the one before started and printing what it shows. It then reports the main
 * screen's page, tabs and dialog once a dialog appears.
 */
package com.lab.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lab.web.common.Constants;
import com.lab.web.activity.GuidActivity;
import com.lab.web.activity.MainMultiActivity;
import com.tonglu.lab.yitaitai.R;
import com.welrato.data.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start (mvn -B test -Dtest=AppStart): with both stand-in servers up (StandInTest), launches the
 * manifest's launcher in the application Robolectric makes from the manifest, follows the app to its
 * main screen (swiping through the guide on a first open) and prints what that screen shows.
 */
public class AppStart extends StandInTest {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Going through the package manager means the test starts whatever activity the manifest
		// marks as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println(app.getClass().getName() + " starts " + intent.getComponent().getClassName()
				+ " (API " + Constants.apiRoot + ", IM " + UserData.getCSAddress() + ")");
		Activity a;
		// Ends only on reaching MainMultiActivity, so every earlier screen must finish and start
		// another one.
		while (true) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			// cur is a separate local that the lambda can capture, since a is reassigned on each
			// pass.
			Activity cur = a = c.get();
			if (a instanceof MainMultiActivity) break;
			System.out.println("[" + a.getClass().getSimpleName() + "]" + texts(a.getWindow().getDecorView()));
			idleUntil(() -> {
				// On the guide screen each check of the condition swipes one more page; the check
				// passes once the screen is finishing.
				if (cur instanceof GuidActivity) swipe((ViewPager) ((ViewGroup) cur.findViewById(R.id.base_content_container)).getChildAt(0));
				return cur.isFinishing();
			});
			// The intent this screen started becomes the next one to build, and this screen is
			// then taken down through pause, stop and destroy.
			intent = shadowOf(a).getNextStartedActivity();
			c.pause().stop().destroy();
		}
		MainMultiActivity main = (MainMultiActivity) a;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("[MainMultiActivity]" + texts(main.getWindow().getDecorView()));
		System.out.println("  page: " + shadowOf(main.getCurWebView().getRefreshableView()).getLastLoadedUrl());
		System.out.println("  tabs:" + texts(main.findViewById(R.id.base_navigation_container)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Line breaks in the message become " / " so the dialog prints on one line.
		System.out.println("  dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage().toString().replace("\n", " / ")
				+ " [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
	}

	/** A swipe to the next page, and the frames that settle the pager. */
	private static void swipe(ViewPager pager) {
		System.out.println("  guide page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount() + ", swipe left");
		pager.beginFakeDrag();
		// Drags left by half the pager's width, e.g. 540 px for a 1080 px pager, then releases.
		pager.fakeDragBy(-pager.getWidth() / 2f);
		pager.endFakeDrag();
		// Sixty 16 ms frames, about one second, each followed by a manual computeScroll so the
		// pager's scroller keeps moving.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	/** The texts a user sees under v, icon-font glyphs left out. */
	private static String texts(View v) {
		String out = "";
		// A hidden view skips its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return out;
		// Text made only of private-use characters U+E000 to U+F8FF, as icon fonts use, is
		// skipped; empty text matches the pattern too and is skipped.
		if (v instanceof TextView && !((TextView) v).getText().toString().matches("[\\ue000-\\uf8ff]*")) out += " | " + ((TextView) v).getText();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out += texts(((ViewGroup) v).getChildAt(i));
		return out;
	}
}

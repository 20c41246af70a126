/*
 * Tests the main screen's version check by setting the installed version code through
 * Robolectric's mutable package info. With version 2 installed, a preset has-update flag is
 * cleared and no dialog appears. With version 1, an offer dialog shows both versions, and
 * accepting it starts UpdateAppService. The service is then run by hand to write the package and
 * launch the installer on a file Uri.
 */
package com.lab.web.common.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lab.web.StandInTest;
import com.lab.web.activity.MainMultiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The main screen's version check: a newer version is offered and downloaded, an equal one is not. */
public class UpdateJobsTest extends StandInTest {
	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		UpdateManager manager = UpdateManager.Instance();
		// The flag is preset to true so the first run has to clear it.
		manager.saveHasUpdate(app, true);
		info.versionCode = 2;
		// The screen goes all the way to destroy, yet the flag below still clears, so the check
		// does not need the screen alive.
		Robolectric.buildActivity(MainMultiActivity.class).setup().pause().stop().destroy();
		idleUntil(() -> !manager.getHasUpdate(app));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// An update time of 0 means no offer was recorded.
		assertEquals(0, manager.getUpdateTime(app));

		info.versionCode = 1;
		Robolectric.buildActivity(MainMultiActivity.class).setup();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(manager.getHasUpdate(app));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前版本：1.0\n最新版本：1.1.0\n是否下载更新？", shadowOf(offer).getMessage().toString());
		// Clears earlier services so the next started service is the download.
		shadowOf(app).clearStartedServices();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services itself, so the service is built from the
		// captured intent and given a start command.
		Robolectric.buildService(UpdateAppService.class, start).create().startCommand(0, 1);
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a file:// Uri, which only a target below 24 lets through.
		assertEquals("file", install.getData().getScheme());
		assertTrue(app.getApplicationInfo().targetSdkVersion < 24);
		String apk = new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.UTF_8);
		// The written file must be the stub line repeated 64 times, byte for byte.
		assertEquals("stub package 1.1.0\n".repeat(64), apk);
	}
}
